/*
 * Shows one fixed set of audio tracks as a list under a player control bar. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio119999_PlaylistManager through intents whose results return as broadcasts. onStart binds
 * the audio and cache services and registers four receivers; onStop undoes both, so the two must
 * stay paired. Shuffle and repeat modes are kept in shared preferences and pushed to this screen's
 * playlist and the service's. Playback is driven by starting AudioService with actions the service
 * supplies, and track info is fetched from a progress dialog and kept across recreation.
 */
package com.norsafen.tadarusalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Audio119999
        extends SherlockListActivity
        implements View.OnClickListener {

    /**
     * Prefix of the manager's names: managerIntent adds "action." and a verb, and onStart
     * registers the playlist receiver for "broadcast." plus each result.
     */
    private static final String MANAGER = "com.norsafen.tadarusalquran.Audio119999.PlaylistManager.";
    /**
     * Prefix of every extra key sent to the manager, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.norsafen.tadarusalquran.PlaylistManager.extra.";
    /**
     * Sent with every manager intent, so load, expand and save all refer to the same file.
     */
    private static final String PLAYLIST_FILE = "Audio119999_playlist.json";
    /**
     * Folder given to each playlist built here; asset tracks are opened under it and the ringtone
     * service receives it.
     */
    private static final String FOLDER = "Audio119999/playlist_552920_450419_119999";
    /**
     * Preferences file holding the REPEAT_MODE and PLAYLIST_MODE names.
     */
    private static final String SETTINGS = "com.norsafen.tadarusalquran.AudioActivity";

    /**
     * This screen's playlist; null while an expandable playlist has not arrived yet. It may be the
     * very playlist the service plays, which isPlaylistActive tests.
     */
    Playlist playlist;
    /**
     * Guarded by a null check or by isPlaylistActive wherever this class uses it; onDestroy sets
     * it to null.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Both bound flags are cleared in onStop right after the matching unbindService.
     */
    boolean audioServiceBound;
    boolean cacheServiceBound;
    boolean autoStart;

    /**
     * The same connection objects are passed to bindService in onStart and to unbindService in
     * onStop.
     */
    private final ServiceConnection audioConnection = new PlayerServiceConnection2(this);
    private final ServiceConnection cacheConnection = new CacheServiceConnection3(this);
    /**
     * The four receivers are created and registered in each onStart and unregistered in onStop.
     */
    private Audio119999AudioServiceReceiver audioServiceReceiver;
    private Audio119999AudioCacheServiceReceiver cacheServiceReceiver;
    private Audio119999PlaylistManagerReceiver playlistReceiver;
    private Audio119999SetRingtoneReceiver ringtoneReceiver;

    /**
     * Last text given to setNowPlayingText, kept alongside the view's own text.
     */
    String nowPlayingText;
    SeekBar seekBar;
    TextView blinkView;  // The current time: it blinks while paused.
    boolean blinkOn;
    /**
     * Runs the blink of blinkView: showPaused starts it, updateControls and onStop stop it.
     */
    private final ControlsVisibility blinker = new ControlsVisibility(new DisplayBlinkRunnable(this));
    /**
     * updateSeekBar removes any copy queued on the seek bar before running it, and onStop removes
     * it so none stays queued after the screen stops.
     */
    final Runnable progressUpdater = new ProgressUpdateRunnable2(this);

    /**
     * -1 until onCreate reads the theme index; also picks the share text's fallback title.
     */
    private int themeIndex = -1;
    /**
     * One toast reused for every message, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast;
    /**
     * Chooses between building the playlist from arrays and going through the manager; also
     * decides whether the refresh item is kept and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * True from onPlaylistNotLoaded until onExpandFinished, or set in onCreate when the manager is
     * already expanding; onCreateOptionsMenu reads it to show progress on a menu created
     * mid-expansion.
     */
    private boolean refreshPending;
    /**
     * Null until the options menu is created, and stays null when the playlist is not expandable
     * because that item is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Saved across recreation; onPrepareDialog fills the track-info dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched: set before showDialog(3), cleared by showTrackInfo, and
     * saved as a parcelable so a recreated screen keeps it.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so onDestroy can cancel it; showTrackInfo clears it once results
     * are in.
     */
    TrackInfoLoader infoTask;
    /**
     * The six info fields fill the dialog's sections; a null or empty value hides its section.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * onPrepareDialog compares a live stream's URL with this and, on a match, shows empty metadata
     * without fetching; volatile makes a write from another thread visible here.
     */
    volatile String errorUrl;  // A stream whose server gave no status page.
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and restored after
     * recreation.
     */
    int scrollPosition;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();

    /** The cached file of the track is still there. */
    boolean isCached(String url) {
        // False whenever the cache service is unbound or the URL is null or empty, even if a file
        // exists; otherwise the cache service maps the URL to a path and that file is tested.
        return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
    }

    /** Fills the track-info fields of a live stream, with its stream status when its server gave one. */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Starts from the item's title and an empty comment, which stand when metadata is null or
        // the empty instance.
        infoTitle = item.getTitle();
        infoComment = "";
        // Compared by reference, so only the exact object empty() returns is treated as no
        // metadata.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Title and song are split by two line separators: "Radio" and "Song" give
                // "Radio", a blank line, then "Song".
                infoTitle += nl + nl + metadata.getSongTitle();
            }
            // Five lines: online when the stream status is nonzero and offline otherwise, then
            // current and unique listeners, peak, maximum and bitrate.
            infoComment = getString(metadata.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + nl
                    + getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + nl
                    + getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        // Cleared so values from a previously shown file track do not carry over to a stream.
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoDescription = item.getDescription();
    }

    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Clearing both marks the fetch as finished before the dialog work is posted.
        infoTask = null;
        pendingItem = null;
        handler.post(new PlayerTrackLoadRunnable(this, item, metadata));
    }

    /** This screen's playlist is the one the service plays. */
    boolean isPlaylistActive() {
        // True only when the service exists and holds the same playlist as this screen;
        // setPlaying, updateSeekBar, prev/next and the menu all depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void setNowPlayingText(String text) {
        nowPlayingText = text;
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    void setPositionText(String time) {
        blinkView.setText(time);
    }

    /** Shows the pause button while this playlist plays, the play button otherwise. */
    void setPlaying(boolean playing) {
        // A playing service with another screen's playlist gives playing true but isPlaylistActive
        // false, so the play button is shown.
        boolean showPause = playing && isPlaylistActive();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /** Stops blinking the current time and shows it (playing, preparing or stopped: no longer paused). */
    void updateControls() {
        blinker.stop();
        // Forced visible after stopping so the time is not left in whatever state the blink set.
        blinkView.setVisibility(View.VISIBLE);
    }

    /** Blinks the current time while paused. */
    void showPaused() {
        blinker.start();
    }

    void resetPosition() {
        seekBar.setProgress(0);
        setPositionText("0:00");
    }

    /** Brings the seek bar, the times and the play/pause buttons in line with the service. */
    void updateSeekBar() {
        // When inactive, the bar is disabled but its progress is left as it was.
        if (isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                ((TextView) findViewById(R.id.time_total)).setText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                // Removing queued copies first, then running once, brings the position up to date
                // at once.
                seekBar.removeCallbacks(progressUpdater);
                progressUpdater.run();
            } else {
                seekBar.setProgress(0);
            }
            // Buttons follow the service's playing flag, filtered again through isPlaylistActive
            // in setPlaying.
            setPlaying(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    /** Shows the shuffle and repeat modes in their indicators. */
    @SuppressWarnings("deprecation")
    void refreshPlaylistView() {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageDrawable(getResources().getDrawable(
                getPlaylistMode() == PlaylistMode.SHUFFLE ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
        // ALL_TRACKS and ONE_TRACK get their own icons; any other mode shows repeat off.
        RepeatMode mode = getRepeatMode();
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageDrawable(getResources().getDrawable(
                mode == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all
                        : mode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one : R.drawable.ic_indicator_repeat_off));
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    void updateCacheStatus() {
        // A new task each call; its owner must be set before execute.
        AudioPlayerCacheTask task = new AudioPlayerCacheTask();
        task.owner = this;
        task.execute();
    }

    /** Hands the loaded playlist to the service when it holds the same one, keeping the track it plays. */
    void setupPlaylistToLoad(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playing a different list keeps it; this playlist is not handed over.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Carries the service's position and state into the new object: a service on the
                // item now found at index 4 makes 4 the new current index, while an index
                // isValidIndex rejects keeps the new playlist's own.
                int index = newPlaylist.indexOf(audioService.getCurrentItem());
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.setPlayerState(audioService.getPlaybackState());
            }
            // A service holding no playlist receives the new one as it came.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    void setupPlaylistAdapter(ListView listView) {
        // The adapter is created once with this screen's row layout; later calls only give it the
        // new playlist.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio119999));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
    }

    RepeatMode getRepeatMode() {
        // Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
        // RepeatMode constant.
        return RepeatMode.valueOf(getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    PlaylistMode getPlaylistMode() {
        // Defaults to SEQUENTIAL when nothing is stored.
        return PlaylistMode.valueOf(getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    private void setPlaylistMode(PlaylistMode mode, int feedbackId) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            // Switching to shuffle reshuffles this screen's list at once.
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // The service's list is shuffled only when its order differs from this screen's, so a
            // service list already in this screen's order is left as it is.
            if ((mode == PlaylistMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Stored so getPlaylistMode, and refreshPlaylistView just below, read the new mode.
        getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        refreshPlaylistView();
        // feedbackId 0, used from the options menu, shows no toast.
        showToast(feedbackId);
    }

    private void setRepeatMode(RepeatMode mode, int feedbackId) {
        if (audioService != null) {
            // Service, screen playlist and preferences are all updated, so the next playlist built
            // or loaded here takes the same mode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        refreshPlaylistView();
        showToast(feedbackId);
    }

    private void showToast(int messageId) {
        if (messageId != 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(messageId);
            toast.show();
        }
    }

    void playTrack(int position) {
        // Does nothing when the playlist or the service reference is missing.
        if ((playlist != null) && (audioService != null)) {
            // The index is set and the playlist handed to the service before the play intent, so
            // the service holds this list at that position when the intent arrives.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);
            // The play action comes from the service; the row index also travels as the
            // TRACK_INDEX extra.
            Intent svc = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            svc.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", position);
            startService(svc);
            // Re-syncs the bar now that this playlist is the service's.
            updateSeekBar();
        }
    }

    private Intent managerIntent(String action) {
        // managerIntent("LOAD") has action MANAGER + "action.LOAD", targets the manager class and
        // carries PLAYLIST_FILE as FILENAME.
        return new Intent(MANAGER + "action." + action, null, this, Audio119999_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
    }

    private void loadPlaylist(long maxAge) {
        // maxAge goes to the manager in milliseconds; onCreate passes 86400000, which is 24 hours.
        startService(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** No saved playlist: expands the playlist's entries anew and saves it. */
    void onPlaylistNotLoaded() {
        // An empty playlist with this screen's folder, modes and owner becomes the manager's
        // current playlist before the EXPAND request, which carries the four track arrays by
        // resource id and asks for a save afterwards.
        Playlist template = new PlaylistBuilder(this).setFolder(FOLDER).setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName()).build();
        Audio119999_PlaylistManager.setCurrentPlaylist(template);
        startService(managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio119999_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio119999_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio119999_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio119999_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Marks expansion as running and swaps the refresh item for a progress view when the menu
        // exists; onExpandFinished undoes both.
        refreshPending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    void onExpandFinished() {
        refreshPending = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    }

    void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist goes through the manager's
        // static current playlist and must be set first.
        Audio119999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent("SAVE"));
    }

    private String getSoundTypeName(int type) {
        // TYPE_ALARM and TYPE_NOTIFICATION have their own names; any other type reads as ringtone.
        return getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony, so the ringtone entry is still
        // offered.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setItemAsSound(AudioItem item, int type) {
        // Checks run in order: external storage mounted, an item present, not a live stream; the
        // first failure shows its toast and nothing is started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.getTrackType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            // The outcome returns as RINGTONE_SET or ERROR broadcasts to ringtoneReceiver;
            // playlist is non-null here because onContextItemSelected returns early without one.
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", item);
            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setIntent);
        }
    }

    /** "Listening to" the track (its title, and its URL when remote), else to this screen. */
    private Intent createShareIntent(AudioItem track) {
        // Without a track the screen's themed title is shared; a remote track gives its title, a
        // space, then its URL.
        String nowPlaying = ActionBarThemer.getTitle(this, themeIndex);
        if (track != null) {
            nowPlaying = track.getTitle();
            if (track.isRemote()) {
                nowPlaying += " " + track.getUrl();
            }
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nowPlaying));
        return shareIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controls stub is inflated before the lookups below, which find nothing until it is.
        setContentView(R.layout.audio_list);
        ViewStub musicPlayerStub = (ViewStub) findViewById(R.id.music_controls);
        musicPlayerStub.setLayoutResource(R.layout.music_controls);
        musicPlayerStub.inflate();
        ((TextView) findViewById(R.id.track_title)).setTextColor(Color.parseColor("#bebebe"));
        // One listener, this activity's onClick, serves all six controls and tells them apart by
        // view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
        blinkView = (TextView) findViewById(R.id.time_current);

        themeIndex = ActionBarThemer.getThemeIndex(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarThemer.setupActionBar(actionBar, false, new HomeAsUpHelper().shouldUseHomeAsUp(this, "list"));
        ActionBarThemer.applyTheme(this, actionBar, themeIndex);
        // Long-pressing a row opens onCreateContextMenu.
        registerForContextMenu(getListView());
        ImageLoader.loadBackground((ImageView) findViewById(R.id.background_image), getResources(), R.drawable.audio119999_background_image);
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

        // Keys match those written in onSaveInstanceState; a change to one must be made in both.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            errorUrl = savedInstanceState.getString("LastBad7Html");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollPosition = savedInstanceState.getInt("TrackInfoScrollY");
        }
        // Decided once per creation; the answer is kept for the options menu and for onStop.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio119999_track_types, R.array.Audio119999_track_files);
        if (!playlistExpandable) {  // Built from the track arrays.
            playlist = new PlaylistBuilder(this).setFolder(FOLDER)
                    .setTracks(this, R.array.Audio119999_track_files, R.array.Audio119999_track_titles,
                            R.array.Audio119999_track_descriptions, R.array.Audio119999_track_types)
                    .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName()).build();
            setupPlaylistAdapter(getListView());
        } else if (!Audio119999_PlaylistManager.isLoadingOrExpanding(this)) {
            // A restored track-info dialog keeps the playlist it was opened on, however old.
            loadPlaylist(showingTrackInfo || (pendingItem != null) ? 0L : 86400000L);
        } else {
            // The manager is already busy, so no new request is sent; refreshPending is set only
            // if that work is an expansion.
            refreshPending = Audio119999_PlaylistManager.isExpanding(this);
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityBinder.bindActivity(this);
    }

    private void register(BroadcastReceiver receiver, String prefix, String... actions) {
        // Prefix "p." with actions "A" and "B" gives a filter for "p.A" and "p.B" in the default
        // category.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarThemer.refreshTheme(getSupportActionBar(), themeIndex);
        // BIND_AUTO_CREATE creates each service if it is not running; both bindings are undone in
        // onStop.
        bindService(new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this, AudioService.class),
                audioConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        audioServiceReceiver = new Audio119999AudioServiceReceiver(this);
        register(audioServiceReceiver, "com.norsafen.tadarusalquran.broadcast.",
                "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        cacheServiceReceiver = new Audio119999AudioCacheServiceReceiver();
        // This receiver has no constructor taking the activity, so the field is set before it is
        // registered.
        cacheServiceReceiver.activity = this;
        register(cacheServiceReceiver, "com.norsafen.tadarusalquran.AudioCache.broadcast.", "SAVED", "LOADED",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "STATUS_CHANGE", "ERROR");
        ringtoneReceiver = new Audio119999SetRingtoneReceiver(this);
        register(ringtoneReceiver, "com.norsafen.tadarusalquran.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        playlistReceiver = new Audio119999PlaylistManagerReceiver(this);
        register(playlistReceiver, MANAGER + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
        // Indicators are re-read from preferences on each start.
        refreshPlaylistView();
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
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && (playlist != null) && !Audio119999_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Everything bound or registered in onStart is released here; each receiver must have been
        // registered, since unregisterReceiver throws for one that is not.
        unbindService(audioConnection);
        audioServiceBound = false;
        unbindService(cacheConnection);
        cacheServiceBound = false;
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(cacheServiceReceiver);
        unregisterReceiver(ringtoneReceiver);
        unregisterReceiver(playlistReceiver);
        // Stops the blink and the progress updates so no callbacks run against a stopped screen.
        blinker.stop();
        seekBar.removeCallbacks(progressUpdater);
        // Clears refreshPending and the progress view so a later menu starts without progress.
        onExpandFinished();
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
        // Cancels any info fetch still running when the screen is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the dialog's scroll only while it is shown; otherwise the last stored value is
        // saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            scrollPosition = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", errorUrl);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putInt("TrackInfoScrollY", scrollPosition);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Tapping a row plays it from this playlist.
        playTrack(position);
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Plays the current track, or row 0 when there is no playlist or the current index is
            // negative, e.g. -1 becomes 0.
            playTrack((playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if ((id == R.id.prev) || (id == R.id.next)) {
            // With the service on this playlist it moves tracks itself; otherwise only the list's
            // current track moves and the rows are redrawn, with no playback started.
            if (isPlaylistActive()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, AudioService.class));
            } else if (playlist != null) {  // Moves the list's current track only.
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
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, R.string.audio_shuffle_is_on);
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
        // Each entry's group id names the action and its item id the row position, which
        // onContextItemSelected reads back; entries are added only for a valid row.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).getTitle());
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The ringtone entry appears only when hasTelephony reports telephony.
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
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return true;
        }
        // The item id is the row position; an invalid one gives a null track, which each case
        // handles.
        AudioItem track = playlist.isValidIndex(item.getItemId()) ? playlist.getItem(item.getItemId()) : null;
        switch (item.getGroupId()) {
            case 1:  // Set as ringtone.
                setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
                return true;
            case 2:  // Set as notification sound.
                setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            case 3:  // Set as alarm sound.
                setItemAsSound(track, RingtoneManager.TYPE_ALARM);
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
                    // The track is stored for onPrepareDialog, which starts the fetch when dialog
                    // 3 is shown.
                    pendingItem = track;
                    showDialog(3);
                }
                return true;
            case 11:  // Download and play.
                // Needs a cacheable track and a bound cache service; otherwise the selection does
                // nothing.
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
        // Ids 0, 2 and 3 are about, track info and fetch progress; these managed dialogs are built
        // once and refilled by onPrepareDialog each time they are shown.
        switch (id) {
            case 0:  // About.
                return AboutDialogFactory.createAboutDialog(this);
            case 2:  // Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
                        .setOnCancelListener(new DismissOnCancelListener(this))
                        .create();
            case 3:  // Getting track info.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new CancelTaskOnCancelListener(this));
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, line and text views together.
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
        // Dialog 2 is filled only while showingTrackInfo is set; a missing title shows the
        // no-title string.
        if ((id == 2) && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    (infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted to the scroll view so it runs once the view is attached.
            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
        } else if (id == 3) {
            // Dialog 3 picks how to fetch info for pendingItem: none gives an error, live streams
            // read stream metadata, assets open their file descriptor, and other tracks are read
            // by URL; each task is stored in infoTask before it runs.
            AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new TrackInfoErrorRunnable2(this));
            } else if (item.getTrackType().isLiveStream()) {
                // A stream whose URL matches errorUrl is shown with empty metadata instead of
                // being fetched again.
                if (item.getUrl().equals(errorUrl)) {
                    showTrackInfo(item, StreamMetadata.empty());
                } else {
                    MetadataFetchTask task = new MetadataFetchTask(new PlaybackCallbackAdapter(this, item));
                    infoTask = task;
                    task.execute(item.getUrl());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoListener(this, item));
                infoTask = task;
                try {
                    // Asset paths are the playlist's folder plus the item URL; an IOException
                    // falls back through a posted runnable.
                    AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUrl());
                    task.execute(afd);
                } catch (IOException e) {
                    handler.post(new TrackInfoFallbackRunnable(this, item));
                }
            } else {
                FileInfoTask task = new FileInfoTask(new TrackInfoListener(this, item));
                infoTask = task;
                task.execute(item.getUrl());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        ShareActionProvider shareActionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        // The share intent names the track the service plays only when it plays this playlist;
        // otherwise the screen title is shared.
        shareActionProvider.setShareIntent(createShareIntent(isPlaylistActive() ? audioService.getCurrentItem() : null));
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        // Keeps the refresh item only for expandable playlists and restores its progress view when
        // an expansion is running.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        // Checks the submenu entries against the stored modes each time the menu opens.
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
            case R.id.shuffle_mode_on:
                // Menu changes pass 0, so no toast is shown; the submenu check shows the mode.
                setPlaylistMode(PlaylistMode.SHUFFLE, 0);
                return true;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, 0);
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
                // Scrolls to the current row only when this playlist is the service's and a track
                // is loaded; otherwise a toast says there is none.
                if (isPlaylistActive() && audioService.hasCurrentTrack()) {
                    getListView().setSelection(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // Refresh rebuilds the playlist through expansion, as if no saved playlist
                // existed.
                onPlaylistNotLoaded();
                return true;
            default:
                // Theme items are tried first, then the default handling.
                return ActionBarThemer.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }
}
