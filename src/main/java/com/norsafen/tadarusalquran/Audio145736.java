/*
 * Shows a list of audio tracks and drives playback through a bound AudioService by sending it
 * play, pause, stop, previous and next intents, while an AudioCacheService handles downloads. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio145736_PlaylistManager, whose results come back as
 * broadcasts. Receivers and service bindings are set up in onStart and torn down in onStop.
 * Shuffle and repeat modes are stored in preferences and applied to both the activity's playlist
 * and the service's. Track info runs through dialog 3 (background fetch), then showTrackInfo, then
 * dialog 2. Static methods that take the activity as an argument forward to its private members.
 */
package com.norsafen.tadarusalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio145736 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Name of the shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
	 * from getPreferences(), which savePosition and refreshList use for the list scroll position
	 * and player state.
	 */
	private static final String PREF_ID = "com.norsafen.tadarusalquran.AudioActivity";
	/**
	 * -1 means not yet resolved. onCreate fills it once from ActionBarThemer, and the value is
	 * then reused for refreshTheme in onStart and for the app title in share texts.
	 */
	int themeId = -1;
	/**
	 * Saved and restored across recreation. onPrepareDialog fills dialog 2 only while it is true,
	 * and onCreate asks for a playlist load with max age 0 when it is set.
	 */
	boolean showingTrackInfo;
	private static boolean showAlbumArt = true;
	AudioCacheService cacheService;
	/**
	 * Posted on the seek bar with a 1000 ms delay by updateSeekBar, and only while the service
	 * reports it is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable4(this);
	SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle. It is saved under StatusText so a recreated activity can
	 * show the same title before the service reconnects.
	 */
	String statusText;
	private TextView titleView;
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageView backgroundImage;
	private View trackInfoView;
	/**
	 * Added to every list position to get a playlist index (clicks and context menu) and
	 * subtracted when jumping to the current track. At its default of 0 list rows and playlist
	 * indices coincide.
	 */
	private int listOffset;
	/**
	 * Item whose info dialog 3 is fetching. Context menu group 6 sets it, showTrackInfo and the
	 * IOException path clear it, and onSaveInstanceState stores it under GettingTrackInfo so
	 * onCreate knows a fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false at the end of onPause.
	 */
	private boolean configChanging;
	/**
	 * ListView state taken from the saved bundle in onRestoreInstanceState and applied once in
	 * onResume, then nulled so it is not applied again.
	 */
	private Parcelable listState;
	/**
	 * Background task currently loading track metadata for dialog 3. It is cancelled in onDestroy
	 * and cleared when results are shown.
	 */
	TrackInfoLoader loadTask;
	/**
	 * True when showExpandingProgress ran before the refresh menu item existed.
	 * onCreateOptionsMenu replays the spinner once the item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. It decides between a
	 * manager-driven load and an in-place build, and it gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/** True if we have an audio service connection, false if we have not */
	boolean connected = false;
	/**
	 * True from the bindService call until onStop. Together with connected it keeps onStart from
	 * binding to the audio service a second time.
	 */
	private boolean binding = false;
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	/** The audio service */
	AudioService audioService;

	/**
	 * The activity's own playlist. Controls compare it with the service's playlist through
	 * isSamePlaylist to decide whether to command the service or only move the local selection.
	 */
	Playlist playlist;
	PendingRequest pendingRequest;

	/**
	 * Each flag gates both a context menu entry and its handler in onContextItemSelected. All of
	 * them start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Created while the activity is constructed, so runnables posted from showTrackInfo and
	 * onPrepareDialog run on the main thread's looper.
	 */
	final private Handler handler = new Handler();
	/**
	 * One Toast reused by showToast. Each call replaces its text and shows it again.
	 */
	private Toast toast = null;
	private ServiceConnection serviceConnection = new PlayerServiceConnection3(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection4(this);
	/**
	 * Started and stopped through startCurrentTimeTimer and stopCurrentTimeTimer. Stopping also
	 * forces currentTimeView visible again.
	 */
	ControlsVisibility currentTimeTimer = new ControlsVisibility(new BlinkRunnable2(this));

	/**
	 * Builds the share or status text for one item and always wraps the result in
	 * R.string.listening_to. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)";
	 * if the item is remote, a space and its URL follow. An item with no title falls back to its
	 * URL, then to an empty string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String status;

		if (item != null)
		{
			String title = item.getTitle();

			if (title != null && title.length() > 0)
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised suffix appears only when at least one of artist, album or year
				// is non-empty. Whichever parts are present are joined with ", " in the order
				// artist, album, year.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}

					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}

					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// The title is non-empty on this branch, so the URL is always preceded by a space.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.getUrl();
				}

				status = title;
			}

			else
			{
				String uri = item.getUrl();

				if (uri != null && uri.length() > 0)
				{
					status = item.getUrl();
				}

				else
				{
					status = "";
				}
			}
		}

		else
		{
			status = "";
		}

		// Even an empty status goes through the format string, so callers get the formatted text
		// rather than an empty one.
		status = getString(R.string.listening_to, status);
		return status;
	}

	boolean needsSelectionSync;
	private int rotation = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Audio145736AudioServiceReceiver audioReceiver;
	private Audio145736PlaylistManagerReceiver playlistReceiver;
	private Audio145736SetRingtoneReceiver ringtoneReceiver;
	private MenuItem refreshItem;
	private RefreshListTaskV2 refreshListTask;

	boolean blinkOn = false;
	boolean cacheConnected;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	volatile String lastHtml;

	static String formatTime(int time)
	{
		return TimeFormatter.formatTime(time);
	}

	/**
	 * Asks the playlist manager service to LOAD the playlist stored in Audio145736_playlist.json.
	 * The age limit is passed in milliseconds; onCreate uses 0 or 86400000 (24 hours). The outcome
	 * arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to playlistReceiver,
	 * which onStart registers.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent collectionManagerIntent = new Intent(
			"com.norsafen.tadarusalquran.Audio145736.PlaylistManager.action.LOAD",
			null,
			this,
			Audio145736_PlaylistManager.class);

		collectionManagerIntent.putExtra(
			"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
			"Audio145736_playlist.json");

		collectionManagerIntent.putExtra(
			"com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);

		startService(collectionManagerIntent);
	}
	
	/**
	 * Puts the current playlist into the list: it creates the adapter on first use and otherwise
	 * hands the existing adapter the new playlist. It then restores the scroll position from
	 * savePosition, which defaults to row 0 with offset 0. It may also start track 0, see below. A
	 * null list makes it do nothing.
	 */
	private void refreshList(ListView list)
    {
        if (list != null)
        {
			if (super.getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio145736));
            }

            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reads the same activity-private preference keys that savePosition writes, so a
            // reload keeps the user's place in the list.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // The condition reads as stopped, or (paused and on another playlist). Track 0 is
            // started in either case. The flag is cleared only when both the playlist and the
            // service are present, so a later call can retry.
            if (needsSelectionSync && playlist != null && audioService != null)
            {
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() && !playingOurPlaylist)
                {
                    playTrack(0);
                }

                needsSelectionSync = false;
            }
        }
    }

	static void refreshListFor(Audio145736 activity, ListView list)
	{
		activity.refreshList(list);
	}

	/**
	 * Fills the trackInfo fields that dialog 2 displays. Metadata counts as present only when it
	 * is non-null and not the StreamMetadata.empty() instance, compared by reference. Artist,
	 * album and year are always blanked here, and the description always comes from the item.
	 */
	static void setTrackInfo(Audio145736 activity, AudioItem item, StreamMetadata metadata)
	{
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			// A non-empty song title goes below the item title after one blank line, e.g.
			// "Station", "", "Song".
			String newline = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}

			else
			{
				activity.trackInfoTitle = item.getTitle();
			}

			// Five lines: online when the stream status is non-zero and offline when it is 0, then
			// current/unique listeners, peak, max and bitrate.
			activity.trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStreamStatus() != 0
					? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline))
				.append(newline)
				.append(activity.getString(R.string.metadata_current_listeners,
					metadata.getCurrentListeners(), metadata.getUniqueListeners()))
				.append(newline)
				.append(activity.getString(R.string.metadata_peak_listeners,
					metadata.getPeakListeners()))
				.append(newline)
				.append(activity.getString(R.string.metadata_max_listeners,
					metadata.getMaxListeners()))
				.append(newline)
				.append(activity.getString(R.string.metadata_bitrate,
					metadata.getBitrate()))
				.toString();
		}

		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears loadTask and pendingItem first, so a state save made after this point no longer
	 * records a fetch in progress. The dialog work is then posted to the handler instead of being
	 * run inline.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		loadTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new ShowTrackRunnable2(this, item, metadata));
		}
	}

	// Constant flags read by the helper classes.
	static boolean fixedTrueFlag()
	{
		return true;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file already exists at
	 * the path the cache service maps it to.
	 */
	static boolean isCached(Audio145736 activity, String uri)
	{
		return activity.cacheService != null && uri != null && uri.length() > 0
			&& new File(activity.cacheService.getFilePath(uri)).exists();
	}

    /**
     * True for a non-null value that differs from lastHtml; null input gives false. For a live
     * stream in dialog 3, false means empty metadata is shown without starting a fetch.
     */
    private boolean hasNewHtml(String html) {

		if( html != null && !html.equals(lastHtml ) ){
			return true;
		}
		return false;

	}

	/**
	 * The pause button is shown only when asked for and when the activity's playlist is the one
	 * the service holds; otherwise play shows. Exactly one of the two ends up visible. Buttons are
	 * looked up lazily because onCreate may run after the views change.
	 */
	void updatePlayPauseButtons(boolean showPause)
    {
        showPause = showPause && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Cached button views, filled lazily by onCreate and updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, and then to the
	 * service's playlist. The service's list is shuffled only when isSamePlaylist reports it
	 * differs from the activity's playlist, or when the activity has none. The mode is then
	 * committed to preferences, and a toast appears only for non-empty text; the options menu
	 * passes null and stays silent.
	 */
	private void setShuffleMode(
        PlaylistMode mode,
        String toastText)
    {
        Playlist servicePlaylist;

        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }

                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit() writes synchronously, so getPlaylistMode right after this call reads the new
        // value.
        SharedPreferences prefs = getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Shows the icon for the repeat mode. Any value other than ONE_TRACK or ALL_TRACKS shows the
     * "off" icon.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null)
        {
            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then updates the icon and
     * commits REPEAT_MODE. Either of the first two is skipped when it is null.
     */
    private void setRepeatMode(
        RepeatMode mode,
        String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Shows the icon for the shuffle mode. Anything other than SHUFFLE shows the "off" icon.
     */
    private void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the shared toast is created once with empty text
     * and then reused.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starts playback of one row. The index is used both as the playlist index and as the adapter
     * position, so the list adapter must already be set, as refreshList does. The playlist goes to
     * the service with autoplay off, and a play intent carrying TRACK_INDEX is sent. Clearing
     * titleView makes the next updateSeekBar fetch the title from the service. When not yet
     * connected, the same intent is used to bind.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem)getListAdapter().getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);

				Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				startServiceIntent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", index);
                startService(startServiceIntent);

                titleView = null;

                if (!connected)
                {
                    binding = true;
                    bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }

                else
                {
                    updateSeekBar();
                }
            }
        }
    }

	static void showTrackInfoFor(Audio145736 activity, AudioItem item, StreamMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	// Hands the loaded playlist to the audio service, keeping the track it is currently on.
	static void syncServicePlaylist(Audio145736 activity, Playlist loadedPlaylist)
	{
		if (activity.audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null)
			{

				// The service's playlist is left untouched when it is neither the activity's
				// playlist nor the loaded one. This early return also skips the setPlaylist call
				// at the end.
				if (!servicePlaylist.isSamePlaylist(activity.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
				}

				// Reuses the service's index when it still points at the item the service is
				// playing. Otherwise it searches the loaded playlist by item, then by URL.
				// Example: if the service is on index 3 and that matches, the loaded playlist's
				// current index becomes 3.
				int index = servicePlaylist.getCurrentIndex();

				if (index == -1 || !AudioItem.areSame(
					servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
				{
					AudioItem item = activity.audioService.getCurrentItem();

					if (item != null)
					{
						index = loadedPlaylist.indexOf(item);

						if (index == -1)
						{
							index = loadedPlaylist.indexOfUri(item.getUrl());
						}
					}

					else
					{
						index = -1;
					}
				}

				// An index of -1 or one out of range leaves the loaded playlist's current index as
				// built.
				if (loadedPlaylist.isValidIndex(index))
				{
					loadedPlaylist.setCurrentIndex(index);
				}

				loadedPlaylist.setPlayerState(activity.audioService.getPlaybackState());
			}

			// Also reached when the service has no playlist at all; the loaded one is then handed
			// over without any index matching.
			activity.audioService.setPlaylist(loadedPlaylist);
			activity.audioService.refreshPlaylist();
		}
	}

	static void updatePlayPauseButtonsFor(Audio145736 activity, boolean showPause)
	{
		activity.updatePlayPauseButtons(showPause);
	}

	static boolean fixedFalseFlag()
	{
		return false;
	}

	static boolean hasNewHtmlFor(Audio145736 activity, String html)
	{
		return activity.hasNewHtml(html);
	}

    /**
     * Looks the view up lazily, since onStop and view changes leave it unresolved.
     */
    private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for error toasts. Any other value
	 * throws IllegalArgumentException, and callers pass only these three.
	 */
	private String getRingtoneTypeName(int type)
    {
        String name = null;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
				throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone radio when the type is TYPE_RINGTONE. Notification and alarm sounds do
	 * not need telephony. Each failed check shows its own long toast. On success
	 * SetRingtoneService gets the item, folder and type, and its RINGTONE_SET or ERROR broadcast
	 * reaches ringtoneReceiver.
	 */
	private void setAsRingtone(
        int index,
        int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.getTrackType().isLiveStream())
                    {
                        String cantSetRingtone =
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                        Toast.makeText(this, cantSetRingtone, Toast.LENGTH_LONG).show();
                    }

                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String cantSetRingtone = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, cantSetRingtone, Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        serviceIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }

                else
                {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            String cantSetRingtone =
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            Toast.makeText(this, cantSetRingtone, Toast.LENGTH_LONG).show();
        }
    }

	static boolean secondFixedTrueFlag()
	{
		return true;
	}

	/**
	 * Resets the saved scroll offset of the track info dialog and returns the value it stored.
	 */
	static int resetTrackInfoScrollY(Audio145736 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Lazily finds and caches the current-time view; does nothing if the layout has no such view.
	 */
	final void setCurrentTime(String text) {
		if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
	}

	static boolean secondFixedFalseFlag()
	{
		return false;
	}

	/**
	 * Clears the item awaiting track info and returns null so the caller can assign or ignore the
	 * result.
	 */
	static AudioItem clearPendingItem(Audio145736 activity)
	{
		activity.pendingItem = null;
		return null;
	}

	/**
	 * Builds a playlist with folder, modes and owner class but no tracks, publishes it through
	 * setCurrentPlaylist, and then asks the manager to EXPAND it from the four resource arrays and
	 * save the result to the JSON file. The local variable shadows the field, so this.playlist is
	 * not changed here. If the build yields null, the list is refreshed with the existing playlist
	 * instead.
	 */
	final void expandPlaylist()
    {
        Intent collectionManagerIntent = new Intent(
            "com.norsafen.tadarusalquran.Audio145736.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio145736_PlaylistManager.class);

        Playlist playlist = new PlaylistBuilder(this)
            .setFolder("Audio145736/playlist_552920_450419_145736")
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClassName(getClass().getName())
            .build();

        if (playlist != null)
        {
            // The manager receives the playlist through this static setter rather than inside the
            // intent, so it must be set before startService.
            Audio145736_PlaylistManager.setCurrentPlaylist(playlist);

            collectionManagerIntent.putExtra(
                "com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio145736_track_files);

            collectionManagerIntent.putExtra(
                "com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio145736_track_titles);

            collectionManagerIntent.putExtra(
                "com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio145736_track_descriptions);

            collectionManagerIntent.putExtra(
                "com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio145736_track_types);

            collectionManagerIntent.putExtra(
                "com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
                "Audio145736_playlist.json");

            collectionManagerIntent.putExtra(
                "com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(collectionManagerIntent);
            // Shows the spinner now, or defers it until the refresh menu item exists.
            showExpandingProgress();
        }

        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

	/**
	 * Records the text in statusText even when the title view cannot be found, so
	 * onSaveInstanceState still keeps it.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
	}

	/**
	 * Drops the reference to the track info loader and returns null.
	 */
	static TrackInfoLoader clearLoadTask(Audio145736 activity)
	{
		activity.loadTask = null;
		return null;
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for
	 * an unknown stored name and never returns null, so the fallbacks below run only when the
	 * preferences object is null. They are tried in order: the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode()
    {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            mode = PlaylistMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }

            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }

            else
            {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getPlaylistMode for REPEAT_MODE, with OFF as the default and the final
     * fallback.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }

            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }

            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }
	
	/**
	 * Stores the first visible row and the pixel top of its view, which refreshList restores with
	 * setSelectionFromTop. Example: if row 5 is first with 20 px scrolled off, it saves 5 and -20.
	 * It also records the playlist's player state name and current index.
	 */
	private void savePosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = topView == null ? 0 : topView.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null)
                {
                    String playerState = playlist.getPlayerState().name();
                    int currentTrack = playlist.getCurrentIndex();

                    editor.putString("playerState", playerState);
                    editor.putInt("currentTrack", currentTrack);
                }

                editor.commit();
            }
        }
    }

    /**
     * True whenever the service is bound and holds the same playlist as the activity, whether or
     * not audio is actually playing.
     */
    final boolean isPlayingPlaylist()
    {
        boolean playing = audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());

        return playing;
    }

	/**
	 * Only acts when both the timer and the time view exist. After stopping, the view is forced
	 * visible whatever state the timer left it in.
	 */
	static void stopCurrentTimeTimer(Audio145736 activity)
	{
		if (activity.currentTimeTimer != null && activity.currentTimeView != null)
		{
			activity.currentTimeTimer.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }
    
    /**
     * Picks the share text in this order: the service's now-playing text (ignored when it equals
     * the no_track string) plus a remote item's URL; then the playlist's current item through
     * buildTrackLabel; then empty. An empty result falls back to "listening to" the themed app
     * title.
     */
    private Intent createShareIntent()
    {
        String status;

        if (audioService != null && audioService.hasCurrentTrack())
        {
            String title = audioService.getNowPlayingText();

            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
                status = getString(R.string.listening_to, title);
            }

            else
            {
                status = "";
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.isRemote())
            {
                if (status.length() > 0)
                {
                    status += " ";
                }

                status += item.getUrl();
            }
        }

        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            status = buildTrackLabel(playlist.getCurrentItem());
        }

        else
        {
            status = "";
        }

        if (status.length() == 0)
        {
            status = getString(R.string.listening_to, ActionBarThemer.getTitle(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
        return shareIntent;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. If the menu has not been created
     * yet, it records the request in progressPending so onCreateOptionsMenu can apply it.
     */
    private void showExpandingProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }

        else
        {
            progressPending = true;
        }
    }

	/**
	 * Finds the seek bar if needed, moves it to 0 and shows "0:00".
	 */
	static void resetSeekBar(Audio145736 activity)
	{
		if (activity.seekBar == null)
		{
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}

		if (activity.seekBar != null)
		{
			activity.seekBar.setProgress(0);
		}

		activity.setCurrentTime("0:00");
	}

    /**
     * Restores the plain refresh item, if any, and always drops a deferred spinner request.
     */
    final void hideExpandingProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Re-finds the seek bar every call, since onStop nulls it. The bar is enabled only while the
     * service holds the activity's playlist. Max comes from the service's duration and progress
     * from its position, and a position or duration of -1 shows "0:00". The progress runnable is
     * scheduled again only while playing. The listener and play/pause buttons are refreshed on
     * each call.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Only fills the title when playTrack or onStop has cleared titleView, so a
                    // title set by other code is not overwritten.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    }

                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Publishes the field playlist to the manager and asks it to SAVE to the same JSON file that
     * startPlaylistLoad reads.
     */
    final void savePlaylist()
    {
        Intent collectionManagerIntent = new Intent(
            "com.norsafen.tadarusalquran.Audio145736.PlaylistManager.action.SAVE",
            null,
            this,
            Audio145736_PlaylistManager.class);

        collectionManagerIntent.putExtra(
            "com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
            "Audio145736_playlist.json");

        Audio145736_PlaylistManager.setCurrentPlaylist(playlist);
        startService(collectionManagerIntent);
    }

	/**
	 * Starts the current-time timer when it exists.
	 */
	static void startCurrentTimeTimer(Audio145736 activity)
	{
		if (activity.currentTimeTimer != null)
		{
			activity.currentTimeTimer.start();
		}
	}

	/**
	 * Re-reads both modes from preferences and redraws their indicator icons.
	 */
	static void updateModeIndicators(Audio145736 activity)
	{
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	/**
	 * Starts the first row through playTrack, with the same preconditions.
	 */
	static void playFirstTrack(Audio145736 activity)
	{
		activity.playTrack(0);
	}

	/**
	 * Clears needsSelectionSync and returns the new value.
	 */
	static boolean clearNeedsSelectionSync(Audio145736 activity)
	{
		activity.needsSelectionSync = false;
		return false;
	}

	/**
	 * Clears pendingRequest and returns null.
	 */
	static PendingRequest clearPendingRequest(Audio145736 activity)
	{
		activity.pendingRequest = null;
		return null;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The helper runs before the default handling, which may finish the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes button taps. Play always gives the activity's playlist to the service first. Previous
     * and next command the service only while it holds the activity's playlist; otherwise they
     * just move the local current index and redraw the rows. Taps with a null view are ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

			if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
					int index;

                    if (playlist != null)
                    {
                        // With no playlist the service is asked for index 0.
                        index = playlist.getCurrentIndex();
                    }

                    else
                    {
                        index = 0;
                    }

					playIntent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", index);
                    playIntent.putExtra(
                        "com.norsafen.tadarusalquran.extra.PLAYER_TYPE",
                        0);

                    startService(playIntent);
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
                }

                else if (playlist != null)
                {
                    playlist.moveToPrevious();

                    BaseAdapter adapter = (BaseAdapter)getListAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
                }

                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter)getListAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles between the two shuffle modes, using the stored preference as the
                // current state.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                else
                {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat_box)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(
                            RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    /**
     * The item id carries the list row stored by onCreateContextMenu, and the group id picks the
     * action; the row is shifted by listOffset before use. An id of -1 or an unknown group goes to
     * the superclass. onCreateContextMenu in this class adds groups 1, 2, 3, 4 and 6.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        int position = item.getItemId();

        if (position != -1)
		{
            position += listOffset;

			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 14 and 15 both simply play the selected row.
			case 14:
			case 15: {
				playTrack(position);

				break;
			}
			case 1: {
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			// Shares the chosen row's label rather than the current track. Errors show a toast and
			// start nothing.
			case 4: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							String status = buildTrackLabel(audioItem);

							if (status.length() == 0) {
								status = getString(R.string.listening_to,
										ActionBarThemer.getTitle(this,
												themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						}

						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}

					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			}
			// Stores the item and shows dialog 3. onPrepareDialog for that dialog reads
			// pendingItem and starts the matching metadata task.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();

						pendingItem = audioItem;
						showDialog(3);
					}
				}

				break;
			}
			// Download with autoplay. This goes to the bound cache service directly, or otherwise
			// as a DOWNLOAD intent carrying the URI and the AUTOPLAY extra. Live streams and
			// non-cacheable items are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.getUrl(), false,
									true);
						}

						else {
							Intent intent = new Intent(
									"com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
									audioItem.getUrl());

							intent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}

				break;
			}
			// Same as group 11, but the download does not autoplay.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.getUrl(), false,
									false);
						}

						else {
							Intent intent = new Intent(
									"com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
									audioItem.getUrl());

							intent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUrl());
					}
				}

				break;
			}
			// Pauses only if the chosen row is the track the service is currently on within the
			// activity's playlist.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}

				break;
			}
			// Stops under the same current-row condition as pause.
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}

				break;
			}
			// Rewinds the row. For the current track the service seeks to 0; in either case a
			// bound cache service gets index 0 for the item's URL. The list redraws only if
			// something was changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean cleared = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						cleared = true;

						if (cacheService != null) {
							cacheService.setItemIndex(
									playlist.getItem(position).getUrl(), 0);
						}
					}

					else if (cacheService != null) {
						cacheService.setItemIndex(playlist.getItem(position).getUrl(),
								0);

						cleared = true;
					}

					if (cleared) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			// Deletes the item's cached copy, through the bound service or a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUrl());
						}

						else {
							Intent intent = new Intent(
									"com.norsafen.tadarusalquran.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
									audioItem.getUrl());

							startService(intent);
						}
					}
				}

				break;
			}
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
        } else {
        handled = super.onContextItemSelected(item);
        }

        return handled;
    }
    
    /**
     * Sets up the activity in order: inflate the controls stub, wire the buttons, apply the theme,
     * load the background, restore saved fields, then get the playlist. The playlist comes from a
     * manager load, a direct build, or, while the manager is busy, from nothing now with the
     * spinner shown if expanding.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 keeps the ids declared inside music_controls, so
            // findViewById(R.id.play) and the other controls still resolve.
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();

            if (inflatedView == null)
            {
                musicControls.setVisibility(View.GONE);
            }

            else
            {
                TextView titleText = (TextView) inflatedView.findViewById(R.id.track_title);
                if (titleText != null) {
                    // A bad color string only throws IllegalArgumentException, which is ignored so
                    // the default text color stays.
                    try {
						titleText.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // ignore this error
                    }
				}
			}
		}

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        View shuffleButton = findViewById(R.id.indicator_shuffle_box);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        View repeatButton = findViewById(R.id.indicator_repeat_box);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        if (themeId == -1)
        {
            themeId = ActionBarThemer.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            ActionBarThemer.setupActionBar(
                actionBar,
                false,
                themeHelper.shouldUseHomeAsUp(this, "list"));

            ActionBarThemer.applyTheme(this, actionBar, themeId);
        }

        ListView list = getListView();
        registerForContextMenu(list);

        backgroundImage = (ImageView)findViewById(R.id.background_image);

        if (backgroundImage != null)
        {
            ImageLoader.loadBackground(
                backgroundImage,
                getResources(),
                R.drawable.audio145736_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);

        if (backgroundFrosting != null)
        {
            int color;

            // ARGB color: alpha 0x7F (127 of 255, about half opaque) over a dark gray, laid over
            // the background image.
            color = 0x7F333333;
            backgroundFrosting.setBackgroundColor(color);
        }

        boolean getInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item here means a track info fetch was running when the state was saved,
			// so getInfo forces a fresh playlist load below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                getInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsSelectionSync = false;

        // Only starts a new load or build when the manager is not already loading or expanding;
        // otherwise its broadcast will deliver the playlist.
        if (!Audio145736_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
				this,
                R.array.Audio145736_track_types,R.array.Audio145736_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge;
				// 0 asks for a fresh load when track info was on screen or being fetched;
				// otherwise the age limit is 86400000 ms, which is 24 hours.
				if (showingTrackInfo || getInfo) {
					maxAge = 0;
				} else {
					maxAge = 86400000;
				}

				startPlaylistLoad(maxAge);
			} else {
				playlist = new PlaylistBuilder(this).setFolder(
						"Audio145736/playlist_552920_450419_145736").setTracks(this,
						R.array.Audio145736_track_files,
						R.array.Audio145736_track_titles,
						R.array.Audio145736_track_descriptions,
						R.array.Audio145736_track_types).setSource(
								PlaylistSource.AUTOMATIC).setPlaylistMode(
										getPlaylistMode()).setRepeatMode(
												getRepeatMode()).setOwnerClassName(getClass().getName())
													.build();

                refreshList(list);
            }
        }

		else
        {
            // After recreation these flags came from the bundle. Only a fresh start recomputes
            // them while the manager is busy.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio145736_track_types,R.array.Audio145736_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio145736_PlaylistManager.isExpanding(this))
            {
                showExpandingProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout content = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, content);
        ActivityBinder.bindActivity(this);
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the display rotation, or -1 when no display is available.
        rotation = display != null ? display.getRotation() : -1;
    }

    /**
     * The menu item id is the raw list row (info.position), and onContextItemSelected adds
     * listOffset to it once. The cast relies on the menu coming from the ListView registered in
     * onCreate. Entries appear only for a valid playlist index, and the ringtone entry also
     * requires telephony.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View view,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo)menuInfo;

        int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                String title = item.getTitle();
                menu.setHeaderTitle(title);
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog 0 is the about box. Dialog 2 inflates the track info view and keeps it in
     * trackInfoView so onPrepareDialog can fill it each time it is shown. Dialog 3 is an
     * indeterminate progress dialog whose cancel listener handles the running task. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 0: {
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new ResetFlagOnClickListenerV2(this))
                    .setOnCancelListener(
                        new ResetFlagOnCancelListenerV2(this))
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new CancelTaskOnCancelListenerV2(this));

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share provider gets an intent built at menu creation time, so its text reflects the
     * track at that moment. The refresh item is kept only when needRefreshAction is set, and a
     * deferred spinner is applied once it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                ShareActionProvider shareProvider =
                    (ShareActionProvider)shareItem.getActionProvider();

                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent intent = createShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }


		inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showExpandingProgress();
            }
        }

        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Cancels any running metadata task, drops the service and pending item, and clears the
	 * background drawables so the image is released with the activity.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative playlist indices are ignored; other rows start playing through playTrack.
	 */
	@Override
    protected void onListItemClick(
        ListView list,
        View view,
        int position,
        long id)
    {
		if ((position + listOffset) >= 0)
        {
            playTrack(position + listOffset);
        }

        super.onListItemClick(list, view, position, id);
    }

	/**
	 * Handles menu actions. The shuffle items leave handled false, so they also pass on to
	 * ActionBarThemer and the superclass. Repeat items act only when a playlist exists. "Go to
	 * current track" scrolls to the current index minus listOffset, or shows a toast when nothing
	 * is playing from this playlist. Refresh saves the scroll position before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				if (isPlayingPlaylist() && audioService.hasCurrentTrack()) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track,	Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,	this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		if (!handled) {
			handled = ActionBarThemer.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The list position is saved on every pause, so refreshList can restore it after a reload.
	 */
	@Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);

        super.onPause();
		savePosition();
		configChanging = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream stats, description) shows its heading,
     * divider and text only when its text is non-empty and hides all three otherwise. Dialog 3
     * picks a loader: live streams whose URL passes hasNewHtml get a network fetch, assets get an
     * AssetInfoTask on a file descriptor, and anything else gets a FileInfoTask on the URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);


        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)
                    trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty or missing title shows the "no title" string instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }

                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }


                View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                    .findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView
                    .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }


                View albumHeading = trackInfoView
                    .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                    .findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView
                    .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }


                View yearHeading = trackInfoView
                    .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                    .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }


                View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView
                    .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }


                View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView
                    .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the saved trackInfoScrollY is applied after the text has
                            // been set on the scroll view.
                            scrollView.post(new ScrollToRunnableV2(this, scrollView));
                        }
                    }
                }

                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        }

        else if (id == 3)
        {
            AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.getTrackType().isLiveStream())
                {
					String itemUri = item.getUrl();
					// When the URL equals lastHtml, no fetch starts; empty metadata is shown at
					// once through showTrackInfo.
					if (hasNewHtml(itemUri)) {

						pendingItem = item;
                        PlaybackListener listener =
                            new PlaybackListener(this, item);

                        MetadataFetchTask task =
                            new MetadataFetchTask(listener);

                        loadTask = task;
                        task.execute(itemUri);
                    }

                    else
                    {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                }

                else
                {
                    pendingItem = item;


                    TrackMetadataListener listener =
                        new TrackMetadataListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        loadTask = task;

                        try
                        {
                            String mediaUri = item.getUrl();
                            // The asset path is the playlist folder, a slash and the item URL,
                            // e.g. the folder plus "/" plus a file name. With no playlist the same
                            // folder constant used to build it is assumed.
                            String mediaFolder = playlist != null ? playlist.getFolder() : "Audio145736/playlist_552920_450419_145736";

                            if (mediaFolder != null && !"".equals(mediaFolder))
                            {
                                mediaUri = mediaFolder + "/" + mediaUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(mediaUri);

                            task.execute(afd);
                        }

                        catch (IOException e)
                        {
                            e.printStackTrace();
							loadTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackLoadedRunnableV2(this, item));
                            }
                        }
                    }

                    else
                    {
                        FileInfoTask task = new FileInfoTask(listener);
                        loadTask = task;
                        task.execute(item.getUrl());
                    }
                }
            }

            else
            {
                // With no pending item there is nothing to load, so an error runnable is posted
                // instead.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnableV2(this));
                }
            }
        }
    }

    /**
     * Ticks the submenu entry matching the stored mode. For repeat, unknown values fall through to
     * OFF because default shares its case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null)
        {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();

            if (shuffleMenu != null)
            {
                PlaylistMode mode = getPlaylistMode();
                int modeId;

                if (mode == PlaylistMode.SEQUENTIAL)
                {
                    modeId = R.id.shuffle_mode_off;
                }

                else
                {
                    modeId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleSetting = shuffleMenu.findItem(modeId);

                if (shuffleSetting != null)
                {
                    shuffleSetting.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null)
        {
            SubMenu repeatMenu = repeatMode.getSubMenu();

            if (repeatMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int modeId;

                switch (mode)
                {
                    default:
                        case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatSetting = repeatMenu.findItem(modeId);

                if (repeatSetting != null)
                {
                    repeatSetting.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Only expandable playlists react. If the manager's stored status is EXPANDED the expansion
	 * runs again; if it is SAVED the file is reloaded with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleHelper.onRestart();
            PlaylistStatus status

                = Audio145736_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000;
				startPlaylistLoad(maxAge);
			}
		}
	}

	/**
	 * The list state is held until onResume, instead of being applied here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Object instance = null;

		configChanging = true;
		instance = super.onRetainNonConfigurationInstance();

		return instance;
	}

	/**
	 * Saves the keys that onCreate reads back, plus the list state. The dialog's scroll offset is
	 * updated only while the track info dialog is showing; otherwise the last stored value is
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		AudioItem item = pendingItem;

		if (item != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", item);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service only when neither connected nor already binding, and binds the cache
	 * service when it is not connected. Each receiver is created and registered only while its
	 * field is null, which onStop restores, so repeated starts do not register twice. The seek bar
	 * is refreshed last.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBarThemer.refreshTheme(getSupportActionBar(), themeId);

		playerMode = PodcastPreferences.getPlayMode(this);

		if (!connected && !binding) {
			binding = true;

			Intent startIntent = new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this, AudioService.class);

			startIntent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE",
					0);

			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheConnected) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.norsafen.tadarusalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Audio145736AudioServiceReceiver(this);

			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsafen.tadarusalquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio145736SetRingtoneReceiver(this);

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio145736PlaylistManagerReceiver(this);

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the list
	 * refresh task, unbinds both services and unregisters all three receivers. It also nulls the
	 * cached title and seek bar views so they are looked up again on the next start.
	 */
	@Override
    protected void onStop()
    {

        super.onStop();

        if (playlistExpandable && !Audio145736_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

		if (refreshListTask != null) {
            refreshListTask.cancel(true);
            refreshListTask = null;
        }

        if (connected)
        {
            unbindService(serviceConnection);
            connected = false;
            binding = false;
        }

        if (cacheConnected)
        {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        seekBar = null;

        hideExpandingProgress();
        LifecycleHelper.onStop(this);
    }

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
