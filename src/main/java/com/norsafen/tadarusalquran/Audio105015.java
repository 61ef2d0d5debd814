package com.norsafen.tadarusalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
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

/**
 * Acts as the single click listener for the play, pause, prev and next buttons and the shuffle and
 * repeat boxes; onClick tells them apart by view id.
 */
public class Audio105015 extends SherlockListActivity implements View.OnClickListener {

	// Dialog ids
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so each
	 * value must stay distinct from DIALOG_ABOUT and from the others.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK = 3;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Group ids of context menu items; onContextItemSelected switches on the group id and uses the
	 * item id as the list position, so these values must be distinct from one another.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_DELETE = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	// Preference and instance state keys
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * The list index, list top, player state and current track keys are written to getPreferences
	 * in savePlaybackState, while most of the keys that follow go into the instance state Bundle.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_LIST_TOP = "listTop";
	private static final String KEY_SAVED_LIST_STATE = "listState";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_DESCRIPTION_SCROLL_Y = "TrackInfoScrollY"; 
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";  
	private static final String KEY_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * File name sent with every LOAD, EXPAND and SAVE request to the playlist manager, so all
	 * three work on the same stored playlist.
	 */
	private static final String PLAYLIST_NAME = "Audio105015_playlist.json";
    
    // Bottom page controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looked up lazily with findViewById and set back to null in onStop, so the next
	 * refreshControls or setter call finds the view again.
	 */
	SeekBar seekBar;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private View trackInfoView;
	private ImageView backgroundImage;

	// Content of the track info dialog box
	String trackInfoAlbum;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description in the track info dialog; it is captured in
	 * onSaveInstanceState only while the dialog shows track info and is read back in onCreate with
	 * a default of 0.
	 */
	int trackInfoScrollY;
	
	/** True if track info dialog is displaying track info, false if displaying "getting track info". */
	boolean showingTrackInfo;

	/** Last HTML for which getting the stream metadata failed. */
	volatile String lastBad7Html;

	// Player type is radio or podcast?
	private PlayerType streamType = PlayerType.STREAM;

	// A handy way to display a status on the screen
	private Toast toast = null;

	/** Colour scheme for the action bar etc. -1 means "not set" i.e. use default. */
	int colorIndex = -1;

    /** Handler for posting UI updates. */
    private final Handler uiHandler = new Handler();
	/**
	 * Posted with a 1000 ms delay from refreshControls while the service is playing.
	 */
	Runnable seekUpdater = new Audio105015ProgressRunnable(this);

    /**
     * Starts and stops through startBlinking and stopBlinking; stopBlinking also makes the current
     * time visible again.
     */
    ControlsVisibility timeBlinker = new ControlsVisibility(new Audio105015BlinkRunnable(this));

    /** True while the blinking current time is hidden. */
    boolean blinkOn;
	
    /** Connection to the media player service */
	private ServiceConnection serviceConnection = new Audio105015PlayerServiceConnection(this);
	/**
	 * Set through serviceConnection once the bind completes; code here checks it for null before
	 * every use because the bind is asynchronous.
	 */
	AudioService audioService;
	/**
	 * Together with bindRequested, this flag keeps onStart and playTrackAt from calling
	 * bindService while a bind is already connected or pending.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;

	boolean cacheServiceConnected;

	boolean playRequested = false;

	/** Controls which context menu items are enabled */
	private boolean ringtoneEnabled = true;
	/**
	 * The flags are checked both when building the context menu and again when an item is chosen,
	 * so turning one off hides that action and also blocks it.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;

	/** Offset added to list positions to get playlist indexes. */
	private int listOffset;

	/** True while the activity is being recreated for a configuration change. */
	private boolean configChanging;

	/** List position and top, retained for later use */
	private Parcelable listState;
	
	/** Task getting track info for the track info dialog. */
	TrackInfoLoader metadataTask;
	
    /** Background task cancelled when the activity stops. */
    private TrackInfoLoader trackInfoTask;
    
	/** Set to true to restart playback once the list is refreshed. */
	boolean needsListRefresh;

	/** AudioItem that we are currently getting track info for, and displaying in the track info dialog */ 
	AudioItem gettingTrackInfo;
	
	/** Button to refresh playlist */
	private MenuItem refreshItem;

	/** True if the progress indicator should be shown once the refresh menu item exists. */
	private boolean startProgressWhenActionReady;

	/** True if the refresh (progress) menu button needs to be added */
	private boolean needRefreshAction;
	
	/** True if playlist can be expanded. */
	private boolean playlistExpandable;
	
	/** Text shown in the track title view. */
	String statusText;

    /** Current playlist - the real one, service may have its own copy */
    Playlist playlist;

	/** Cache service connection */
	AudioCacheService cacheService;
	
	/**
	 * Bound in onStart with the cache receiver and unbound in onStop with it, so the receiver and
	 * the binding always change together.
	 */
	private ServiceConnection cacheServiceConnection = new Audio105015CacheServiceConnection(this);

    CacheStore currentTask;
	
    /** Decides whether the action bar shows home as up. */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper(); 

	/** Broadcast receivers */
	private Audio105015AudioServiceReceiver audioServiceReceiver;
	private Audio105015PlaylistManagerReceiver playlistReceiver;
	private Audio105015SetRingtoneReceiver ringtoneReceiver;
	private Audio105015AudioCacheServiceReceiver cacheReceiver;
	
	static private boolean initialized = true;

	/** Display rotation when the activity was created. */ 
	private int lastRotation = -1;

	/** Formats a time for the time controls. */
	static String formatTime(int time) {
		// Delegates to TimeFormatter so the seek updater and this class format times the same way.
		return TimeFormatter.formatTime(time);
	}

