/*
 * A list screen that shows a playlist and plays it through a bound AudioService, with an
 * AudioCacheService for cached files and a playlist manager service that loads, expands and saves
 * the playlist to a JSON file. onCreate either builds the playlist from resource arrays or asks
 * the manager for it. onStart binds both services and registers four receivers that call back into
 * package-private methods such as setNowPlayingText, setupSeekBar and finishExpanding, and onStop
 * saves, unbinds and unregisters them. Playback commands go to AudioService as startService
 * intents. Shuffle and repeat modes persist in SharedPreferences and are mirrored into both the
 * local and the service playlist. The context menu and dialogs 2 and 3 handle track info, sound
 * setting and sharing.
 */
package com.norsafen.tadarusalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio105517
        extends SherlockListActivity
        implements View.OnClickListener {

    /**
     * File name the playlist manager loads from and saves to, sent as the FILENAME extra by
     * loadPlaylist, onPlaylistNotLoaded and savePlaylist.
     */
    private static final String PLAYLIST_FILE = "Audio105517_playlist.json";
    /**
     * Folder every PlaylistBuilder here is given; the asset branch of onPrepareDialog opens tracks
     * under the playlist's folder.
     */
    private static final String FOLDER = "Audio105517/playlist_552920_450419_105517";
    /**
     * SharedPreferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names; every read and
     * write of the two modes goes through it.
     */
    private static final String SETTINGS = "com.norsafen.tadarusalquran.AudioActivity";
    /**
     * Prefix of the playlist manager extras, so keys read as EXTRA + "FILENAME" and so on.
     */
    private static final String EXTRA = "com.norsafen.tadarusalquran.PlaylistManager.extra.";

    /**
     * The playlist shown in the list; null until it is built in onCreate or delivered by the
     * manager, and replaced by the service's own instance when both are the same playlist.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * True from onServiceConnected until a disconnect or onStop; audioService itself is kept until
     * onDestroy, so the two can disagree.
     */
    private boolean serviceConnected;

    private Audio105517AudioServiceReceiver audioServiceReceiver;
    private Audio105517AudioCacheServiceReceiver cacheServiceReceiver;
    private Audio105517PlaylistManagerReceiver playlistReceiver;
    private Audio105517SetRingtoneReceiver ringtoneReceiver;

    private TextView trackTitleView;
    private TextView currentTimeView;
    SeekBar seekBar;
    /**
     * Last text passed to setNowPlayingText, kept even when the title view is not found.
     */
    String displayedText;
    /**
     * -1 until onCreate reads the theme index; onStart and createShareIntent use it afterwards.
     */
    private int themeIndex = -1;
    /**
     * One toast reused by showToast, so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast toast;

    /**
     * Set once in onCreate. It decides between loading a saved playlist and building one from
     * arrays, whether the refresh item exists, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Records that an expansion is running while the options menu does not exist yet, so
     * onCreateOptionsMenu can show the spinner later.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;

    /**
     * Set before dialog 2 is shown; onPrepareDialog fills that dialog from the trackInfo fields
     * only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track whose info dialog 3 loads; the context menu sets it and resetTrackInfo clears it
     * once loading ends.
     */
    private AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoUrl;
    /**
     * Compared with a live stream's URL in onPrepareDialog: when they match, no fetch runs and
     * empty metadata is shown. Being volatile, a write from any thread is visible to that check.
     */
    volatile String lastHtml;
    int trackInfoScrollY;
    /**
     * The running info task, kept so onDestroy can cancel it; clearLoadingInfo drops it.
     */
    TrackInfoLoader trackInfoLoader;

    /**
     * Bound to the thread that creates the activity, so postTrackInfo and the error paths post
     * their UI work there.
     */
    private final Handler handler = new Handler();
    private boolean blinkOn;

    // Blinks the current time while paused.
    private final ControlsVisibility timeBlinker = new ControlsVisibility(new Runnable() {
        public void run() {
            // Each run flips the time between visible and invisible. showPaused starts the
            // blinker, and refreshPlayState and onStop stop it.
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    private final Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so the chain
        // ends by itself on pause or stop; a position of -1 shows as 0:00.
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                setPositionText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Only changes made by the user count, so setProgress calls from the updater never seek.
        // The service seeks only while it plays this playlist; otherwise only the time text
        // follows the thumb.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setPositionText(TimeFormatter.formatTime(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so any other binder type throws
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).getService();
            serviceConnected = true;
            setupSeekBar();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                showPaused();
            }
            // Reconciles the two playlists. When the service holds a non-empty playlist that is
            // the same one, this screen adopts the service's instance so both share its index and
            // state, and points the adapter at it. A different non-empty playlist in the service
            // is left alone. When the service has none or an empty one, it is given this screen's
            // playlist.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.refreshPlaylist();
                        ((PlaylistAdapter) getListAdapter()).setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                }
            }
            // Both connections attach the cache, so the link is made whichever service connects
            // second.
            audioService.setAudioCache(cacheService);
            updatePlaylistInfo();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceConnected = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Asks the cache service for this screen's cache file, then hands the cache to the
            // audio service if that one is already bound.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            cacheService.requestCache("Audio105517_cache.dat");
            if (audioService != null) {
                audioService.setAudioCache(cacheService);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Also detaches the cache from the audio service, so it keeps no reference to the lost
            // cache.
            cacheService = null;
            if (audioService != null) {
                audioService.setAudioCache(null);
            }
        }
    };

    /**
     * These static helpers let the info callbacks reset the track-info state: the item, the
     * running task and the saved scroll offset.
     */
    static void resetTrackInfo(Audio105517 activity) {
        activity.trackInfoItem = null;
    }

    static void clearLoadingInfo(Audio105517 activity) {
        activity.trackInfoLoader = null;
    }

    static void resetTrackInfoScrollY(Audio105517 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** The cached file of the track is still there. */
    static boolean isItemActive(Audio105517 activity, String uri) {
        // Also false when the cache service is unbound or the URI is null or empty; otherwise it
        // checks the file system for the path the cache maps the URI to.
        return (activity.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /** Shows the track-info dialog for a live stream, with its stream status when the server gave one. */
    static void postTrackInfo(final Audio105517 activity, final AudioItem item, final StreamMetadata metadata) {
        // Clears the task and the item at once; the dialog work is posted to the handler, so it
        // runs on the activity's thread whichever thread calls this.
        clearLoadingInfo(activity);
        resetTrackInfo(activity);
        activity.handler.post(new Runnable() {
            public void run() {
                // Drops the "getting track info" progress dialog before the result dialog opens.
                activity.removeDialog(3);
                activity.trackInfoTitle = item.getTitle();
                activity.trackInfoShoutcast = "";
                // Compared by reference with the empty instance; only real metadata adds the song
                // title and the stream statistics.
                if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                    String nl = System.getProperty("line.separator");
                    // The song title goes below the item title after a blank line: the title, two
                    // line separators, then the song.
                    if (metadata.getSongTitle().length() > 0) {
                        activity.trackInfoTitle += nl + nl + metadata.getSongTitle();
                    }
                    // A non-zero stream status reads as online, and each statistic takes its own
                    // line.
                    activity.trackInfoShoutcast = activity.getString(metadata.getStreamStatus() != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + activity.getString(R.string.metadata_current_listeners,
                                    metadata.getCurrentListeners(), metadata.getUniqueListeners()) + nl
                            + activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + nl
                            + activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + nl
                            + activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
                }
                // Blank fields hide their sections, because showTrackInfoSection shows only
                // non-empty values; the URL fills the description section.
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoUrl = item.getUrl();
                resetTrackInfoScrollY(activity);
                activity.showingTrackInfo = true;
                // The flag is set before showDialog so that onPrepareDialog fills dialog 2.
                activity.showDialog(2);
            }
        });
    }

    boolean isServiceBound() {
        return serviceConnected;
    }

    final boolean isPlayingCurrentPlaylist() {
        // False when the service is unbound, no playlist is loaded, or the service holds a
        // different playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    final void setNowPlayingText(String text) {
        // The view is looked up lazily and cached; playTrack and onStop null it so the next call
        // finds it anew. If the view is missing, only displayedText changes.
        displayedText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    final void setPositionText(String time) {
        // currentTimeView is found in onCreate, so this must not run before then.
        currentTimeView.setText(time);
    }

    /** Shows the pause button while this playlist plays, the play button otherwise. */
    final void setPlaying(boolean playing) {
        // The pause button shows only when playback is on and it is this playlist playing;
        // otherwise the play button shows, even while the service plays something else.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /** Stops blinking the current time (the player is no longer paused). */
    final void refreshPlayState() {
        // Visibility is forced back on because the blinker may have stopped in its invisible
        // phase.
        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /** Blinks the current time while paused. */
    final void showPaused() {
        timeBlinker.start();
    }

    final void onPlaybackStopped() {
        // Looks the seek bar up again because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setPositionText("0:00");
    }

    /** Brings the seek bar, the times and the play/pause buttons in line with the service. */
    final void setupSeekBar() {
        // Runs on connect and after each playTrack. The bar is enabled only for this playlist, so
        // playback of another playlist leaves it disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int duration = audioService.getDuration();
                    // The duration becomes the seek range, so progress values are positions as
                    // getPosition returns them; a duration of -1 shows as 0:00 in the total time.
                    seekBar.setMax(duration);
                    // The title is taken from the service only when the title view has been
                    // cleared, as playTrack and onStop do.
                    if (trackTitleView == null) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }
                    // Removing pending runs first keeps a single update chain, and running it now
                    // shows the position at once.
                    seekBar.removeCallbacks(progressUpdater);
                    progressUpdater.run();
                    ((TextView) findViewById(R.id.time_total)).setText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                setPlaying(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Shows the shuffle and repeat modes in their indicators. */
    @SuppressWarnings("deprecation")
    final void updatePlaylistInfo() {
        // Each indicator is updated only if it is in the layout; any repeat mode other than
        // ALL_TRACKS and ONE_TRACK shows the off icon.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setImageDrawable(getResources().getDrawable(getPlaylistMode() == PlaylistMode.SHUFFLE
                    ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            RepeatMode mode = getRepeatMode();
            repeat.setImageDrawable(getResources().getDrawable(mode == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all
                    : mode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one : R.drawable.ic_indicator_repeat_off));
        }
    }

    /** Brings the cache states of the playlist's tracks in line with the player. */
    final void refreshListCache() {
        // The task is given this activity and started with no arguments.
        CacheRefreshTask task = new CacheRefreshTask();
        task.activity = this;
        task.execute();
    }

    /** Hands the loaded playlist to the service, keeping the track it plays. */
    final void showPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds a different
        // playlist, it keeps it and the new one is not handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                AudioItem current = audioService.getCurrentItem();
                // Example: the service plays an item that sits at index 6 in the new playlist, so
                // the new playlist's current index becomes 6; an item that is not found gives -1
                // and leaves the index as it was.
                int index = (current != null) ? newPlaylist.indexOf(current) : -1;
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // The new playlist also takes over the service's playback state before it replaces
                // the old one.
                newPlaylist.setPlayerState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    final void setupListView(ListView listView) {
        // The adapter is created once; later calls only point it at the current playlist.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio105517));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
    }

    final RepeatMode getRepeatMode() {
        // An unset preference means OFF; a stored name that matches no constant makes valueOf
        // throw.
        return RepeatMode.valueOf(getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final PlaylistMode getPlaylistMode() {
        // Works like getRepeatMode, defaulting to SEQUENTIAL.
        return PlaylistMode.valueOf(getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    private void setShuffleMode(PlaylistMode mode, int feedbackId) {
        // The local playlist is shuffled first. The service's playlist is shuffled too only when
        // there is no local playlist or hasSameOrder says the two orders differ.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if ((mode == PlaylistMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The mode is written with commit, which is synchronous, and then the indicators update; a
        // feedbackId of 0, as the options menu passes, shows no toast.
        getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updatePlaylistInfo();
        showToast(feedbackId);
    }

    private void setRepeatMode(RepeatMode mode, int feedbackId) {
        // The service, the local playlist and the preferences each get the mode, so a later reload
        // or rebuild picks it up from the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        updatePlaylistInfo();
        showToast(feedbackId);
    }

    private void showToast(int messageId) {
        // 0 means no message.
        if (messageId != 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(messageId);
            toast.show();
        }
    }

    private void playTrack(int position) {
        // Order matters: the index is set and the playlist handed over before the play intent,
        // which carries the index too; auto-play is switched off before the start.
        if ((playlist != null) && (audioService != null)) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            svc.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", position);
            startService(svc);
            trackTitleView = null;  // Forces it to be rebound.
            setupSeekBar();
        }
    }

    private void loadPlaylist(long maxAge) {
        // maxAge goes out as MAX_AGE_MILLISECS; onCreate passes 86400000, which is one day in
        // milliseconds.
        Intent svc = new Intent("com.norsafen.tadarusalquran.Audio105517.PlaylistManager.action.LOAD", null, this, Audio105517_PlaylistManager.class);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        svc.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /** Expands the playlist's entries anew (an M3U entry becomes its tracks) and saves it. */
    final void onPlaylistNotLoaded() {
        // The template carries folder, source, modes and owner. It is set as the manager's current
        // playlist before the EXPAND intent, which names the four track resource arrays and asks
        // for a save afterwards.
        Playlist template = new PlaylistBuilder(this).setFolder(FOLDER).setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName()).build();
        Audio105517_PlaylistManager.setPlaylist(template);
        Intent svc = new Intent("com.norsafen.tadarusalquran.Audio105517.PlaylistManager.action.EXPAND", null, this, Audio105517_PlaylistManager.class);
        svc.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio105517_track_files);
        svc.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio105517_track_titles);
        svc.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio105517_track_descriptions);
        svc.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio105517_track_types);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        svc.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(svc);
        // Shows the spinner now if the menu exists; otherwise refreshPending makes
        // onCreateOptionsMenu show it.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            refreshPending = true;
        }
    }

    final void finishExpanding() {
        // Removes the spinner and clears refreshPending; it runs for expansion results and from
        // onStop.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    final void savePlaylist() {
        // The playlist reaches the manager through its static setter, and the SAVE intent carries
        // only the file name.
        Audio105517_PlaylistManager.setPlaylist(playlist);
        Intent svc = new Intent("com.norsafen.tadarusalquran.Audio105517.PlaylistManager.action.SAVE", null, this, Audio105517_PlaylistManager.class);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(svc);
    }

    private String getSoundTypeName(int type) {
        // Any type other than alarm or notification is named as a ringtone.
        return getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setItemAsSound(int position, int type) {
        // The checks run in order and the first failure shows a long toast: storage not mounted,
        // no playlist, position out of range, live stream, then a ringtone on a device without
        // telephony. For example, a valid position that holds a live stream, with storage mounted,
        // gets the live-stream message.
        AudioItem item = (playlist != null) && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.getTrackType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // Let the service do the heavy lifting.
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            // The service gets the item, the playlist folder and the RingtoneManager type.
            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", item);
            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setIntent);
        }
    }

    /** "Listening to" the track (its URL too when remote), else the screen's title. */
    private Intent createShareIntent(AudioItem track) {
        // With no track, the share text uses the themed title; a remote track adds its URL after a
        // space.
        String nowPlaying = ActionBarThemer.getTitle(this, themeIndex);
        if (track != null) {
            nowPlaying = track.getTitle() + (track.isRemote() ? " " + track.getUrl() : "");
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nowPlaying));
        return shareIntent;
    }

    private void register(BroadcastReceiver receiver, String prefix, String... actions) {
        // Every action gets the same prefix, e.g. "com.norsafen.tadarusalquran.broadcast." +
        // "ERROR", and the DEFAULT category is added to the filter as well.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The stub is inflated once; NO_ID keeps the inflated controls under their own layout ids,
        // and the title is tinted right after.
        ViewStub musicPlayerStub = (ViewStub) findViewById(R.id.music_controls);
        musicPlayerStub.setLayoutResource(R.layout.music_controls);
        musicPlayerStub.setInflatedId(View.NO_ID);
        ((TextView) musicPlayerStub.inflate().findViewById(R.id.track_title)).setTextColor(Color.parseColor("#bebebe"));
        currentTimeView = (TextView) findViewById(R.id.time_current);
        // All six controls share this activity as click listener and are told apart in onClick.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
            findViewById(id).setOnClickListener(this);
        }
        themeIndex = ActionBarThemer.getThemeIndex(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarThemer.setupActionBar(actionBar, false, new HomeAsUpHelper().shouldUseHomeAsUp(this, "list"));
        ActionBarThemer.applyTheme(this, actionBar, themeIndex);
        registerForContextMenu(getListView());
        ImageLoader.loadBackground((ImageView) findViewById(R.id.background_image), getResources(), R.drawable.audio105517_background_image);
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

        // There are three startup paths. If the manager is busy, only its expanding state is
        // remembered and the result arrives by broadcast. If the playlist is expandable, the saved
        // one is loaded. Otherwise it is built at once from the resource arrays and the list is
        // set up. In the first two paths the playlist stays null here.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio105517_track_types, R.array.Audio105517_track_files);
        if (Audio105517_PlaylistManager.isLoadingOrExpanding(this)) {
            refreshPending = Audio105517_PlaylistManager.isExpanding(this);
        } else if (playlistExpandable) {
            loadPlaylist(86400000L);  // Try the saved playlist first.
        } else {  // Build it from the track resource arrays.
            playlist = new PlaylistBuilder(this)
                    .setFolder(FOLDER)
                    .setTracks(this,
                            R.array.Audio105517_track_files,
                            R.array.Audio105517_track_titles,
                            R.array.Audio105517_track_descriptions,
                            R.array.Audio105517_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName()).build();
            setupListView(getListView());
        }
        // The hardware volume keys then control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityBinder.bindActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarThemer.refreshTheme(getSupportActionBar(), themeIndex);

        // Bind to the audio and cache services, creating them if needed.
        bindService(new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this, AudioService.class),
                audioConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered on every start and unregistered in onStop, so each
        // start/stop pair leaves none behind.
        audioServiceReceiver = new Audio105517AudioServiceReceiver(this);
        register(audioServiceReceiver, "com.norsafen.tadarusalquran.broadcast.",
                "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        cacheServiceReceiver = new Audio105517AudioCacheServiceReceiver();
        cacheServiceReceiver.activity = this;
        register(cacheServiceReceiver, "com.norsafen.tadarusalquran.AudioCache.broadcast.", "SAVED", "LOADED",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "STATUS_CHANGE", "ERROR");
        ringtoneReceiver = new Audio105517SetRingtoneReceiver(this);
        register(ringtoneReceiver, "com.norsafen.tadarusalquran.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        playlistReceiver = new Audio105517PlaylistManagerReceiver(this);
        register(playlistReceiver, "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
        updatePlaylistInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only an expandable playlist that exists, and only while the manager is not already
        // saving or expanding.
        if (playlistExpandable && (playlist != null) && !Audio105517_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unbinding leaves audioService set; serviceConnected is cleared by hand because a normal
        // unbind does not call onServiceDisconnected.
        unbindService(audioConnection);
        serviceConnected = false;
        unbindService(cacheConnection);
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(cacheServiceReceiver);
        unregisterReceiver(ringtoneReceiver);
        unregisterReceiver(playlistReceiver);
        timeBlinker.stop();
        // View references are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Also drops refreshPending, so an expansion that is still running when the screen stops
        // shows no spinner on return.
        finishExpanding();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LifecycleHelper.onRestart();
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // A running info task is cancelled and dropped.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        playTrack(position);
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // A current index of -1 becomes 0, so play with no selection starts the first track.
            playTrack((playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if ((id == R.id.prev) || (id == R.id.next)) {
            // While this playlist plays, the service moves to the other track. Otherwise only the
            // playlist's current index moves and the list redraws.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, AudioService.class));
            } else if (playlist != null) {
                // Change the UI only.
                if (id == R.id.prev) {
                    playlist.moveToPrevious();
                } else {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, R.string.audio_shuffle_is_on);
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, and the default branch returns
            // ALL_TRACKS to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                default:
                    setRepeatMode(RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The group id encodes the action and the item id carries the list position, which
        // onContextItemSelected reads back.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).getTitle());
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The ringtone entry appears only on devices with telephony.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();
        // track is null for an out-of-range position or with no playlist; share then shows an
        // error toast and track info does nothing.
        AudioItem track = (playlist != null) && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        switch (item.getGroupId()) {
            case 1:  // Set as ringtone.
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                return true;
            case 2:  // Set as notification sound.
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            case 3:  // Set as alarm sound.
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                return true;
            case 4:  // Share.
                if (track != null) {
                    startActivity(createShareIntent(track));
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return true;
            case 6:  // Track info.
                if (track != null) {
                    trackInfoItem = track;
                    // Dialog 3 is the progress dialog; opening it makes onPrepareDialog start
                    // loading info for trackInfoItem.
                    showDialog(3);
                }
                return true;
            case 11:  // Download and play.
                // Downloads only a cacheable track while the cache service is bound.
                if ((track != null) && track.isCacheable() && (cacheService != null)) {
                    cacheService.download(track.getUrl(), false, true);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:  // About.
                return AboutDialogFactory.createAboutDialog(this);
            case 2:  // Track info.
                // The info view is kept in a field so that onPrepareDialog can fill it each time
                // the dialog shows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new PlaybackCancelListener(this))
                        .create();
            case 3:  // Getting track info.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DownloadCancelListener(this));
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, the line view and the text together.
        int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set, and an empty title shows the
        // track_has_no_title string.
        if ((id == 2) && showingTrackInfo && (trackInfoView != null)) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoUrl);
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new ScrollRunnable(this, scrollView));
        } else if (id == 3) {  // Getting track info.
            // Picks how to load the info. With no item, an error runnable is posted. A live stream
            // fetches metadata, an asset runs AssetInfoTask on a descriptor, and anything else
            // runs FileInfoTask on the URL. Each task is stored in trackInfoLoader so onDestroy
            // can cancel it.
            AudioItem item = trackInfoItem;
            if (item == null) {
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.getTrackType().isLiveStream()) {
                if ((item.getUrl() != null) && !item.getUrl().equals(lastHtml)) {
                    MetadataFetchTask task = new MetadataFetchTask(new AudioErrorListener(this, item));
                    trackInfoLoader = task;
                    task.execute(item.getUrl());
                } else {  // Its server gave no status page before.
                    postTrackInfo(this, item, StreamMetadata.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new PlaybackInfoListener(this, item));
                trackInfoLoader = task;
                try {
                    // Opens the asset at the playlist folder plus "/" plus the item URL; on
                    // failure the loading state is cleared and a ShowTrackRunnable for the item is
                    // posted instead.
                    AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUrl());
                    task.execute(afd);
                } catch (IOException e) {
                    clearLoadingInfo(this);
                    resetTrackInfo(this);
                    handler.post(new ShowTrackRunnable(this, item));
                }
            } else {
                FileInfoTask task = new FileInfoTask(new PlaybackInfoListener(this, item));
                trackInfoLoader = task;
                task.execute(item.getUrl());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The share action starts with the current item only while this playlist plays, and its
        // history file is share_history.xml.
        ShareActionProvider shareActionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        shareActionProvider.setShareIntent(createShareIntent(isPlayingCurrentPlaylist() ? audioService.getCurrentItem() : null));
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only for expandable playlists, and a pending expansion shows its
        // spinner as soon as the menu is built.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is prepared.
        SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        shuffleMenu.findItem(getPlaylistMode() == PlaylistMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        RepeatMode mode = getRepeatMode();
        SubMenu repeatMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
        repeatMenu.findItem(mode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                : mode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
            // Menu changes pass 0, so unlike taps on the indicators they show no toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, 0);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, 0);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(RepeatMode.OFF, 0);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(RepeatMode.ONE_TRACK, 0);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(RepeatMode.ALL_TRACKS, 0);
                return true;
            case R.id.goto_current_track:
                // Jumps to the current index only when the service plays this playlist and has a
                // track; otherwise a toast explains there is none.
                if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack()) {
                    getListView().setSelection(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // Refresh expands the playlist anew from the resource arrays, even when a saved
                // one exists.
                onPlaylistNotLoaded();
                return true;
            default:
                // Unhandled items go to ActionBarThemer first and reach the superclass only if it
                // declines them.
                return ActionBarThemer.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }
}
