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

/**
 * List activity for the Audio120003 playlist. Most fields are package-private because the helper
 * listeners, receivers and runnables constructed with "this" read and write them. Nearly every UI
 * lookup is lazy and null-checked, so methods called before or after the layout exists do nothing
 * rather than fail.
 */
public class Audio120003 extends SherlockListActivity implements View.OnClickListener {
    private static boolean autoStartEnabled = true;
    /**
     * One instance shared by every activity instance; onCreate asks it whether the action bar home
     * button should act as "up" for the "list" screen.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    /**
     * Registered in onStart and unregistered in onStop; null means it is not registered, which is
     * what onStart checks before registering again.
     */
    private Audio120003PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private TrackInfoLoader backgroundTask;

    // Track info dialog state.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. onSaveInstanceState reads it from the
     * live dialog, onCreate restores it, and onPrepareDialog posts ScrollToPositionRunnable2 to
     * apply it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the five sections of the track info dialog (id 2). In onPrepareDialog a null or
     * empty value hides that section's heading, rule and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text built by applyStreamMetadata; it is set to "" when no
     * metadata is available.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before showDialog(3) and saved as a
     * parcelable, so after a restart onCreate can tell a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Task currently fetching track information; cancelled in onDestroy and cleared by
     * postMetadata once results are handed to the UI thread.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared against an item's URL by isNewHtml to decide whether stream metadata must be
     * fetched again. Declared volatile, so a write made on any thread is visible to readers on
     * other threads.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays need expanding by the playlist manager; this drives loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, restoreListState starts track 0 once both the playlist and the service are
     * available, then clears the flag.
     */
    boolean pendingAutoPlay;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean isRetainingInstance;
    /**
     * List view state read in onRestoreInstanceState and applied only once, in onResume, after
     * which it is cleared.
     */
    private Parcelable listState;
    /**
     * Refresh action from the options menu. It stays null until the menu is built, or when the
     * refresh action is removed; the progress spinner is shown by making the spinner layout its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can show the spinner once the item exists.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; saved so a restart can restore the
     * dialog state.
     */
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indices, and subtracted when a playlist index is
     * turned back into a list selection.
     */
    private int listOffset;
    /**
     * Playlist shown by the list. It can be replaced after creation, and the service may hold this
     * same playlist or a different one.
     */
    Playlist playlist;
    PlaylistLoader playlistLoader;
    /**
     * Looked up again on every updateProgressUi call and nulled in onStop, so it always refers to
     * the current layout.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last title passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it.
     */
    String statusText;
    /**
     * Bound playback service; null while unbound and cleared in onDestroy. Most uses check it
     * before calling.
     */
    AudioService audioService;
    private Audio120003AudioServiceReceiver audioReceiver;
    /**
     * Checked in onStart before binding the cache service and in onStop before unbinding it.
     */
    boolean cacheBound;
    AudioCacheService cacheService;
    private Audio120003SetRingtoneReceiver ringtoneReceiver;

    /**
     * A value of -1 means no theme has been read yet; onCreate then loads the saved theme index.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one shown instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * isBound and bindRequested together keep the audio service from being bound twice: onStart
     * binds only when both are false, and onStop clears both after unbinding.
     */
    boolean isBound = false;
    private boolean bindRequested = false;
    /**
     * The enable flags below gate the context menu entries and the share action; all start as
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted through it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Service bindings.
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    /**
     * Connection used to bind and unbind the audio cache service.
     */
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    // Manages the controls visibility.
    ControlsVisibility controlsHelper = new ControlsVisibility(new ToggleVisibilityRunnable(this));

    // Progress updater.
    Runnable progressUpdater = new ProgressUpdateRunnable3(this);

    /**
     * Formats a time through TimeFormatter; kept static so helper classes can call it.
     */
    static String formatTime(int time) {
        return TimeFormatter.formatTime(time);
    }