	/** Builds the "listening to" text for an item, used when sharing. */ 
	private String buildTrackTitle(AudioItem item)
	{
		// Starts empty, so a null item still yields the listening_to text wrapped around an empty
		// string.
		String extra = "";
		
		if (item != null) {
			extra = item.getTitle();
			if (extra != null && extra.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear(); 
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Adds a bracketed, comma-separated list of whichever of artist, album and year
				// are non-empty, in that order; for title T, artist A, no album and year Y the
				// result is "T (A, Y)", and with none of the three it stays "T".
				if (hasArtist || hasAlbum || hasYear) {
					extra += " (";
					if (hasArtist)
					{
						extra += artist;
						if (hasAlbum) {
							extra += ", " + album;
						}
					 	if (hasYear) {
							extra += ", " + year;
						} 
					}
					else if (hasAlbum) {
						extra += album;
						if (hasYear) {
							extra += ", " + year;
						}
					}
					else if (hasYear) {
						extra += year;
					}
					extra += ")";
				}
				// A remote item's URL follows the title after one space, so listeners who receive
				// the text can open the stream.
				if (item.isRemote()) {
					if (extra.length() > 0) {
						extra += " ";
					}
					extra += item.getUrl();
				}
			}
			else {
				// Without a title the URL alone is used, and artist, album and year are ignored
				// even when they are set.
				String location = item.getUrl();
				if (location != null && location.length() > 0) {
					extra = item.getUrl();
				} else {
					extra = "";
				}
			}
		}
		// The built text always goes through the listening_to format string, even when it is
		// empty.
		return getString(R.string.listening_to, extra);
	}
	
