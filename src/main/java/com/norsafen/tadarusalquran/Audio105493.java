/*
 * Drives a list screen that plays a fixed set of audio tracks through a bound AudioService, with
 * an AudioCacheService for caching and downloads. Its playlist is either built straight from
 * resource arrays or loaded, expanded and saved through Audio105493_PlaylistManager. onStart binds
 * both services and registers three broadcast receivers, and onStop saves, unbinds and
 * unregisters, so audioService is non-null only from a connection callback until onStop or a
 * disconnect. Many actions first check isPlaylistActive, which holds only while the service plays
 * the same playlist this screen shows; otherwise the buttons only move the list's own current
 * track. Shuffle and repeat modes live in shared preferences and are copied onto the screen's and
 * the service's playlist, and track info is fetched by a task behind progress dialog 3 before
 * being shown in dialog 2.
 */
package com.norsafen.tadarusalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.io.IOException;

public class Audio105493
        extends SherlockListActivity
        implements View.OnClickListener {

    /**
     * File name sent with every LOAD, EXPAND and SAVE request, so all three work on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio105493_playlist.json";
    /**
     * Prefix for the manager's request actions (".action.LOAD" and the like) and for the broadcast
     * actions registered in onStart.
     */
    private static final String MANAGER = "com.norsafen.tadarusalquran.Audio105493.PlaylistManager";
    /**
     * Prefix of every extra key put on a manager request, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.norsafen.tadarusalquran.PlaylistManager.extra.";
    /**
     * Shared-preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is read afresh on each
     * getRepeatMode or getPlaylistMode call.
     */
    private static final String SETTINGS = "com.norsafen.tadarusalquran.AudioActivity";

    /**
     * Playlist shown in the list. It is null until built or loaded, and after connecting it can be
     * the very object the service plays.
     */
    Playlist playlist;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop; each use either checks it
     * for null or goes through isPlaylistActive.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Pairs binding with unbinding: onStart binds only when this is false, and onStop unbinds only
     * when it is true.
     */
    private boolean bindRequested;

    private Audio105493PlaylistManagerReceiver playlistReceiver;
    private Audio105493AudioServiceReceiver audioServiceReceiver;
    private Audio105493SetRingtoneReceiver ringtoneReceiver;

    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    TextView currentTimeView;
    String nowPlayingText;
    /**
     * Which phase the paused-time blink is in; each blinker tick applies it and then flips it.
     */
    private boolean timeShown;

    /**
     * Stays -1 until onCreate reads the theme index.
     */
    int themeIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean refreshPending;
    /**
     * Decided once in onCreate. It chooses between loading a saved playlist and building one from
     * resources, and whether the refresh menu item stays.
     */
    private boolean playlistExpandable;

    private View trackInfoView;
    /**
     * Track whose info the progress dialog will fetch when prepared; it is cleared when the info
     * is shown or the dialog is canceled.
     */
    private AudioItem trackInfoItem;
    private String trackInfoTitle;
    private String trackInfoArtist;
    private String trackInfoAlbum;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    /**
     * URL of the last stream whose metadata fetch failed with error code -1 or -3. isNewHtml then
     * skips refetching that same URL and shows empty metadata instead.
     */
    volatile String lastHtml;
    /**
     * Task currently fetching track info, kept so it can be canceled from the progress dialog or
     * in onDestroy.
     */
    private TrackInfoLoader loadTask;

    /**
     * Created with the activity, so posted runnables run on the activity's main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service's position to the seek bar and time text, then reposts itself one second
     * later only while playing, so a pause ends the loop by itself. It is posted on seekBar, which
     * is why seekBar.removeCallbacks cancels it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                seekBar.setProgress(audioService.getPosition());
                setCurrentTime(TimeFormatter.formatTime(audioService.getPosition()));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time text in turn; showPausedState starts it and
     * stopCurrentTimeBlink and onStop stop it.
     */
    private final ControlsVisibility timeBlinker = new ControlsVisibility(new Runnable() {
        @Override
        public void run() {
            currentTimeView.setVisibility(timeShown ? View.VISIBLE : View.INVISIBLE);
            timeShown = !timeShown;
        }
    });

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder to reach the running service instance.
            audioService = (AudioService) ((ServiceBinder) binder).getService();
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist or an empty one is given this screen's playlist and
            // cache, and then refreshes it.
            if ((playlist != null) && ((servicePlaylist == null) || (servicePlaylist.size() == 0))) {
                audioService.setPlaylist(playlist);
                audioService.setAudioCache(cacheService);
                audioService.refreshPlaylist();
            }
            else if ((playlist != null) && playlist.isSamePlaylist(servicePlaylist)) {
                // Show the playlist the service is playing.
                playlist = servicePlaylist;
                // Adopting the service's own playlist object means the list and the service share
                // one current index. A service playing a different playlist is left alone, and
                // isPlaylistActive stays false.
                audioService.setAudioCache(cacheService);
                ((PlaylistAdapter) getListAdapter()).setPlaylist(servicePlaylist);
            }
            // onStart's refresh ran before the service was bound, so the seek bar, times and
            // buttons are brought up to date now.
            refreshPlayingTrack();
            if (audioService.isPaused() && isPlaylistActive()) {
                showPausedState();
            }
            refreshPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            // Asks the cache service to use this screen's own cache file.
            cacheService.requestCache("Audio105493_cache.dat");
            // The cache is handed to the audio service only while it plays this screen's playlist,
            // so another screen's playback keeps its own cache.
            if (isPlaylistActive()) {
                audioService.setAudioCache(cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            if (isPlaylistActive()) {
                audioService.setAudioCache(null);
            }
        }
    };

    /**
     * A local track titled Fajr gives listening_to filled with "Fajr"; a remote one also appends a
     * space and its URL.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = track.getTitle();
        if (track.isRemote()) {
            nowPlaying += " " + track.getUrl();
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Prefers the service's current track when it plays this playlist, then the list's current
     * track, and finally the action-bar title. It always returns a plain-text send intent.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        if ((audioService != null) && audioService.hasCurrentTrack() && isPlaylistActive()) {
            nowPlaying = buildNowPlayingText(audioService.getCurrentItem());
        }
        else if ((playlist != null) && (playlist.getCurrentItem() != null)) {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        // Empty when neither source has a current track, or the chosen track's text came out
        // empty.
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, ActionBarThemer.getTitle(this, themeIndex));
        }
        return textIntent(nowPlaying);
    }

    private static Intent textIntent(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    /**
     * The checks run in order: storage not mounted, then live stream, then ringtone on a
     * phone-less device, each shown as a toast. Only when all three pass is SetRingtoneService
     * started with the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(AudioItem item, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (item.getTrackType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else {
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
            // playlist is non-null here because the only caller found the track in it.
            setIntent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.getFolder());
            setIntent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
            startService(setIntent);
        }
    }

    /**
     * Any type other than alarm or notification, including TYPE_RINGTONE, is named as a ringtone.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
        // false. That false hides the ringtone menu entry and blocks ringtone setting.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the outcome comes back as one of the manager broadcasts registered in onStart.
     */
    private void loadPlaylist(long maxAge) {
        Intent svc = new Intent(MANAGER + ".action.LOAD", null, this, Audio105493_PlaylistManager.class);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        svc.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /**
     * The folder is also the asset folder loadTrackInfo opens files from, and the modes come from
     * the saved preferences.
     */
    private PlaylistBuilder newPlaylistBuilder() {
        return new PlaylistBuilder(this)
                .setFolder("Audio105493/playlist_552920_450419_105493")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName());
    }

    /**
     * Puts a builder-made playlist without tracks in the manager's static slot before starting the
     * service. The intent then carries only the resource-array ids and the save flag, and the
     * refresh spinner is shown until the result arrives.
     */
    final void expandPlaylist() {
        Intent svc = new Intent(MANAGER + ".action.EXPAND", null, getApplicationContext(), Audio105493_PlaylistManager.class);
        Audio105493_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        svc.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio105493_track_files);
        svc.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio105493_track_titles);
        svc.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio105493_track_descriptions);
        svc.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio105493_track_types);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        svc.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(svc);
        showRefreshProgress();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent; only the file
     * name is an extra.
     */
    final void savePlaylist() {
        Intent svc = new Intent(MANAGER + ".action.SAVE", null, this, Audio105493_PlaylistManager.class);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        Audio105493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * onCreate can call this before onCreateOptionsMenu has created the refresh item. The request
     * is then kept in refreshPending and applied once the menu exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Removes the spinner and drops any pending request; onStop calls it so no spinner survives a
     * restart.
     */
    final void finishExpanding() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /** Takes over the service's current track when it plays this playlist. */
    void setCurrentTrack(Playlist newPlaylist) {
        // Only when the service plays the same playlist: if the service's current item sits at
        // index 4 in newPlaylist, index 4 becomes current. A result of -1 leaves the index
        // unchanged.
        if ((audioService != null) && newPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            int index = newPlaylist.indexOf(audioService.getCurrentItem());
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
        }
    }

    void restoreListState(ListView listView) {
        // The first call creates the adapter with this screen's row layout; later calls only point
        // the existing adapter at the current playlist.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio105493));
        }
        else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
    }

    final RepeatMode getRepeatMode() {
        // Defaults to OFF when nothing is stored. valueOf throws if the stored text is not a
        // RepeatMode name.
        return RepeatMode.valueOf(getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final PlaylistMode getPlaylistMode() {
        // Defaults to SEQUENTIAL when nothing is stored.
        return PlaylistMode.valueOf(getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    /**
     * Applies the mode to the screen's playlist, then to the service's playlist when that is a
     * different object, and stores it in preferences. A separate service playlist is reshuffled
     * only when its order differs from the screen's, so one shared object is never shuffled twice.
     */
    private void setShuffleMode(PlaylistMode mode, String userFeedback) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if ((servicePlaylist != null) && (servicePlaylist != playlist)) {
            servicePlaylist.setPlaylistMode(mode);
            if ((mode == PlaylistMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // commit writes synchronously, so an immediate getPlaylistMode in refreshPlaybackUi
        // already sees the new mode.
        getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        refreshPlaybackUi();
        Toast.makeText(this, userFeedback, Toast.LENGTH_SHORT).show();
    }

    private void setRepeatMode(RepeatMode mode, String userFeedback) {
        if (audioService != null) {
            // Repeat mode goes to the service itself as well as to the screen's playlist,
            // whichever of the two exist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        refreshPlaybackUi();
        Toast.makeText(this, userFeedback, Toast.LENGTH_SHORT).show();
    }

    /** Shows the shuffle and repeat modes on their indicators and the list's current track. */
    @SuppressWarnings("deprecation")
    final void refreshPlaybackUi() {
        // The indicators are looked up on each call and skipped when absent from the inflated
        // layout.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setImageDrawable(getResources().getDrawable(getPlaylistMode() == PlaylistMode.SHUFFLE
                    ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // REPEAT_MODE off, and any mode not listed, keeps the repeat-off image.
            int resId = R.drawable.ic_indicator_repeat_off;
            switch (getRepeatMode()) {
                case ALL_TRACKS:
                    resId = R.drawable.ic_indicator_repeat_all;
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_indicator_repeat_one;
                    break;
                default:
                    break;
            }
            indicator.setImageDrawable(getResources().getDrawable(resId));
        }
        // Rows are redrawn so their look follows the playlist's current state.
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and this playlist is active. Playing another screen's
        // playlist therefore still shows play here, and exactly one of the two buttons is visible.
        boolean showPause = playing && isPlaylistActive();
        playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    final boolean isPlaylistActive() {
        // False when unbound, when there is no playlist, or when the service holds a different
        // playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    final void setNowPlayingText(String title) {
        nowPlayingText = title;
        trackTitleView.setText(title);
    }

    final void setCurrentTime(String time) {
        currentTimeView.setText(time);
    }

    /** Blinks the current time while paused. */
    void showPausedState() {
        // Assumes a bound service. It shows the paused position once and then starts blinking it.
        setCurrentTime(TimeFormatter.formatTime(audioService.getPosition()));
        timeBlinker.start();
    }

    void stopCurrentTimeBlink() {
        timeBlinker.stop();
        // Forced visible because stopping the blinker can leave the text in its hidden phase.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    void resetProgress() {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /** Brings the seek bar, times and buttons up to date with the service's current track. */
    final void refreshPlayingTrack() {
        // Any pending progress loop is removed first, so repeated calls never run two one-second
        // loops at once.
        seekBar.removeCallbacks(progressUpdater);
        if (isPlaylistActive()) {
            seekBar.setEnabled(true);
            // Reacts only to user drags. It rechecks isPlaylistActive on each change because the
            // service may switch playlists after this listener is set.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            if (audioService.hasCurrentTrack()) {
                setNowPlayingText(audioService.getNowPlayingText());
                // Max is the duration, so progress and the service position share one unit that
                // formatTime also reads.
                seekBar.setMax(audioService.getDuration());
                seekBar.setProgress(audioService.getPosition());
                setCurrentTime(TimeFormatter.formatTime(audioService.getPosition()));
                totalTimeView.setText(TimeFormatter.formatTime(audioService.getDuration()));
                if (audioService.isPlaying()) {
                    // The progress loop starts only while playing; a paused track shows its
                    // position once.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // With this playlist inactive the seek bar is disabled, and any listener set earlier
            // no longer gets user drags.
            seekBar.setEnabled(false);
        }
    }

    /**
     * Ignored unless both playlist and service exist. The index is set and the playlist, cache and
     * no-autoplay setting reach the service before the play action starts with the TRACK_INDEX
     * extra. The display is then refreshed at once, without waiting for a broadcast.
     */
    private void playTrack(int pos) {
        if ((playlist != null) && (audioService != null)) {
            playlist.setCurrentIndex(pos);
            audioService.setPlaylist(playlist);
            audioService.setAudioCache(cacheService);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", pos);
            startService(svc);
            refreshPlayingTrack();
        }
    }

    private boolean isNewHtml(String html) {
        // A null URL counts as not new, so such a stream shows empty metadata without a fetch.
        return (html != null) && !html.equals(lastHtml);
    }

    /** Shows the track-info dialog for the track, with its file tags or its stream's status. */
    private void showTrackInfo(AudioItem item, TrackInfo info, StreamMetadata metadata) {
        // Clearing these and removing dialog 3 ends the loading phase. The progress dialog is
        // rebuilt, with a fresh cancel listener, the next time it is shown.
        loadTask = null;
        trackInfoItem = null;
        removeDialog(3);
        trackInfoTitle = item.getTitle();
        trackInfoShoutcast = "";
        // empty() is compared by identity, so only real fetched metadata adds the stream lines.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Title "Radio" with song "Al-Ikhlas" becomes "Radio", a blank line, then
                // "Al-Ikhlas".
                trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            // Any non-zero stream status reads as online, followed by listener counts and bitrate
            // on separate lines.
            trackInfoShoutcast = (metadata.getStreamStatus() != 0
                    ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        // Without file tags, for streams and failed reads, these stay empty, and showInfoLine then
        // hides their rows.
        trackInfoArtist = (info != null) ? info.getArtist() : "";
        trackInfoAlbum = (info != null) ? info.getAlbum() : "";
        trackInfoYear = (info != null) ? info.getYear() : "";
        trackInfoDescription = item.getDescription();
        // Dialog 2's contents are filled in onPrepareDialog from the fields set above.
        showDialog(2);
    }

    private void postTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Goes through the handler so showTrackInfo runs on the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showTrackInfo(item, null, metadata);
            }
        });
    }

    private void loadTrackInfo(final AudioItem item) {
        MetadataCallback callback = new MetadataCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                showTrackInfo(item, info, null);
            }
        };
        // Three paths: live streams fetch stream metadata, assets are opened from the playlist
        // folder, and anything else is read as a file at its URL.
        if (item.getTrackType().isLiveStream()) {
            if (isNewHtml(item.getUrl())) {
                MetadataFetchTask task = new MetadataFetchTask(new PlaybackCallback() {
                    @Override
                    public void onMetadata(StreamMetadata metadata) {
                        postTrackInfo(item, metadata);
                    }

                    @Override
                    public void onError(String url, int errorCode) {
                        // Only codes -1 and -3 record the URL, so later requests for that stream
                        // skip the fetch.
                        if ((errorCode == -1) || (errorCode == -3)) {
                            lastHtml = url;
                        }
                    }
                });
                loadTask = task;
                task.execute(item.getUrl());
            }
            else {
                postTrackInfo(item, StreamMetadata.empty());
            }
        }
        else if (item.isAsset()) {
            try {
                // The asset path is the playlist folder, a slash and the track's URL; if it cannot
                // be opened, the info is shown from the playlist alone.
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUrl());
                AssetInfoTask task = new AssetInfoTask(callback);
                loadTask = task;
                task.execute(afd);
            } catch (IOException e) {
                postTrackInfo(item, null);
            }
        }
        else {
            FileInfoTask task = new FileInfoTask(callback);
            loadTask = task;
            task.execute(item.getUrl());
        }
    }

    @SuppressWarnings("deprecation")
    private void prepareTrackInfoView() {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty or null title shows the track_has_no_title text instead.
        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
        showInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showInfoLine(int headingId, int lineId, int textId, String text) {
        // A null or empty value hides the heading, the divider line and the text together, so no
        // empty section remains.
        int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    private void register(BroadcastReceiver receiver, String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            // Example: prefix "com.norsafen.tadarusalquran.broadcast." and "ERROR" give the full
            // action string.
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
    }

    private void startAudioService(String action) {
        // Assumes a bound service; each caller checks audioService first.
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        if (viewID == R.id.play) {
            // A current index of -1 (none chosen) starts at track 0, as does having no playlist.
            playTrack((playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (viewID == R.id.pause) {
            if (audioService != null) {
                startAudioService(audioService.getPauseAction());
            }
        } else if ((viewID == R.id.prev) || (viewID == R.id.next)) {
            // With this playlist active, prev and next go to the service; otherwise only the
            // list's current track moves and is redrawn.
            if (isPlaylistActive()) {
                startAudioService((viewID == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction());
            }
            else if (playlist != null) {
                // Change the UI only.
                if (viewID == R.id.prev) {
                    playlist.moveToPrevious();
                }
                else {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                }
                refreshPlaybackUi();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.indicator_shuffle_box) {
            // The shuffle indicator toggles between the two modes.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat_box) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other
            // stored mode goes to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the list position and the group holds the action, as set in
        // onCreateContextMenu.
        AudioItem track = ((playlist != null) && playlist.isValidIndex(item.getItemId())) ? playlist.getItem(item.getItemId()) : null;
        // Groups 1 to 12 need a track, so an invalid position toasts and is consumed here rather
        // than reaching the switch with null.
        if ((track == null) && (item.getGroupId() >= 1) && (item.getGroupId() <= 12)) {
            Toast.makeText(this, (playlist == null) ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return true;
        }
        switch (item.getGroupId()) {
            case 1:  // Set as ringtone.
                setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:  // Set as notification sound.
                setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:  // Set as alarm sound.
                setItemAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            case 4:  // Share.
                startActivity(textIntent(buildNowPlayingText(track)));
                break;
            case 6:  // Track info.
                trackInfoItem = track;
                showDialog(3);
                break;
            case 11:  // Download and play.
            case 12:  // Download.
                // Group 11 passes true as the last download argument and group 12 false; nothing
                // happens without a cacheable track and a bound cache service.
                if (track.isCacheable() && (cacheService != null)) {
                    cacheService.download(track.getUrl(), false, item.getGroupId() == 11);
                }
                break;
            default:
                // Groups outside those listed, such as 5, go to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The stub is replaced by the controls layout before findViewById looks for the play
        // buttons and seek bar.
        ViewStub musicPlayerStub = (ViewStub) findViewById(R.id.music_controls);
        musicPlayerStub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the inflated layout's own view ids.
        musicPlayerStub.setInflatedId(View.NO_ID);
        musicPlayerStub.inflate();
        trackTitleView = (TextView) findViewById(R.id.track_title);
        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
            findViewById(id).setOnClickListener(this);
        }
        themeIndex = ActionBarThemer.getThemeIndex(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarThemer.setupActionBar(actionBar, false, new HomeAsUpHelper().shouldUseHomeAsUp(this, "list"));
        ActionBarThemer.applyTheme(this, actionBar, themeIndex);
        ListView listView = getListView();
        registerForContextMenu(listView);

        ImageLoader.loadBackground((ImageView) findViewById(R.id.background_image), getResources(), R.drawable.audio105493_background_image);
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio105493_track_types, R.array.Audio105493_track_files);
        // If the manager is already loading or expanding, no new request is made and its result
        // broadcast is awaited.
        if (!Audio105493_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                // Try to load the saved playlist.
                loadPlaylist(86400000L);
            }
            else {  // Build it from the track resource arrays.
                // A playlist built from resource arrays is ready at once, so the list adapter is
                // set up right here.
                playlist = newPlaylistBuilder()
                        .setTracks(this,
                                R.array.Audio105493_track_files,
                                R.array.Audio105493_track_titles,
                                R.array.Audio105493_track_descriptions,
                                R.array.Audio105493_track_types).build();
                restoreListState(listView);
            }
        }
        else if (Audio105493_PlaylistManager.isExpanding(this)) {
            // The manager is already expanding, so the spinner is shown again.
            showRefreshProgress();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityBinder.bindActivity(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Entries appear only for a valid position; the ringtone entry is left out on devices
        // without telephony.
        if ((playlist != null) && playlist.isValidIndex(info.position)) {
            menu.setHeaderTitle(playlist.getItem(info.position).getTitle());
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            if (hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:  // About.
                return AboutDialogFactory.createAboutDialog(this);
            case 2:  // Track info.
                // The inflated view is kept in a field so prepareTrackInfoView can refill it on
                // every showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case 3:  // Getting track info.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Canceling stops any running fetch and forgets the pending track. It also removes
                // the dialog, so a later show creates a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                        }
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        ShareActionProvider shareActionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        // The share intent is captured when the menu is created, so the shared text reflects the
        // track current at that moment.
        shareActionProvider.setShareIntent(createShareIntent());
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only for an expandable playlist, and a spinner requested earlier
        // is shown now that the item exists.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // A fetch still running is canceled so it does not report to a destroyed screen.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long row_id) {
        // Tapping a row plays the track at that position.
        playTrack(position);
        super.onListItemClick(listView, view, position, row_id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startAudioService(audioService.getStopAction());
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.repeat_mode_off:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case R.id.repeat_mode_single:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case R.id.repeat_mode_all:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case R.id.goto_current_track:
                if (isPlaylistActive() && audioService.hasCurrentTrack()) {
                    getListView().setSelection(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(createShareIntent());
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the theme handler and then to the superclass.
        return handled || ActionBarThemer.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the current info fields each time it is shown.
        if (id == 2) {
            prepareTrackInfoView();
        }
        else if (id == 3) {
            if (trackInfoItem != null) {
                // Each showing of dialog 3 starts a new fetch for the pending track.
                loadTrackInfo(trackInfoItem);
            }
            else {
                // Removal is posted, so it runs after the current dialog handling has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio105493.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu modeMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        // The checked entries mirror the modes stored in preferences each time the menu opens.
        modeMenu.findItem((getPlaylistMode() == PlaylistMode.SHUFFLE) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        modeMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
        switch (getRepeatMode()) {
            case ONE_TRACK:
                modeMenu.findItem(R.id.repeat_mode_single).setChecked(true);
                break;
            case ALL_TRACKS:
                modeMenu.findItem(R.id.repeat_mode_all).setChecked(true);
                break;
            default:
                modeMenu.findItem(R.id.repeat_mode_off).setChecked(true);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleHelper.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarThemer.refreshTheme(getSupportActionBar(), themeIndex);

        // Bind to the audio service and the audio cache, creating them if needed.
        if (!bindRequested) {
            // BIND_AUTO_CREATE creates either service if it is not running yet; the connection
            // callbacks then set the service fields.
            bindRequested = true;
            Intent svc = new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Fresh receivers are made and registered on every start; onStop unregisters each one.
        audioServiceReceiver = new Audio105493AudioServiceReceiver(this);
        register(audioServiceReceiver, "com.norsafen.tadarusalquran.broadcast.",
                "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        ringtoneReceiver = new Audio105493SetRingtoneReceiver(this);
        register(ringtoneReceiver, "com.norsafen.tadarusalquran.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        playlistReceiver = new Audio105493PlaylistManagerReceiver(this);
        register(playlistReceiver, MANAGER + ".broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");

        // The service is usually not bound yet at this point, so the seek bar starts disabled
        // until audioConnection refreshes it.
        refreshPlayingTrack();
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so a
        // running expansion's result is not overwritten.
        if (playlistExpandable && !Audio105493_PlaylistManager.isSavingOrExpanding(this) && (playlist != null)) {
            savePlaylist();
        }
        if (bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            // Unbinding does not call onServiceDisconnected, so the field is cleared here.
            audioService = null;
            bindRequested = false;
        }
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(ringtoneReceiver);
        unregisterReceiver(playlistReceiver);
        // The blink and the progress loop are stopped so neither keeps running while the screen is
        // stopped.
        timeBlinker.stop();
        seekBar.removeCallbacks(progressUpdater);
        finishExpanding();
        LifecycleHelper.onStop(this);
    }
}