    /**
     * Builds the "listening to" sentence for an item. With a title, album, artist and year are
     * joined by ", " inside parentheses, and a remote item's URL is added after a space. For
     * example, title "T", album "A", year "Y" on a local item gives "T (A, Y)". Without a title
     * the URL alone is used, or "" when there is none. A null item also yields "". The result is
     * always passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.getTitle();
            if ((description != null) && (description.length() > 0)) {
                String extra = null;
                String album = item.getAlbum();
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String artist = item.getArtist();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String year = item.getYear();
                boolean hasYear = (year != null) && (year.length() > 0);
                // Wrap any "additional information" in parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    description +=" (";
                }
                // Album, artist and year are checked in priority order; every value found after
                // the first is appended with ", " before it.
                if (hasAlbum) {
                    // Check if we have more than one type of additional information.
                    extra = album;
                    if (hasArtist) {
                        extra += ", " + artist;
                    }
                    if (hasYear) {
                        extra += ", " + year;
                    }
                }
                else if (hasArtist) {
                    // Check if we have more than one type of additional information.
                    extra = artist;
                    if (hasYear) {
                        extra += ", " + year;
                    }
                }
                else if (hasYear) {
                    extra = year;
                }
                if (extra != null) {
                    description += extra;
                }
                // Close the parentheses around any "additional information".
                if (hasAlbum || hasArtist || hasYear) {
                    description += ")";
                }
                // The title is non-empty in this branch, so the separating space is always added
                // before the URL.
                if (item.isRemote()) {
                    // Append the item's location.
                    if (description.length() > 0) {
                        description +=" ";
                    }
                    description += item.getUrl();
                }
            }
            else {
                // Without a title the remote check is skipped and the URL stands alone.
                description = item.getUrl();
                if ((description == null) || (description.length() <= 0)) {
                    description = "";
                }
                else {
                    description = item.getUrl();
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Validates in a fixed order, then asks SetRingtoneService to do the work: external storage
     * must be mounted, a playlist must exist, the index must be valid, the track must not be a
     * live stream, and a ringtone also needs a phone radio. Each failure shows its own toast. The
     * service's answer comes back as RINGTONE_SET or ERROR broadcasts to the receiver registered
     * in onStart.
     */
    private void setRingtoneForItem(int pos, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    // A live stream has no fixed file that could be copied as a sound, so it is
                    // refused with the type label in the message.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasCellularNetwork() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // The item, its playlist folder and the RingtoneManager type travel to the
                        // service as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is passed through
     * unchanged; onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000 ms, one day.
     * The loaded playlist comes back through the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.action.LOAD", null, this,
                Audio120003_PlaylistManager.class);
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", "Audio120003_playlist.json");
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and otherwise
     * swapping its playlist. It then scrolls back to the saved row and offset. If pendingAutoPlay
     * is set and both the playlist and the service exist, it starts track 0 when the service is
     * stopped, or when it is paused on a different playlist; a paused same playlist or a playing
     * service is left alone.
     */
    private void restoreListState(ListView listView) {
        // Restore the list view.
        if (listView != null) {
            if (getListAdapter() == null) {
                // Create a new list adapter if none exists.
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio120003);
                setListAdapter(adapter);
            }
            else {
                // Update the list adapter to show the new playlist.
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position (if we have one).
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Both keys default to 0, so with nothing saved the list opens at its top.
                int savedPosition = settings.getInt("listIndex", 0);
                int savedTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(savedPosition, savedTop);
            }
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean autoStart = false;
                boolean bPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    autoStart = true;
                }
                else if (audioService.isPaused() && !bPlaylistMatch) {
                    // Only restart if the service holds a different playlist.
                    autoStart = true;
                }
                if (autoStart) {
                    // Now we've loaded the playlist start the audio service.
                    playTrackAt(0);
                }
                // Cleared only inside this branch, so a call made before the playlist or service
                // is ready keeps the request for a later call.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Static bridge so helper classes can call the private restoreListState.
     */
    static void refreshList(Audio120003 audio, ListView listView) {
        audio.restoreListState(listView);
    }