	/** Asks SetRingtoneService to use a track as ringtone, notification sound or alarm sound. */
	private void setSoundFromTrack(int position, int type) {
		// Is SD card unavailable?
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Any sound setting needs external storage mounted, so this check runs before anything
			// else and reports through a long toast that names the sound type.
			Toast.makeText(Audio105015.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get relevant AudioItem, sound must be a local file
		AudioItem item = null;
		// A null playlist and an invalid index both end in an error toast: the first here, the
		// second at the item == null check, because item stays null.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
				if (item != null) {
					// Live streams cannot become a sound, so they are refused before any service
					// is started.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(Audio105015.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		} else {
			Toast.makeText(Audio105015.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null) {
			Toast.makeText(Audio105015.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Ringtones need a phone
		boolean hasCellularRadio = hasCellularRadio();
		// Type 1 is the ringtone code in getSoundTypeName, and only ringtones are refused on a
		// device without a cellular radio; notification (2) and alarm (4) sounds still go ahead.
		if (!hasCellularRadio && type == 1) {
			Toast.makeText(Audio105015.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;			
		}
		
		// Start the service, results come back as broadcasts
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);		
	}

	/** Asks the playlist manager to load the saved playlist. */
	private void loadSavedPlaylist(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, which
		// playlistReceiver handles; maxAgeMilliseconds goes along unchanged, and onCreate passes 0
		// when track info is pending and 86400000 (24 hours) otherwise.
		Intent serviceIntent = new Intent("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.action.LOAD", null, this, Audio105015_PlaylistManager.class);
		serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}
	
	/** Sets or updates the list adapter and restores the scroll position. */ 
	void refreshList(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter, and later calls swap the playlist inside the
			// existing adapter rather than replacing it.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio105015));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to last visible position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the position written by savePlaybackState; with nothing saved, both
				// values default to 0 and the list shows from its top.
				int index = prefs.getInt(KEY_LIST_INDEX, 0);
				int top = prefs.getInt(KEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// Playback starts automatically only when a refresh was asked for, the service is
			// stopped, or it is paused on a different playlist, so a paused track of this playlist
			// is not restarted. The flag clears only once playlist and service both exist, so an
			// earlier call leaves it set for a later one.
			if (needsListRefresh && playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isPlaylist = playlist.isSamePlaylist(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
					playTrackAt(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/** Fills the track info fields from an item and its stream metadata. */
	void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The comparison is by reference with StreamMetadata.empty(), so the shared empty instance
		// takes the plain-title branch below.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after a blank line, so "Station"
			// and "Song" show as Station, two line separators, then Song.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Builds five lines: online or offline (online when getStreamStatus() is non-zero),
			// current and unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for every track filled this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/** Invoked by metadata task with metadata (track info) */
	void applyMetadata(AudioItem audioItem, StreamMetadata metadata) {
		// Remove the task and the item
		metadataTask = null;
		gettingTrackInfo = null;

		// Show the result on the UI thread
    	if (uiHandler != null) {
    		// uiHandler was created on the thread that built the activity, so posting moves the
    		// dialog update there whatever thread delivers the metadata.
    		uiHandler.post(new Audio105015TrackLoadRunnable(this, audioItem, metadata));
    	}
	}

	/** Sets the shuffle indicator below the playlist. */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Any mode other than SHUFFLE shows the shuffle-off drawable.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/** Sets shuffle/sequential and saves in preferences. */ 
	private void setPlaylistMode(PlaylistMode mode, String description) {
		// Set UI playlist's mode
		if (this.playlist != null) {
			// The UI playlist is reshuffled every time SHUFFLE is chosen, even if it was already
			// in shuffle mode.
			this.playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) { 
				playlist.shuffle();
			}
		}

		// Set the service playlist's mode
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// The service copy is shuffled only when it does not already have the same order
				// as the UI playlist, so the two orders are not scrambled independently when they
				// already agree.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		// Set mode indicator (above media control buttons)
		updateShuffleIndicator(mode);
		
		// Save preference
		SharedPreferences appPrefs = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so an immediate getPlaylistMode call, as in
				// onPrepareOptionsMenu, sees the new value.
				editor.commit();
			}
		}
		
		// Show toast
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}
	
	/** Sets the repeat mode indicator. */ 
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/** Sets repeat off/single/all. */ 
	private void setRepeatMode(RepeatMode mode, String description) {
		// Set the audio service's playlist's mode
		if (audioService != null) {
			// The service is updated before the UI playlist; both may be null, and each null one
			// is skipped on its own.
			audioService.setRepeatMode(mode);
		}
		// Set UI playlist's mode
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		// Set mode indicator (above media control buttons)
		updateRepeatIndicator(mode);
		
		// Save preference
		SharedPreferences appPrefs = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				// Stored by enum name and read back in getRepeatMode with valueOf, so the key and
				// the enum names must match between the two methods.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show toast
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}
	
	/** Hides and/or re-enables the appropriate play/pause button, based on whether the correct track seems to be playing */ 
	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service is playing and is playing this activity's playlist; if
		// another playlist is playing, the play button is shown instead.
		boolean activateTrack = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activateTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activateTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the cached file for the given URI exists. */
	boolean isCached(String uri) {
		// Returns false when the cache service is not bound or the URI is null or empty, so the
		// result only shows a cached file when the binding exists.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/** Returns true if html differs from the last one that failed, so we can try again. */ 
	private boolean isNewHtml(String html) {
		// Returns false for a null html, and false for the same string whose metadata fetch failed
		// last time, which lets onPrepareDialog skip a retry and show empty metadata.
		return (html != null && !html.equals(lastBad7Html));
	}

	/** Called to start playing a requested track. item being played should be non-null (checks).*/
	private void playTrackAt(int position) {
		// The current index is set on the activity's playlist before the service receives it, so
		// the service starts at the chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The row is read from the list adapter at the same position that goes to the service as
		// TRACK_INDEX.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			// Start playing
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Makes refreshControls update the title
			trackTitleView = null;
			
			// Set up communication with it
			if (!serviceConnected) {
				// The bind reuses the play intent, and bindRequested is set first so onStart will
				// not bind a second time while this bind is pending.
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/** Passes a loaded playlist to the audio service, keeping its current track. */
	void syncServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing without a bound service or a loaded playlist; otherwise the loaded playlist
		// replaces the service's unless the service holds a playlist other than both the
		// activity's and the loaded one, in which case it keeps playing its own.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
				}
				// The service's current item is looked up in the loaded playlist, first by item
				// and then by URL, when the service's index is -1 or no longer points at that
				// item; if the service plays what it had at index 3 and the loaded list has it at
				// 5, the loaded list's current index becomes 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = loadedPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = loadedPlaylist.indexOfUri(currentItem.getUrl());
						}
					} else {
						index = -1;
					}
				}
				// An index of -1 or one out of range leaves the loaded playlist's own current
				// index alone, while the player state is still copied from the service.
				if (loadedPlaylist.isValidIndex(index)) {
					loadedPlaylist.setCurrentIndex(index);
				}
				loadedPlaylist.setPlayerState(audioService.getPlaybackState());
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/** Shows simple text toast. */
	private void showToast(String text) {
		// One Toast is made once and reused, so a new message replaces the shown text rather than
		// queueing another toast.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Returns the label for a ringtone, notification sound or alarm sound. */
	private String getSoundTypeName(int type) {
		String typeName;
		// Only codes 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so
		// callers of setSoundFromTrack must use these three.
		switch (type) {
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/** Set the total time for the time controls. */
	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/** Set current time control. */
	final void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/** Asks the playlist manager service to expand the playlist. */
	final void expandPlaylist() {
		// The temporary playlist holds only folder, source, modes and owner; the manager receives
		// it through the static setCurrentPlaylist and the track resource array ids through the
		// intent, and it saves after expanding.
		Intent serviceIntent = new Intent("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio105015_PlaylistManager.class);
		Playlist temporaryPlaylist = new PlaylistBuilder(this)
		.setFolder("Audio105015/playlist_552920_450419_105015")
		.setSource(PlaylistSource.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwnerClassName(getClass().getName())
		.build();
		// On success the refresh progress indicator is shown (deferred if the menu does not exist
		// yet); on failure a toast explains and the current list is redrawn.
		if (temporaryPlaylist != null) {
			Audio105015_PlaylistManager.setCurrentPlaylist(temporaryPlaylist);
			serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio105015_track_files);
			serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio105015_track_titles);
			serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio105015_track_descriptions);
			serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio105015_track_types);
			serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
			serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			showProgressIndicator();
		} 
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/** Set track title.  Also saves title to the statusText variable, for screen rotates. */
	final void setTrackTitle(String text) {
		// statusText is saved in onSaveInstanceState and set again from the Bundle in onCreate, so
		// the title survives recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/** Gets the repeat mode from the preferences, the playlist or the audio service. */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			// valueOf either returns a constant or throws, so mode can be null after this only
			// when getSharedPreferences returned null; a missing key gives OFF.
			mode = RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// The fallback runs only without preferences; it tries the UI playlist first, then the
		// service, then OFF.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode =  RepeatMode.OFF;
			}
		}
		return mode;
	}

	/** Gets preference, playlist or current service playlist's version of the shuffle mode. */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			// Same scheme as getRepeatMode: a missing key gives SEQUENTIAL, and the fallback chain
			// below runs only when there are no preferences.
			mode = PlaylistMode.valueOf(appPrefs.getString(KEY_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode =  PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** Saves the list scroll position and the playlist state. */
	private void savePlaybackState() {
		// Records the first visible row and the pixel offset of its top edge; an empty list has no
		// child, so the offset becomes 0. refreshList later uses both with setSelectionFromTop.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(KEY_LIST_INDEX, index);
				editor.putInt(KEY_LIST_TOP, top);
				// The player state and current track are written only when a playlist exists, so
				// earlier saved values stay otherwise.
				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/** Returns true if the audio service is playing this activity's playlist. */
	final boolean isPlayingThisPlaylist() {
		// True only when both the service and the playlist exist and isSamePlaylist matches the
		// service's playlist; the play and pause buttons, seek bar and prev and next buttons all
		// depend on it.
		return (audioService != null 
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/** Stops blinking the current time and shows it. */
	void stopBlinking() {
		// Does nothing before the time view has been looked up, in which case the blinker keeps
		// running.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/** Returns true if phone has cellular radio i.e. probably a phone, not tablet. */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so ringtone options stay available
		// rather than being hidden.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Creates intent to share the current track. */
	private Intent buildShareIntent() {
		String title = "";
		// Picks the text in order: the service's now-playing text (unless it equals the no_track
		// string) plus the URL of a remote current item; then the playlist's current item through
		// buildTrackTitle; and last the themed app title.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String stationTitle = audioService.getNowPlayingText();
			if (stationTitle != null && stationTitle.length() > 0 && !stationTitle.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, stationTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.getUrl();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			title = buildTrackTitle(playlist.getCurrentItem());
		}
		// Covers a service with a current track whose now-playing text is empty or no_track and
		// whose item is not remote.
		if (title.length() == 0) {
			title = getString(R.string.listening_to, ActionBarThemer.getTitle(this, colorIndex));
		}

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
		return intent;
	}
	
	/** Shows the refresh progress indicator if the menu is ready, else it sets a flag so the refresh will be displayed when onCreateOptionsMenu is next called. */ 
	private void showProgressIndicator() {
		// Before onCreateOptionsMenu has stored refreshItem, only the flag is set, and
		// onCreateOptionsMenu then shows the indicator.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/** Resets the seek bar and the current time. */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Writes the literal "0:00", the same text refreshControls uses when the service reports
		// no position.
		setTimeCurrent("0:00");
	}

	/** Removes the action view from the refresh menu item. */
	final void hideProgressIndicator() {
		if (refreshItem != null) {
			// The flag is cleared even without a menu item, so a later onCreateOptionsMenu will
			// not show a stale indicator.
			refreshItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Syncs the bottom controls with the service. The seek bar is looked up fresh each time and
	 * enabled only while the service plays this playlist; position or duration -1 shows "0:00",
	 * and a playing service schedules seekUpdater. The listener and play/pause buttons are updated
	 * on each enabled call.
	 */
	final void refreshControls() {
    	// Seek bar
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);	
				if (audioService.hasCurrentTrack()) {
					// Set seek bar
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view is not cached, which
					// playTrackAt and onStop force by nulling trackTitleView.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int playTime = audioService.getPosition();
					if (playTime != -1) {
						seekBar.setProgress(playTime);
						setTimeCurrent(TimeFormatter.formatTime(playTime));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTimeTotal(TimeFormatter.formatTime(totalTime));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						// The first progress tick runs 1000 ms from now.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Listener
				seekBar.setOnSeekBarChangeListener(new Audio105015SeekBarListener(this));
				// Play/pause button
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
    
	/** Asks the playlist manager service to save the playlist. */
	final void savePlaylist() {
		// The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
		// intent starts, so it is in place when the service handles the intent.
		Intent serviceIntent = new Intent("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.action.SAVE", null, this, Audio105015_PlaylistManager.class);
		serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio105015_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/** Starts blinking the current time. */
	void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/** Updates the shuffle and repeat indicators from the saved modes. */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Starts playing the first track. */
	void playFirstTrack() {
		playTrackAt(0);
	}

	/** Brings the tracks' cache states up to date in the background, then redraws the list. */
	void refreshCacheStatus() {
		// The task gets this activity through its field before execute.
		Audio105015CacheSyncTask task = new Audio105015CacheSyncTask();
		task.audio = this;
		task.execute();
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
        super.onActivityResult(requestCode, resultCode, intent); 
    } 

	@Override
	public void onBackPressed() {
        // Lifecycle-aware widgets are told before super.onBackPressed runs.
        LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View v)	{
		if (v != null) {
			int id = v.getId();

			// The service gets this activity's playlist before the play intent, and TRACK_INDEX is
			// the playlist's current index, or 0 without a playlist.
			if (id == R.id.play) { // Play button
				AudioService service = audioService;
				if (service != null) {
	        		service.setPlaylist(playlist);
		        	service.refreshPlaylist();
					// Tell service to start playing
	    			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
	    			intent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
	        		startService(intent);
				}
			} else if (id == R.id.pause) { // Pause button
				AudioService service = audioService;
				if (service != null) {
	    			Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) { // Stop button
				AudioService service = audioService;
				if (service != null) {
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) { // Prev button
				// When the service plays this playlist it moves the track itself; otherwise only
				// the playlist's current index moves and the list redraws its highlight, which the
				// next play then starts from.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Just move the highlight to the previous track
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) { // Next button
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Just move the highlight to the next track
				else if (playlist != null) {
					// Uses AdvanceReason.MANUAL so the playlist knows the move came from the user.
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two modes; any mode other than SEQUENTIAL becomes
				// SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) { 
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/** Selected a playlist entry from the long tap context menu. The group is the operation, the item id the list position. */
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Item ids are list positions set in onCreateContextMenu; -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
    		return super.onContextItemSelected(item);
    	}
        // Adds the offset back to get a playlist index; with an offset of 0, list row 2 is
        // playlist item 2.
        int position = listOffset + itemId;
    	
        // The group id picks the action; the type codes 1, 2 and 4 passed to setSoundFromTrack are
        // the ones getSoundTypeName accepts.
        switch (item.getGroupId()) {
        	case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					setSoundFromTrack(position, 1);
				}
        		break;
        	case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
			        setSoundFromTrack(position, 2);
				}
        		break;
        	case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
			        setSoundFromTrack(position, 4);
				}
        		break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					// Get intent object for usual ACTION_SEND
					Intent intent = null;
					// Shares a single row's text rather than the current track, unlike
					// buildShareIntent; a missing playlist or item ends in an error toast and
					// nothing is sent.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String title = buildTrackTitle(selectedItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, ActionBarThemer.getTitle(this, colorIndex));
							}

					        intent = new Intent(Intent.ACTION_SEND);
					        intent.setType("text/plain");
					        intent.putExtra(Intent.EXTRA_TEXT, title);
					    } else {
							Toast.makeText(Audio105015.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();						
						}
					} else {
						Toast.makeText(Audio105015.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}

	        		// Send the ACTION_SEND (aka share / tweet intent)
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
        	case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Show dialog
						selectedItem.getTrackType().isLiveStream();
						// The item has to be stored before showDialog, because onPrepareDialog for
						// DIALOG_GETTING_TRACK reads gettingTrackInfo to start the fetch.
						gettingTrackInfo = selectedItem;
						showDialog(DIALOG_GETTING_TRACK);
					}
				}
				break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					// Only cacheable, non-stream items are downloaded; with the cache service
					// bound the call goes straight to it, otherwise a DOWNLOAD intent with
					// AUTOPLAY true starts the service.
					if (trackItem != null && trackItem.isCacheable() 
							&& !trackItem.getTrackType().isLiveStream()) { // Don't try to download a stream!
						if (cacheService != null) {
							cacheService.download(trackItem.getUrl(), false, true);
						} else {
							Intent downloadIntent = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", trackItem.getUrl());
							downloadIntent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
            case CONTEXT_MENU_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isCacheable() 
							&& !trackItem.getTrackType().isLiveStream()) { // Don't try to download a stream!
						if (cacheService != null) {
							// Same as the case above, except the last argument here is false and
							// the intent path sends AUTOPLAY false.
							cacheService.download(trackItem.getUrl(), false, false);
						} else {
							Intent downloadIntent = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", trackItem.getUrl());
							downloadIntent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
            	break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            	// Needs the bound cache service; without it there is no intent fallback and
            	// nothing happens.
            	if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.getUrl());
					}
            	}
				break;
        	case CONTEXT_MENU_PLAY:
        		playTrackAt(position);
        		break;
            case CONTEXT_MENU_RESUME:
            	playTrackAt(position);
            	break;
            case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					// Acts only when the chosen row is the current track of the playlist the
					// service is playing; otherwise the choice is ignored.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Pause playing
		        		audioService.refreshPlaylist();
		        		audioService.setAutoPlay(false);
		    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
            case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Stop playing
		        		audioService.refreshPlaylist();
		        		audioService.setAutoPlay(false);
		    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent); 
					}
				}
				break;
            case CONTEXT_MENU_DELETE:
    			if (audioService != null && playlist != null) {
    				boolean invalidateListAdapter = false;
    				// For the service's current track the service is reset first (refresh, no
    				// auto-play, seek to 0) and the list always redraws; for any other row it
    				// redraws only when the cache service is bound to take the setItemIndex call.
    				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    					// Resets the service so it doesn't try to play or resume the removed item
	        			audioService.refreshPlaylist();
	        			audioService.setAutoPlay(false);
	        			audioService.seekTo(0);

    					if (cacheService != null) {
    						cacheService.setItemIndex(playlist.getItem(position).getUrl(), 0);
    					}
	        			invalidateListAdapter = true;
	        		} else {
						if (cacheService != null) {
							cacheService.setItemIndex(playlist.getItem(position).getUrl(), 0);
	        				invalidateListAdapter = true;
	        			}
	    			}
    				if (invalidateListAdapter) {
    					BaseAdapter adapter = (BaseAdapter)getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				}
    			}
        		break;
    	    case CONTEXT_MENU_DELETE_DOWNLOAD:
    			if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (cacheService != null) {
							// Uses the bound cache service when present, otherwise a DELETE intent
							// with the track URL.
							cacheService.deleteItem(trackItem.getUrl());
						} else {
							Intent deleteIntent = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", trackItem.getUrl());
							startService(deleteIntent);
						}
					}
				}
	    	    break;
            default:
            	return super.onContextItemSelected(item);
        }
        return true;
    }

	/** Builds pages, indicators, action bar stuff, restores gui state etc. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the layout and controls, wires listeners, applies the theme, restores saved
        // state and starts exactly one way of filling the list.
        super.onCreate(savedInstanceState);
        
    	// Initialize page
        setContentView(R.layout.audio_list);

    	// Load layout for bottom control panel
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
    		View stubView = stub.inflate();
    		if (stubView == null) {
    			stub.setVisibility(View.GONE);
    		} else {
    			TextView titleView = (TextView) stubView.findViewById(R.id.track_title);
    			if (titleView != null) {
    				try {
    					// parseColor throws IllegalArgumentException on a string it cannot parse,
    					// so the catch leaves the default colour in that case.
    					titleView.setTextColor(Color.parseColor("#bebebe"));
    				} catch (IllegalArgumentException ex) {
    					// Keep the default colour
    				}
    			}
    		}
    	}
    	
    	// playButton and pauseButton are cached here so updatePlayPauseButtons can reuse them
    	// without another lookup.
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}

    	View shuffleBox = findViewById(R.id.indicator_shuffle_box);
    	if (shuffleBox != null) {
    		shuffleBox.setOnClickListener(this);
    	}

    	View repeatBox = findViewById(R.id.indicator_repeat_box);
    	if (repeatBox != null) {
    		repeatBox.setOnClickListener(this);
    	}

        // Theme
        if (colorIndex == -1) {
        	// -1 means no colour scheme chosen yet, so the theme index is read once and then kept.
        	colorIndex = ActionBarThemer.getThemeIndex(this);
        }

        // Theme action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	boolean mustUseHomeAsUp = themeHelper.shouldUseHomeAsUp(this, "list");
			ActionBarThemer.setupActionBar(actionBar, false, mustUseHomeAsUp);
		    ActionBarThemer.applyTheme(this, actionBar, colorIndex);
        }
        
        // Create long tap context menu
    	final ListView listView = getListView();
    	// Long taps on rows then reach onCreateContextMenu and onContextItemSelected.
    	registerForContextMenu(listView);
    	
    	// Background - translucent grey frosting over the image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio105015_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting); 
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }

		boolean trackInfoPending = false;
		// trackInfoPending is true when a fetch was still running (gettingTrackInfo restored) or
		// the dialog was showing, and it makes the saved playlist load below pass a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_DESCRIPTION_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean(KEY_PROGRESS_VISIBLE);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Populate list - only ONE of the following is called!
		needsListRefresh = false;
        // While the manager is idle, an expandable playlist is loaded asynchronously and a fixed
        // one is built from resources and shown at once. While it is busy, the activity waits for
        // its broadcast, and on a fresh start it works out expandability itself because there is
        // no restored value.
        if (!Audio105015_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio105015_track_types, R.array.Audio105015_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; the refresh menu action is needed because the playlist
				// can be expanded.
				loadSavedPlaylist(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
			} else {
				// Create the initial playlist from the built-in static resources
				playlist = new PlaylistBuilder(this)
				.setFolder("Audio105015/playlist_552920_450419_105015")
				.setTracks(this, R.array.Audio105015_track_files, R.array.Audio105015_track_titles, R.array.Audio105015_track_descriptions, R.array.Audio105015_track_types)
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();
				refreshList(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio105015_track_types, R.array.Audio105015_track_files);
				// Only on a fresh start; after recreation the restored needRefreshAction and
				// playlistExpandable values stand.
				needRefreshAction = playlistExpandable;
			}
			// Show progress indicator while the playlist is being expanded
			if (Audio105015_PlaylistManager.isExpanding(this)) {
				// The progress indicator shows only while the manager is expanding, not while it
				// is loading.
				showProgressIndicator();
			}
		}

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // Let the subwidgets that need to know about lifecycle events...know
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        // Volume keys adjust the music stream even when nothing is playing.
        ActivityBinder.bindActivity(this);

        // Remember the current display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stays -1 if there is no default display.
			lastRotation = display.getRotation();
		}
    }
    
    // Long tap context menu 
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Process ListView part of context menu
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // An invalid index, or a missing playlist, leaves the menu with no items, so no menu
        // appears for that row.
        int position = adapterMenuInfo.position + listOffset;

        if (playlist == null || !playlist.isValidIndex(position)) {
        	return;
        }
        
        // Context menu title
        AudioItem item = playlist.getItem(position);
    	if (item != null) {
    		// Track info is offered only when the row has an item; the other entries use the list
    		// position, not the playlist index, as item id, and onContextItemSelected adds
    		// listOffset back.
    		menu.setHeaderTitle(item.getTitle());
			menu.add(CONTEXT_MENU_TRACK_INFO, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
    	} else {
  			menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}

       	// Hide android ringtone setter on devices without a phone
    	if (ringtoneEnabled && hasCellularRadio()) {
        	menu.add(CONTEXT_MENU_RINGTONE, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
    	}
    	if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
    	}
    	if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
    	}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
		}
	}

    /** Called internally to create dialogs on demand, use showDialog to display a dialog. */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id)	{
			case DIALOG_ABOUT:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
				
			case DIALOG_GETTING_TRACK:
				// An indeterminate spinner shown while onPrepareDialog fetches track info;
				// cancelling it goes through Audio105015CancelListener.
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Audio105015CancelListener(this));
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position; the dialog built here is reused,
				// so onPrepareDialog refreshes the content each time it is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Audio105015ClickListener(this))
				.setOnCancelListener(new Audio105015DismissListener(this))
				.create();
				break;
			default:
				// Unknown ids go to the superclass.
				dialog = super.onCreateDialog(id);
		}		
		
		return dialog;
	}

	/** Inflates the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share intent is built once here, so it carries the track text as of menu creation.
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
        
		// refreshItem is stored only when the refresh action is wanted, and a progress request
		// that came in before the menu existed is carried out now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menu);
	}

    /** Releases resources and cancels tasks. */
    @Override
    protected void onDestroy() {
    	// Helpers are told first, then the metadata task is cancelled so its result does not reach
    	// a destroyed activity.
    	LifecycleHelper.onDestroy(this);
    	super.onDestroy();
    	AudioService audioService = this.audioService;

    	// Cancel the metadata task
    	if (metadataTask != null) {
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
    	gettingTrackInfo = null;
        
    	// The service reference is dropped here; unbinding happens in onStop.
    	this.audioService = null;
    	
    	// Clear the image
    	if (backgroundImage != null) {
    		// Both the image and background drawables are cleared so the background bitmap is not
    		// held by this activity.
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }

    /** Begins playing touched item. */
    @Override
    protected void onListItemClick(ListView lv, View v, int currentPosition, long id){
    	// Converts the row to a playlist index; a negative result is ignored and does not start
    	// playback.
    	int position = currentPosition + listOffset;
    	if (position >= 0) {
			playTrackAt(position);
    	}
    	
    	super.onListItemClick(lv, v, currentPosition, id);
    }

    /** Handles options menu items. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;

        // The shuffle cases leave handled false, so those items also reach
        // ActionBarThemer.handleMenuItem and the superclass; the repeat cases are handled only
        // when a playlist exists.
        switch (item.getItemId()) {
        	case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent); 
				}
				handled = true;
        		break;
        	case R.id.refresh:
        		// The scroll position is saved before expanding so that refreshList can restore it
        		// when the expanded playlist arrives.
        		savePlaybackState();
        		expandPlaylist();
        		handled = true;
        		break;
        	case R.id.share:
				startActivity(buildShareIntent());
                handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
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
					if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
						// The playlist index is turned back into a list position by subtracting
						// the offset; without a current track from this playlist a toast says so
						// instead.
						getListView().setSelection(playlist.getCurrentIndex() - listOffset);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
        	default:
        		break;
        }

        // Short-circuits, so ActionBarThemer and the superclass see only items not handled above.
        return handled || ActionBarThemer.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /** Saves the list position when the activity loses the foreground. */
    @Override
    protected void onPause() {
    	LifecycleHelper.onPause(this);
    	super.onPause();
        // Saves the scroll position and playlist state each time the activity leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    /** Fills in dialogs before they are shown. */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills only when showingTrackInfo is set. Each section's heading, divider line and
			// text show or hide together, depending on whether the matching field is non-empty,
			// and an empty title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistSubHeading = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistSubHeading != null) {
						artistSubHeading.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
				        artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistSubHeading != null) {
						artistSubHeading.setVisibility(View.GONE);
					}
					if (artistText != null) {
				        artistText.setVisibility(View.GONE);
					}
				}	
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumSubHeading = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumSubHeading != null) {
						albumSubHeading.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumSubHeading != null) {
						albumSubHeading.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearSubHeading = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearSubHeading != null) {
						yearSubHeading.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearSubHeading != null) {
						yearSubHeading.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}	
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSubHeading = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastSubHeading != null) {
						shoutcastSubHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastSubHeading != null) {
						shoutcastSubHeading.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}	
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSubHeading = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionSubHeading != null) {
						descriptionSubHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);	
					        
				        // Restore the scroll position
				        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            if (scroll != null) {
				        	// Posted so the saved scroll offset is applied after the dialog has
				        	// laid out its text.
				        	scroll.post(new Audio105015ScrollRunnable(this, scroll));
			            }
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionSubHeading != null) {
						descriptionSubHeading.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
					    descriptionText.setVisibility(View.GONE);						
					}
				}	
			}
		} else if (id == DIALOG_GETTING_TRACK) {
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Streams get metadata from their URL unless that URL failed last time, in which
				// case empty metadata is applied at once; local items use AssetInfoTask or
				// FileInfoTask, and every path ends in applyMetadata or a posted runnable.
				boolean isStream = item.getTrackType().isLiveStream();
				if (isStream) {
					String url = item.getUrl();
					if (isNewHtml(url)) {
			        	gettingTrackInfo = item;
						Audio105015TrackCallback callback = new Audio105015TrackCallback(this, item);
				        metadataTask = new MetadataFetchTask(callback);
				        ((MetadataFetchTask)metadataTask).execute(url);
					}
					else { // Same HTML failed before, show empty metadata
			        	applyMetadata(item, StreamMetadata.empty());
					}
				}
				else {
		        	gettingTrackInfo = item;
					Audio105015MetadataCallback callback = new Audio105015MetadataCallback(this, item);
					if (item.isAsset()) {
				        metadataTask = new AssetInfoTask(callback);
				        try {
				        	String filename = item.getUrl();
				        	// Asset paths are the folder and URL joined with "/", so folder
				        	// Audio105015/playlist_552920_450419_105015 and URL a.mp3 give
				        	// Audio105015/playlist_552920_450419_105015/a.mp3; a null or empty
				        	// folder leaves the URL alone.
				        	String folder = playlist != null ? playlist.getFolder() : "Audio105015/playlist_552920_450419_105015";
				        	if (folder != null && !"".equals(folder)) {
				        		filename = folder + "/" + filename;
				        	}
				        	((AssetInfoTask)metadataTask).execute(getAssets().openFd(filename));
						} catch (IOException e) {
							// On IOException the task and item are cleared, as in applyMetadata,
							// so later requests can start, and a runnable reports the failure on
							// the UI thread.
							e.printStackTrace();

							// Remove the task and the item
							metadataTask = null;
							gettingTrackInfo = null;

							// Could not open the asset
					    	if (uiHandler != null) {
					    		uiHandler.post(new Audio105015TrackInfoRunnable(this, item));
					    	}
						}
					}
					else {
				        metadataTask = new FileInfoTask(callback);
						((FileInfoTask)metadataTask).execute(item.getUrl());
					}
				}
			} else {
				// With no item to look up, an error toast runnable is posted.
				if (uiHandler != null) {
					uiHandler.post(new Audio105015ErrorToastRunnable(this));
				}
			}
		}
	}

	/** Checks the current shuffle and repeat modes in the options menu. */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
        // Shuffle mode
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu modeMenu = modeMenuItem.getSubMenu();
			if (modeMenu != null) {
				PlaylistMode mode = getPlaylistMode();
				// SEQUENTIAL checks the off entry and every other mode checks the on entry; the
				// values come from the same preferences that setPlaylistMode and setRepeatMode
				// write.
				int id = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = modeMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Playlist repeat mode (off, one track, all tracks)
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int id;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
	        			break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
	        			break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
	        			break;
					default:
						id = R.id.repeat_mode_off;
				}
	        	MenuItem menuItem = repeatMenu.findItem(id);
	        	if (menuItem != null) {
	                menuItem.setChecked(true);
	            }
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/** Re-expands or reloads an expandable playlist. */
    @Override
    protected void onRestart() {
    	super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status re-runs the expansion, a
        // SAVED one reloads with a 24 hour max age, and any other status leaves the list as it is.
        if (playlistExpandable) {
			LifecycleHelper.onRestart();

			PlaylistStatus status = Audio105015_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadSavedPlaylist(86400000L);
			}
		}        	
    }

    /** Restores the list's scroll position. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept in a field and applied in onResume, after onCreate has had a chance to fill the
        // list.
        listState = savedInstanceState.getParcelable(KEY_SAVED_LIST_STATE);
    }

    /** Restores the list state. */
    @Override
    protected void onResume() {
    	super.onResume();
    	
        if (listState != null) {
            // Cleared after use so a later resume does not jump back to this old position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        // Let the subwidgets that need to know about lifecycle events...know
        LifecycleHelper.onResume(this);
    }

	/** Flags a configuration change. */
	@Override
    public Object onRetainNonConfigurationInstance() {
    	// Set only on this path; onPause sets it back to false.
    	configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }
	
	/** Saves the list, track info and progress state. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
        // Save list position
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable(KEY_SAVED_LIST_STATE, listState);
        
	    // Save the item whose track info is being fetched
        AudioItem item = gettingTrackInfo; 
	    if (item != null) {
	    	// Only a pending item is saved; onCreate reads a missing key as null.
	    	savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, item);
	    }

        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBad7Html);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the scroll position of the track info box
        if (showingTrackInfo && trackInfoView != null) {
        	View trackInfo = trackInfoView.findViewById(R.id.scrollview);
        	if (trackInfo != null) {
        		// The scroll offset is updated only while the dialog shows track info, otherwise
        		// the key is left out and onCreate falls back to 0.
        		trackInfoScrollY = trackInfo.getScrollY();
    		    savedInstanceState.putInt(KEY_TRACK_INFO_DESCRIPTION_SCROLL_Y, trackInfoScrollY);
        	}
        }
	    savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
	    savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
	    savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
	    savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
	    savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
	    
	    // Save progress indicator (if expanding etc) 
	    savedInstanceState.putBoolean(KEY_PROGRESS_VISIBLE, startProgressWhenActionReady);
	    savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
	    savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
	    savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /** Binds to the audio service and registers the broadcast receivers. */
    @Override
    protected void onStart() {
        super.onStart();
		LifecycleHelper.onStart(this);

		ActionBarThemer.refreshTheme(getSupportActionBar(), colorIndex);
		
        streamType = PodcastPreferences.getPlayMode(this);
        
        // Binds only when neither connected nor already binding; the START intent with PLAYER_TYPE
        // 0 also creates the service, through BIND_AUTO_CREATE.
        if (!serviceConnected && !bindRequested) {
        	bindRequested = true;

	        Intent intent = new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
	        
	        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register a receiver for audio service updates
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.norsafen.tadarusalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiate receiver class and register
			audioServiceReceiver = new Audio105015AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register a receiver for the result of setting a ringtone etc
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norsafen.tadarusalquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio105015SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register a receiver for playlist manager results
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiate receiver class and register
			playlistReceiver = new Audio105015PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Register a receiver for audio cache updates, and bind to the cache
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.AudioCache.broadcast.SAVED");
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Audio105015AudioCacheServiceReceiver();
			cacheReceiver.activity = this;
			registerReceiver(cacheReceiver, filter);
			// The cache binding is tied to the cache receiver's registration, and onStop undoes
			// both together.
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// If the service connection has not completed yet, audioService is null and the seek bar
		// is disabled here.
		refreshControls();
    }
	
    /** Saves the playlist, unbinds from the service and unregisters the receivers. */
    @Override
	protected void onStop() {
    	super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio105015_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
        }
    	
    	// Cancelled here, unlike metadataTask, which is cancelled in onDestroy.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}

    	// Unbinds only a completed connection, clearing both flags so the next onStart binds
    	// again.
    	if (serviceConnected) {
    		unbindService(serviceConnection);
    		serviceConnected = false;
        	bindRequested = false;
    	}

        if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
			// Unbinding goes with unregistering the cache receiver, and the cache service
			// reference is dropped so isCached and the context menu fall back to intents or do
			// nothing.
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheService = null;
		}

		// Nulling these views makes refreshControls and the setters look them up again and makes
		// refreshControls set the title from the service on the next start.
		trackTitleView = null;
		seekBar = null;
        
        // Clears the refresh indicator and any pending request for it, so a restart does not show
        // a stale spinner.
        hideProgressIndicator();
    		
        // Let the subwidgets that need to know about lifecycle events...know
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    	AudioService audioService = this.audioService;
    }
}