    /**
     * Fills the track info fields for a stream. With metadata, a non-empty song title goes under
     * the station title after a blank line, for example "T" + lf + lf + "S". The stream fields
     * become five lines: an online or offline line (any nonzero status counts as online), current
     * and unique listeners, peak listeners, maximum listeners and bitrate. Artist, album and year
     * are always cleared, and the description always comes from the item.
     */
    static void applyStreamMetadata(Audio120003 audio, AudioItem item, StreamMetadata metadata) {
        // Format the stream metadata for the track info dialog.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lf = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + lf + lf + metadata.getSongTitle();
            }
            else {
                audio.trackInfoTitle = item.getTitle();
            }
            audio.trackInfoShoutcast =
                    ((metadata.getStreamStatus() != 0) ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + lf +
                    audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lf +
                    audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lf +
                    audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lf +
                    audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    /**
     * Marks the fetch as finished by clearing the task and the pending item before handing the
     * results to AudioTrackLoadRunnable on the UI thread.
     */
    private void postMetadata(AudioItem item, StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new AudioTrackLoadRunnable(this, item, metadata));
        }
    }

    /**
     * Applies a playlist mode to the local playlist, then to the service's playlist, then updates
     * the icon, the saved preference and an optional toast. Choosing SHUFFLE always reshuffles the
     * local playlist. The service's playlist is reshuffled only when its order differs from the
     * local one, so a shared order stays shared.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        // Update the playlist.
        Playlist active_playlist;
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the audio service.
        if (audioService != null) {
            active_playlist = audioService.getPlaylist();
        }
        else {
            active_playlist = null;
        }
        if (active_playlist != null) {
            active_playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                boolean different = true;
                // With no local playlist to compare against, the service's playlist counts as
                // different and is shuffled.
                if (playlist != null) {
                    different = !active_playlist.hasSameOrder(playlist);
                }
                if (different) {
                    // Only reshuffle if the playlists are different.
                    active_playlist.shuffle();
                }
            }
        }

        // Update the UI.
        updateShuffleIcon(mode);

        // Save the preference.
        SharedPreferences prefs = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same order as setShuffleMode: service, local playlist, icon, the REPEAT_MODE preference and
     * an optional toast. There is no shuffle-style comparison here.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Update the audio service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Also update the playlist.
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Update the UI.
        updateRepeatIcon(mode);

        // Save the preference.
        SharedPreferences prefs = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Maps the repeat mode to its indicator drawable; any mode not listed shows the "off" icon.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Maps the playlist mode to its indicator drawable; any mode other than SHUFFLE shows the
     * "off" icon.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause when both buttons exist. Playback counts only when this
     * activity's playlist is the one the service holds. For example, while the service plays some
     * other playlist the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistActive();
        if (playButton == null) {
            // The playButton can be null before initialization.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                // Hide the play button.
                playButton.setVisibility(View.GONE);
            }
            else {
                // Allow the play button to be displayed.
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            // The pauseButton can be null before initialization.
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                // Allow the pause button to be displayed.
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                // Hide the pause button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean isStreamInfoEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service maps it to.
     */
    static boolean isCached(Audio120003 audio, String uri) {
        return (audio.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audio.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Null input gives false, as does a value equal to lastHtml. onPrepareDialog passes an item
     * URL and fetches stream metadata only when this returns true.
     */
    boolean isNewHtml(String html) {
        return ((html != null) &&
                !html.equals(lastHtml));
    }

    /**
     * Plays the track at a playlist index. The index is stored in the playlist first, so a later
     * restore resumes there even without a service. With a service, the playlist is handed over
     * and a play intent carrying TRACK_INDEX is sent. Without a service nothing is started.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            // Save the current position so we always play after a restore.
            playlist.setCurrentIndex(pos);
        }
        // The same index is used for the adapter and for the playlist, so list rows must line up
        // with playlist indices.
        AudioItem item = (AudioItem) getListAdapter().getItem(pos);
        if (item != null) {
            boolean playThis = false;
            if (audioService != null) {
                // Link to the playlist and start playing the track.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);
                playThis = true;
            }

            if (playThis) {
                // Schedule the intent.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(
                        "com.norsafen.tadarusalquran.extra.TRACK_INDEX", pos);
                startService(intent);

                // Force reloading of the track title text view.
                trackTitleView = null;
                // The play intent doubles as the bind intent when the service is not bound yet;
                // the UI is refreshed now only when a binding already exists.
                if (!isBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    updateProgressUi();
                }
            }
        }
    }

    static void deliverMetadata(Audio120003 audio, AudioItem item, StreamMetadata metadata) {
        audio.postMetadata(item, metadata);
    }

    /**
     * Moves the service to a newly loaded playlist while keeping its place. It returns without
     * changes when the service's playlist is neither the activity's playlist nor the new one.
     * Otherwise the service's current index is used if it still points at the service's current
     * item. If not, the item is searched in the new playlist by identity and then by URL; for
     * example, index -1 while playing item X, with X at index 2 of the new playlist, gives index
     * 2. An index still invalid leaves the new playlist's current index unchanged.
     */
    static void updateServicePlaylist(Audio120003 audio, Playlist newPlaylist) {
        if ((audio.audioService != null) && (newPlaylist != null)) {
            Playlist current = audio.audioService.getPlaylist();
            if (current != null) {
                if (!current.isSamePlaylist(audio.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                }
                // Find the track the service is playing in the new playlist.
                int index = current.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(current.getItem(index), audio.audioService.getCurrentItem())) {
                    AudioItem item = audio.audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(item.getUrl());
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied, so the new playlist reports playing or paused just
                // as the old one did.
                newPlaylist.setPlayerState(audio.audioService.getPlaybackState());
            }
            // With no playlist in the service, the new one is simply installed without any index
            // carried over.
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.refreshPlaylist();
        }
    }

    /**
     * Static bridge to the private play/pause visibility update.
     */
    static void refreshPlayPauseButtons(Audio120003 audio, boolean playing) {
        audio.updatePlayPauseButtons(playing);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast
                        .makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    static boolean isDebugEnabled() {
        return false;
    }

    static boolean checkNewHtml(Audio120003 audio, String html) {
        return audio.isNewHtml(html);
    }

    /**
     * Turns a RingtoneManager type into a user-facing label. Any other value throws
     * IllegalArgumentException; this file passes only the three constants listed.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                String msg = "Invalid type: " + String.valueOf(ringtoneType);
                throw new IllegalArgumentException(msg);
            }
        }
        return typeLabel;
    }

    /**
     * Looks the view up on first use and writes the total time when the view exists.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            // The totalTimeView can be null before initialization.
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    static boolean isProgressEnabled() {
        return true;
    }

    /**
     * Resets the saved dialog scroll position and returns the new value, 0.
     */
    static int resetTrackInfoScrollY(Audio120003 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Looks the view up on first use and writes the elapsed time when the view exists.
     */
    final void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            // The currentTimeView can be null before initialization.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    static boolean isVerboseEnabled() {
        return false;
    }

    /**
     * Clears the pending info item and returns the new value, null.
     */
    static AudioItem clearPendingInfoItem(Audio120003 audio) {
        audio.pendingInfoItem = null;
        return null;
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it.
     * The manager is given an empty playlist shell carrying the folder, the saved modes and the
     * owner class, along with the ids of the four track arrays, and the spinner is shown until its
     * broadcast arrives. When building the shell fails, a toast is shown and the current list is
     * redisplayed.
     */
    final void expandPlaylist() {
        // Start the expand playlist service.
        Intent intent = new Intent("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio120003_PlaylistManager.class);
        Playlist pl = new PlaylistBuilder(this)
                .setFolder("Audio120003/playlist_552920_450419_120003")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName())
                .build();
        if (pl != null) {
            // The playlist is handed over through a static setter rather than an extra, and it is
            // set before the intent is sent.
            Audio120003_PlaylistManager.setCurrentPlaylist(pl);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio120003_track_files);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio120003_track_titles);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio120003_track_descriptions);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio120003_track_types);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", "Audio120003_playlist.json");
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressIndicator();
        }
        else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                    .show();
            // Try restoring the UI.
            restoreListState(getListView());
        }
    }

    /**
     * Stores the title even when the view is missing, so it survives into onSaveInstanceState and
     * can be redisplayed after a restart.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            // The trackTitleView can be null before initialization.
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Clears the info task and returns the new value, null.
     */
    static TrackInfoLoader clearInfoTask(Audio120003 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. Enum.valueOf never returns null and throws
     * for an unknown name, so the fallback below runs only when getSharedPreferences returns null.
     * It then tries the playlist, then the service, then OFF.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern for the playlist mode, defaulting to SEQUENTIAL; the fallback chain runs only
     * when the preferences object is null.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first visible row and its pixel offset, for example row 12 scrolled 30 px up gives
     * listIndex 12 and listTop -30, which setSelectionFromTop in restoreListState reproduces. An
     * empty list has no child, so the offset is 0. The player state name and current track index
     * are saved as well when a playlist exists.
     */
    private void saveListPosition() {
        int position = getListView().getFirstVisiblePosition();
        View item = getListView().getChildAt(0);
        int top = (item == null) ? 0 : item.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds that same
     * playlist; prev, next, the seek bar and play/pause visibility depend on it.
     */
    final boolean isPlaylistActive() {
        // The playlist is active when the audio service holds it.
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(
                        audioService.getPlaylist())));
    }

    /**
     * Starts the blinking of the elapsed time only when both the helper and the time view exist,
     * making the view visible first.
     */
    static void startControlsTimer(Audio120003 audio) {
        if ((audio.controlsHelper != null) && (audio.currentTimeView != null)) {
            audio.controlsHelper.start();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts a missing TelephonyManager as having a phone radio, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no cellular network.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the plain-text share intent. The service's now-playing text comes first (ignored when
     * it equals the no_track string), followed by the URL for a remote item. Otherwise the
     * playlist's current item is described. If the text is still empty, the themed app title is
     * used. The text is fixed when the intent is built.
     */
    private Intent createShareIntent() {
        // Create the share intent.
        String title = "";
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, title);
            }
            else {
                title = "";
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.isRemote()) {
                // Format the title.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.getUrl();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            title = describeItem(playlist.getCurrentItem());
        }

        if (title.length() == 0) {
            // The title is blank so the active track is undetermined.
            title = getString(R.string.listening_to, ActionBarThemer.getTitle(this, themeId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);

        return shareIntent;
    }

    /**
     * If the refresh action exists, the spinner replaces its icon now; otherwise the request is
     * recorded for onCreateOptionsMenu.
     */
    void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            // The progressPending flag is checked in onCreateOptionsMenu so
            // the progress indicator can be started when the refresh action
            // is first displayed.
            progressPending = true;
        }
    }

    /**
     * Returns the seek bar to 0 and the elapsed time to "0:00"; the seek bar is looked up first if
     * it was cleared.
     */
    static void resetSeekBar(Audio120003 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later onCreateOptionsMenu will
     * not start the spinner.
     */
    final void hideProgressIndicator() {
        // Hide the indeterminate progress indicator from the action bar.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar
     * is enabled only while this playlist is active. A position or duration of -1 is shown as
     * "0:00". While playing, progressUpdater is posted one second later. A fresh seek listener is
     * attached on every call.
     */
    final void updateProgressUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded only after something has nulled the cached view, such
                    // as playTrackAt or onStop.
                    if (this.trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatTime(position);
                        setCurrentTime(time);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        String time = TimeFormatter.formatTime(duration);
                        setTotalTime(time);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new TrackSeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file; onStop calls
     * this only for expandable playlists.
     */
    final void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.action.SAVE", null, this,
                Audio120003_PlaylistManager.class);
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", "Audio120003_playlist.json");
        Audio120003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and leaves the elapsed time visible.
     */
    static void stopControlsTimer(Audio120003 audio) {
        if (audio.controlsHelper != null) {
            audio.controlsHelper.stop();
            if (audio.currentTimeView != null) {
                // Leave the current time showing once it stops blinking.
                audio.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resynchronises both indicator icons with the saved preferences.
     */
    static void refreshModeIcons(Audio120003 audio) {
        audio.updateShuffleIcon(audio.getPlaylistMode());
        audio.updateRepeatIcon(audio.getRepeatMode());
    }

    /**
     * Static bridge that starts the first track.
     */
    static void playFirstTrack(Audio120003 audio) {
        audio.playTrackAt(0);
    }

    /**
     * Clears the auto-play request and returns the new value, false.
     */
    static boolean clearPendingAutoPlay(Audio120003 audio) {
        audio.pendingAutoPlay = false;
        return false;
    }

    /**
     * Clears the playlist loader and returns the new value, null.
     */
    static PlaylistLoader clearPlaylistLoader(Audio120003 audio) {
        audio.playlistLoader = null;
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHelper sees the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control taps. Play resumes the playlist's current index, or index 0 without a
     * playlist. Prev and next go through the service only when this playlist is active; otherwise
     * they just move the local current index and redraw the list. The shuffle box toggles
     * SEQUENTIAL and SHUFFLE. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Register the playlist with the service.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    // Start the audio player service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Resume the current track.
                    intent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause playback.
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    // Stop playback.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    // Skip to the previous track.
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // With no active service playlist only the highlight moves; nothing starts
                    // playing.
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    // Skip to the next track.
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            else if (id == R.id.indicator_shuffle_box) {
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles context menu choices. The item id carries the list position and the group id carries
     * the action. An id of -1, or an unknown group, goes to the superclass. Actions that touch the
     * cache call the bound AudioCacheService directly when it exists and otherwise fall back to an
     * intent.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean retVal = true;

        // Responds to context menu selections.
        int pos = item.getItemId();
        if (pos != -1) {
            // Menu entries store raw list positions, so the offset is added here to reach playlist
            // indices.
            pos += this.listOffset;
            int menu_id = item.getGroupId();
            switch (menu_id) {
                // Groups 1, 2 and 3 map to the three RingtoneManager types and respect their
                // enable flags.
                case 1: {
                    // Handle "set as ringtone" option.
                    if (this.ringtoneEnabled) {
                        setRingtoneForItem(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    // Handle "set as notification sound" option.
                    if (this.notificationEnabled) {
                        setRingtoneForItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    // Handle "set as alarm" option.
                    if (this.alarmEnabled) {
                        setRingtoneForItem(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                // Shares one track's description rather than the now-playing text, with the same
                // fallback to the themed app title.
                case 4: {
                    // Handle "share" option.
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(pos);
                            if (audioItem != null) {
                                String title = describeItem(audioItem);
                                if (title.length() == 0) {
                                    // The title is blank so the active track is undetermined.
                                    title = getString(R.string.listening_to, ActionBarThemer.getTitle(this, this.themeId));
                                }
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                                startActivity(shareIntent);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }
                // The item is stored before showDialog(3), because onPrepareDialog(3) reads
                // pendingInfoItem to start the fetch.
                case 6: {
                    // Handle "Track Info" option.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            this.pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Caches a track and plays it. Live streams and non-cacheable items are ignored.
                // The break after the direct call skips the intent fallback.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            // Cache and play the selected track.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.getUrl(), false, true);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.norsafen.tadarusalquran.extra.FROM_URI",
                                    audioItem.getUrl());
                            intent.putExtra(
                                    "com.norsafen.tadarusalquran.extra.AUTOPLAY",
                                    true);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Like group 11, but the fallback intent carries AUTOPLAY false, so the track is
                // only cached.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            // Cache the selected track without playing it.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.getUrl(), false, false);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.norsafen.tadarusalquran.extra.FROM_URI",
                                    audioItem.getUrl());
                            intent.putExtra(
                                    "com.norsafen.tadarusalquran.extra.AUTOPLAY",
                                    false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Needs the bound cache service; there is no intent fallback for cancelling.
                case 13: {
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        // Get the selected audio item.
                        AudioItem link = this.playlist.getItem(pos);
                        if (link != null) {
                            cacheService.cancelDownload(link.getUrl());
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track at once.
                case 14: {
                    // Handle "play now" option.
                    playTrackAt(pos);
                    break;
                }
                case 15: {
                    // Handle "play next" option.
                    playTrackAt(pos);
                    break;
                }
                // Pauses only when the selected row is the current track of the playlist the
                // service holds; any other row is ignored.
                case 16: {
                    // Handle "pause" option.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(pos);
                        if (isCurrent) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stops only when the selected row is the service's current track, in the same way
                // as pause.
                case 17: {
                    // Handle "stop" option.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // If the current track is the selected track then stop playback.
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(pos);
                        if (isCurrent) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewinds a track. The current track is seeked to 0 and its cached index reset.
                // Any other track only has its cached index reset, which needs the cache service.
                // The list is redrawn only when something was reset.
                case 18: {
                    // Handle "reset" option.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean healthyReset = false;
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(pos);
                        if (isCurrent) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null) {
                                // playlist.getItem(pos) is not null-checked here, unlike in the
                                // other groups.
                                cacheService.setItemIndex(this.playlist.getItem(pos).getUrl(), 0);
                            }
                            healthyReset = true;
                        }
                        else if (this.cacheService != null) {
                            cacheService.setItemIndex(this.playlist.getItem(pos).getUrl(), 0);
                            healthyReset = true;
                        }
                        if (healthyReset) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy of a track, directly when the cache service is bound,
                // otherwise through a DELETE intent.
                case 19: {
                    // Handle "remove" option.
                    if (this.playlist != null) {
                        // Get the selected audio item.
                        AudioItem link = this.playlist.getItem(pos);

                        if (link != null) {
                            if (this.cacheService != null) {
                                // Delete the file.
                                cacheService.deleteItem(link.getUrl());
                                break;
                            }
                            Intent intent = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", link.getUrl());
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Builds the screen and decides how the playlist is obtained. The controls are inflated and
     * wired, the theme and background are applied, and saved dialog and progress state is
     * restored. If the playlist manager is idle, an expandable playlist is loaded from its saved
     * file, and a plain one is built from resources and shown at once. If the manager is busy, its
     * pending broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of being
            // given a new one.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                // Unable to inflate the view so hide the stub.
                controlsStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitleView = (TextView)controlsView.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    // Color.parseColor throws IllegalArgumentException for a bad string; the title
                    // then keeps its layout color.
                    try {
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Unable to set the requested color so use the default color.
                    }
                }
            }
        }

        // Add click listeners for the button controls.
        if (playButton == null) {
            // The playButton can be null before initialization.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            // The pauseButton can be null before initialization.
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        View clickableView = findViewById(R.id.indicator_shuffle_box);
        if (clickableView != null) {
            clickableView.setOnClickListener(this);
        }
        clickableView = findViewById(R.id.indicator_repeat_box);
        if (clickableView != null) {
            clickableView.setOnClickListener(this);
        }

        // Only a fresh instance reads the saved theme; a value already set is kept.
        if (themeId == -1) {
            // Get the saved theme selection.
            themeId = ActionBarThemer.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarThemer.setupActionBar(actionBar, false,
                    themeHelper.shouldUseHomeAsUp(this, "list"));

            ActionBarThemer.applyTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();
        // Long-pressing a row then calls onCreateContextMenu.
        registerForContextMenu(listView);

        // Find the background image.
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio120003_background_image);
        }
        // Find the background image "frosting" and set its color.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Apply an alpha value of 127.
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean doStartProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restart in the middle of a track info fetch, or with the dialog showing, is noted
            // here and changes the maximum age passed to loadPlaylist below.
            doStartProgress = (pendingInfoItem != null) || showingTrackInfo;
            // Restore information for the track info dialog.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingAutoPlay = false;
        if (!Audio120003_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if this playlist needs to be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio120003_track_types, R.array.Audio120003_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day (86400000 ms) normally, and 0 when a fetch or dialog
                // is being restored.
                this.loadPlaylist(!showingTrackInfo && !doStartProgress ? 86400000L : 0L);
            }
            else {
                // Create the playlist from the static data.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // Built synchronously from the four parallel resource arrays, using the saved
                // shuffle and repeat modes.
                playlist = builder
                        .setFolder("Audio120003/playlist_552920_450419_120003")
                        .setTracks(this,
                                R.array.Audio120003_track_files,
                                R.array.Audio120003_track_titles,
                                R.array.Audio120003_track_descriptions,
                                R.array.Audio120003_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClassName(getClass().getName())
                        .build();

                // Update the list adapter to show the new playlist.
                this.restoreListState(listView);
            }
        }
        else {
            // The expandability flags are recomputed only on a fresh start; after a restart the
            // saved values from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio120003_track_types, R.array.Audio120003_track_files);
            }
            if (Audio120003_PlaylistManager.isExpanding(this)) {
                // Make sure the progress indicator is showing.
                showProgressIndicator();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this,
                (LinearLayout)this.findViewById(R.id.contentLayout));

        ActivityBinder.bindActivity(this);

        // Remember the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a valid row. Item ids hold the raw list position, and
     * onContextItemSelected adds listOffset again. Track info is offered only when the item
     * exists. The ringtone entry also needs a phone radio. An invalid position adds no entries of
     * its own.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
            final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int pos = itemInfo.position + this.listOffset;
        if ((playlist != null) && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, itemInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the "set as ringtone" option, but only on devices that support it.
            if (ringtoneEnabled && hasCellularNetwork()) {
                menu.add(1, itemInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the managed dialogs: 0 is the about dialog, 2 the track info view and 3 an
     * indeterminate progress dialog whose cancel listener stops the fetch. The platform creates
     * each id once and calls onPrepareDialog before every showing, which is where the content is
     * filled in.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 0: {
                // Use the about dialog factory to create the dialog.
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            case 2: {
                // The inflated view is kept in a field, because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DismissFlagClickListener(this))
                        .setOnCancelListener(new DismissFlagCancelListener(this))
                        .create();
                break;
            }
            case 3: {
                // Create a progress indicator dialog.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Add a cancellation listener.
                progress.setOnCancelListener(new CancelLoadCancelListener(this));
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
     * Inflates the list menu and then the default menu. The share provider gets an intent built
     * now, so its text reflects the moment the menu was created. The refresh action is kept only
     * when needRefreshAction is set, and a spinner request left pending is honoured at that point.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Load the menu from the resource.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Populate the action that lets the user share this activity.
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider)shareActionItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Add the default menu items.
        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress indicator if it was requested before the action was ready.
            if (progressPending) {
                showProgressIndicator();
            }
        }
        else {
            // Remove the refresh item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the pending item dropped, so no fetch result is applied
        // to a destroyed activity.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        // Release the background image drawables.
        if (backgroundImage != null) {
            // Both the foreground and background drawables of the background image are released.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Adds listOffset to the row position; negative indices are ignored.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v,
            int position, final long id) {
        // Play the selected item.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Options menu actions. Stop, refresh, share and "go to current track" always count as
     * handled. The repeat entries count only when a playlist exists. The shuffle entries leave
     * handled false, so those items are also offered to ActionBarThemer and the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (this.audioService != null) {
                // Stop playback.
                Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.refresh) {
            // The list position is saved first, so restoreListState can return to it after the
            // expanded playlist arrives.
            saveListPosition();
            this.expandPlaylist();
            handled = true;
        }
        else if (id == R.id.share) {
            this.startActivity(createShareIntent());
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(PlaylistMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            // Scrolls to the current track only when the service is playing from this playlist;
            // otherwise a toast says there is no current track.
            if (playlist != null) {
                if (isPlaylistActive() && audioService.hasCurrentTrack()) {
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    return true;
                }
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
        }

        return handled || ActionBarThemer.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the position here means the next restoreListState, even in a new instance, opens at
     * the same row.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        // Save the current list position.
        saveListPosition();

        this.isRetainingInstance = false;
    }

    /**
     * Dialog 2 fills five sections (title, artist, album, year, stream statistics, description),
     * each shown or hidden by whether its field is empty; a missing title shows a placeholder
     * instead. Dialog 3 starts the fetch for pendingInfoItem. A live stream gets new metadata
     * unless its URL matches lastHtml, in which case empty metadata is posted. A file or asset is
     * read by a task whose callback receives the results.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Fill in the dialog with the track information.
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        // Show the title.
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        // No title.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView!= null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView!= null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView!= null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView!= null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the view is laid out.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is applied in a posted runnable because the view has no
                            // height until it is laid out.
                            scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView!= null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // No pending item means there is nothing to fetch, so an error runnable is posted
            // instead.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // Get the station metadata.
                    boolean needHtml = isNewHtml(item.getUrl());
                    if (needHtml) {
                        pendingInfoItem = item;

                        // We have not loaded matching html so get new metadata.
                        PlaybackErrorListener callback = new PlaybackErrorListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(item.getUrl());
                    }
                    else {
                        // Report no track info.
                        postMetadata(item, StreamMetadata.empty());
                    }
                }
                else {
                    this.pendingInfoItem = item;

                    // Set up the callback for getting track info from the track.
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Assets are opened as file descriptors relative to the playlist folder, and
                    // other items are read from their URL path.
                    if (item.isAsset()) {
                        // Use asset file descriptors.
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        this.infoTask = infoTask;
                        try {
                            String filename = item.getUrl();
                            // For example, folder "Audio120003/playlist_552920_450419_120003" and
                            // URL "t.mp3" open "Audio120003/playlist_552920_450419_120003/t.mp3";
                            // an empty folder leaves the URL unchanged.
                            String folder = playlist != null ? playlist.getFolder() : "Audio120003/playlist_552920_450419_120003";
                            if ((folder != null) && (!"".equals(folder))) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            infoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Terminate the operation since we are not going to get the asset track.
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            // Show an error indicating that no information is available.
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Use file streams.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        this.infoTask = fileTask;
                        fileTask.execute(item.getUrl());
                    }
                }
            }
            else {
                // Report no information is available without showing the info dialog.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorRunnable3(this));
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                PlaylistMode mode = getPlaylistMode();
                boolean isSequential = mode == PlaylistMode.SEQUENTIAL;
                item = sub.findItem(isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, the manager's saved status decides what happens on return:
     * EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio120003_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Kept until onResume, once the list holds its adapter again.
        super.onRestoreInstanceState(savedInstanceState);

        // The list position is applied in onResume().
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the saved list position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    /**
     * The flag is set only on a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the fetch and dialog state, the menu flags and the status text. The
     * dialog's scroll position is read live from its view only while it is showing. The pending
     * item is written only when non-null, so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Save the list position.
        listState = getListView().onSaveInstanceState();
        savedState.putParcelable("listState", listState);

        if (pendingInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedState.putString("LastBad7Html", lastHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three broadcast receivers and refreshes
     * the player display. Each step is guarded, so onStart may run again after onStop without
     * double binding or double registering.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBarThemer.refreshTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayMode(this);

        if (!((this.isBound) || (this.bindRequested))) {
            this.bindRequested = true;

            // Start and bind the audio service.
            Intent intent =
                    new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Bind the audio cache service so tracks can be cached and played from the cache.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the update receivers.
        if (audioReceiver == null) {
            // Audio receiver actions: state change, now-playing text, position, track change and
            // error.
            IntentFilter filter = new IntentFilter(
                    "com.norsafen.tadarusalquran.broadcast.STATE_CHANGED");
            filter.addAction("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.norsafen.tadarusalquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio120003AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                    "com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsafen.tadarusalquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio120003SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter =
                    new IntentFilter(
                    "com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio120003PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the displayed player state.
        updateProgressUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the background task, unbinds both services, unregisters the receivers
     * and drops cached views. The spinner is hidden, and the pending flag cleared, before
     * LifecycleHelper runs.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !(Audio120003_PlaylistManager.isSavingOrExpanding(this))) {
            // Save if we are not waiting for a playlist refresh.
            savePlaylist();
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        // The binding flags are cleared together, so the next onStart binds again.
        if (isBound) {
            unbindService(audioConnection);
            isBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these views makes the next updateProgressUi look them up again and reload the
        // title from the service.
        this.trackTitleView = null;
        this.seekBar = null;

        hideProgressIndicator();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
