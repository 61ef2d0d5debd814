/*
 * Shows one playlist of audio tracks as a list, with playback controls, a seek bar, shuffle and
 * repeat toggles, and per-track context actions: play, pause, stop, set as ringtone, notification
 * or alarm sound, share, download, delete, and a track info dialog. The playback service and the
 * cache service are bound in onStart and unbound in onStop, and three broadcast receivers are
 * registered and unregistered on the same cycle. The playlist comes from one of two places: it is
 * built at once from resource arrays, or, when it is expandable, it is loaded, expanded and saved
 * by the playlist manager service. Track info is fetched by asynchronous loaders whose results are
 * posted back through uiHandler and then drawn by onPrepareDialog. Shuffle and repeat modes are
 * kept in a shared preferences file and read back on each query. The static helpers take the
 * activity as an argument and give other code access to its fields and private methods.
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

/**
 * List activity for a single playlist; it also acts as the click listener for every playback
 * button and for both mode indicator boxes wired up in onCreate.
 */
public class Audio105366 extends SherlockListActivity implements View.OnClickListener {
    /**
     * ASSET_PATH + "/" + PLAYLIST_NAME is the asset folder that holds the tracks. onCreate and
     * expandPlaylist pass it to the playlist builder, and onPrepareDialog uses it as a fallback
     * folder when there is no playlist.
     */
    private static final String ASSET_PATH = "Audio105366";
    private static final String PLAYLIST_NAME = "playlist_552920_450419_105366";
    /**
     * File name sent in the FILENAME extra of every load, expand and save request to the playlist
     * manager, so all three work on the same stored playlist.
     */
    private static final String SEQUENCE_NAME = "Audio105366_playlist.json";
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it each time it is shown.
     */
    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Sentinel in playTrack meaning the adapter had no item at the requested position, so nothing
     * is sent to the service.
     */
    private static final int NO_TRACK = -1;
    /**
     * Group ids of context menu items. The group id picks the action in onContextItemSelected, and
     * the item id carries the list row position.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_TRACK_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_TRACK_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
    private static final int PLAY_TRACK_CONTEXT_MENU_GROUP_ID = 14;
    private static final int PLAY_TRACK_ON_BAD7_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_ON_BAD7_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_ON_BAD7_CONTEXT_MENU_GROUP_ID = 17;
    private static final int RESET_POSITION_CONTEXT_MENU_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 19;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, except the scroll
     * position, which onRestoreInstanceState reads.
     */
    private static final String STATE_SCROLL_POSITION = "listState";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static boolean sFlag = true;
    /**
     * Shared by all instances; onCreate asks it whether the action bar home button should act as
     * up for the "list" screen.
     */
    private static HomeAsUpHelper sActionBarHelper = new HomeAsUpHelper();
    /**
     * Track info dialog contents, filled by setTrackInfo or by outside code, drawn by
     * onPrepareDialog and carried across recreation through the saved state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Receiver for playlist manager broadcasts; non-null only between onStart and onStop, which
     * lets onStart register it only once.
     */
    private Audio105366PlaylistManagerReceiver playlistReceiver;
    private TrackInfoLoader infoLoadTask;
    private View trackInfoView;
    /**
     * True when the playlist is handled by the playlist manager service and not built in place. It
     * decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Screen rotation at the end of onCreate; -1 until the default display has been read.
     */
    private int displayRotation = -1;
    private boolean retainingConfig;
    /**
     * Feature switches. The first four decide which context menu entries appear and whether their
     * actions run; shareMenuEnabled decides whether the share action provider stays in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean fetchingInfo = false;
    /**
     * Created with the activity, so its Looper is the one that built the activity; loader results
     * and error runnables are posted through it so they reach the views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 means the theme has not been read yet; onCreate reads it once and onStart reapplies it on
     * each start.
     */
    int themeIndex = -1;
    /**
     * List scroll state taken from the saved bundle; onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Refresh action of the options menu; null before the menu is built or when the refresh item
     * was removed, in which case showRefreshProgress only records progressWanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the refresh item existed; onCreateOptionsMenu
     * shows the spinner once the item exists, and the flag is saved across recreation.
     */
    private boolean progressWanted;
    private boolean needRefreshAction;
    /**
     * Added to adapter positions to turn them into playlist indexes in the list click and context
     * menu handlers.
     */
    private int positionOffset;
    /**
     * This activity's own playlist. The controls drive the service only when isSamePlaylist says
     * the service holds this same playlist.
     */
    Playlist playlist;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Bound playback service, or null while unbound; onDestroy sets it back to null.
     */
    AudioService audioService;
    private Audio105366AudioServiceReceiver audioServiceReceiver;
    private Audio105366SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Play mode read from podcast preferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single reused toast, so showToast replaces the text of a toast already on screen instead
     * of queueing a new one.
     */
    private Toast toast = null;
    // Is the playback service bound to this activity?
    boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so a second onStart cannot bind
     * twice before the connection reports back.
     */
    private boolean serviceBinding = false;
    private ServiceConnection playbackConnection = new Audio105366PlaybackServiceConnection(this);
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoLoader;
    /**
     * Volatile so that a write from another thread is seen by isNewHtml on the UI thread. It holds
     * the last stream URL whose metadata was handled and is saved across recreation.
     */
    volatile String lastHtml;
    private ServiceConnection cacheConnection = new Audio105366CacheServiceConnection(this);
    /**
     * Timer that drives control visibility; showCurrentTime stops it and startProgressTimer starts
     * it again.
     */
    ControlsVisibility progressTimer = new ControlsVisibility(new ProgressTimerCallback(this));
    /**
     * Posted on the seek bar one second after updateSeekBar sees that the track is playing.
     */
    Runnable progressRunnable = new Audio105366ProgressRunnable(this);
    CacheStore playbackHolder;
    /**
     * When true, the next refreshList that has both a playlist and a bound service may start track
     * 0; onCreate always clears it.
     */
    boolean pendingScrollRestore;
    boolean started;
    /**
     * Bound cache service or null. Download and delete actions fall back to starting the service
     * with an intent when it is null.
     */
    AudioCacheService audioCacheService;
    SeekBar seekBar;
    /**
     * Last text put in the track title view, written by setTrackTitle even when the view is
     * missing, so the saved state can restore it.
     */
    String statusText;
    TextView timeCurrentView;

    /**
     * Turns a track time into display text by delegating to TimeFormatter.
     */
    static String formatTime(int time) {
        return TimeFormatter.formatTime(time);
    }

    /**
     * Builds the share text for one item: the title, then an optional "(album, artist, year)" part
     * using only the fields present, then the URL for remote items, all wrapped in the
     * listening_to string. For title "T", album "A", no artist, year "Y" and a remote URL U, the
     * inner text is "T (A, Y) U". With no title, the inner text is the URL, or "" when that is
     * empty too, and the album, artist, year and URL steps are skipped. A null item gives the
     * wrapped empty string.
     */
    @SuppressWarnings("deprecation")
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.getTitle();
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                nowPlayingText = item.getUrl();
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    nowPlayingText = item.getUrl();
                } else {
                    nowPlayingText = "";
                }
            } else {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist and year is
                // non-empty, and the fields are joined with ", " in that fixed order.
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // For remote items the URL follows after one space; the check on length keeps an
                // empty string from starting with a space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUrl();
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. In order it
     * checks that external storage is mounted, that there is a playlist, that the index is valid,
     * that the track is not a live stream and, for ringtones, that the device has a phone. The
     * first failed check shows its own toast. The outcome comes back later as the RINGTONE_SET or
     * ERROR broadcast that onStart listens for.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which is reported as an unreadable
                // selection and not as a crash.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // still allowed on devices without one.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the ringtone type go to the
                            // service as extras, so the service can find the file without the
                            // activity.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    static void callRefreshList(Audio105366 audio, ListView list) {
        audio.refreshList(list);
    }

    // Fill in the track info dialog fields from the item and its stream metadata.
    static void setTrackInfo(Audio105366 audio, AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by identity, so only that shared empty instance
        // counts as no metadata. When the stream reports a song title, the dialog title becomes
        // the item title, two line separators, and then the song title.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            // Builds five lines: online or offline status (any nonzero status counts as online),
            // current and unique listeners, peak listeners, max listeners, and bitrate.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
                            ? audio.getString(R.string.metadata_status_online)
                            : audio.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // rows for results that go through this method; the description always comes from the
        // item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    static boolean isCacheEnabled() {
        return true;
    }

    // Is the track with this location already in the audio cache?
    static boolean isCached(Audio105366 audio, String location) {
        // Requires a bound cache service and a non-empty location, then checks whether a file
        // exists at the path the cache service gives for that location; with no bound service it
        // answers false even when the file is present.
        return audio.audioCacheService != null && location != null && location.length() > 0
                && new File(audio.audioCacheService.getFilePath(location)).exists();
    }

    static void callPostTrackInfo(Audio105366 audio, AudioItem track, StreamMetadata metadata) {
        audio.postTrackInfo(track, metadata);
    }

    // Hand the given playlist to the playback service, keeping the current track.
    static void updateServicePlaylist(Audio105366 audio, Playlist newPlaylist) {
        // Does nothing unless the service is bound and the new playlist is non-null.
        if (audio.audioService != null && newPlaylist != null) {
            Playlist current = audio.audioService.getPlaylist();
            if (current != null) {
                // If the service holds a playlist that is neither this activity's nor the new one,
                // it is left untouched and the method returns early.
                if (!current.isSamePlaylist(audio.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                }
                // If the service's index is valid and still points at its playing item, that same
                // index is reused in the new playlist. Otherwise the playing item is looked up in
                // the new playlist first by item and then by URL, and -1 means not found.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index),
                        audio.audioService.getCurrentItem())) {
                    AudioItem item = audio.audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(item.getUrl());
                        }
                    } else {
                        index = -1;
                    }
                }
                // Only a valid index is applied; the service's playback state is copied in either
                // case so the new playlist shows the same player state.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.setPlayerState(audio.audioService.getPlaybackState());
            }
            // When the service had no playlist, the new one is handed over with no index or state
            // copied.
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.refreshPlaylist();
        }
    }

    static void callUpdatePlayPauseButtons(Audio105366 audio, boolean playing) {
        audio.updatePlayPauseButtons(playing);
    }

    static boolean isLoggingEnabled() {
        return false;
    }

    static boolean callIsNewHtml(Audio105366 audio, String html) {
        return audio.isNewHtml(html);
    }

    static boolean isSeekEnabled() {
        return true;
    }

    /**
     * Resets the saved dialog scroll offset and returns the new value, 0.
     */
    static int resetTrackInfoScrollY(Audio105366 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static boolean isVerboseLoggingEnabled() {
        return false;
    }

    /**
     * Clears the pending track info item and returns the new value, null; clearTrackInfoLoader,
     * clearPendingScrollRestore and clearPlaybackHolder below follow the same pattern.
     */
    static AudioItem clearTrackInfoItem(Audio105366 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    static TrackInfoLoader clearTrackInfoLoader(Audio105366 audio) {
        audio.trackInfoLoader = null;
        return null;
    }

    /**
     * Stops the progress timer and forces the current time text to be visible, but only when both
     * the timer and the view exist.
     */
    static void showCurrentTime(Audio105366 audio) {
        if (audio.progressTimer != null && audio.timeCurrentView != null) {
            audio.progressTimer.stop();
            audio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, since onStop clears the field, and resets both the bar and the
     * current time text to zero.
     */
    static void resetSeekBar(Audio105366 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    static void startProgressTimer(Audio105366 audio) {
        if (audio.progressTimer != null) {
            audio.progressTimer.start();
        }
    }

    /**
     * Redraws both indicator icons from the modes stored in shared preferences.
     */
    static void updateModeIndicators(Audio105366 audio) {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio105366 audio) {
        audio.playTrack(0);
    }

    static boolean clearPendingScrollRestore(Audio105366 audio) {
        audio.pendingScrollRestore = false;
        return false;
    }

    static CacheStore clearPlaybackHolder(Audio105366 audio) {
        audio.playbackHolder = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The lifecycle helper runs before super, because the default back handling finishes the
     * activity.
     */
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    // Handle clicking of the playback buttons.
    public void onClick(View view) {
        // A null view is ignored. Each button maps to one intent sent to the playback service,
        // except prev and next, which may act only on the local playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is pushed to the service before play, so play always
                    // starts this playlist at its current index (0 when there is no playlist) with
                    // player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows it, and no playback starts.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Two-state toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches
                // back to SEQUENTIAL.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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

    // Handle context menu selections.
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // The item id holds the list row position set in onCreateContextMenu, and positionOffset
        // turns it into a playlist index. An id of -1 is left entirely to super.
        int index = item.getItemId();
        if (index != -1) {
            index += positionOffset;
            switch (item.getGroupId()) {
            // Disabled actions are still reported as handled, so the selection is consumed without
            // doing anything.
            case RINGTONE_CONTEXT_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                if (notificationEnabled) {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case ALARM_CONTEXT_MENU_GROUP_ID:
                if (alarmEnabled) {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            case SHARE_CONTEXT_MENU_GROUP_ID:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Falls back to the listening_to text built from the themed activity
                            // title when the built text is empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActionBarThemer.getTitle(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            case PLAY_TRACK_CONTEXT_MENU_GROUP_ID:
            // Both play groups share one action: make the row current and start it.
            case PLAY_TRACK_ON_BAD7_CONTEXT_MENU_GROUP_ID:
                playTrack(index);
                handled = true;
                break;
            case PAUSE_ON_BAD7_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act on the service only when it is playing this
                    // playlist and the chosen row is the current track; otherwise pause and stop
                    // do nothing.
                    boolean playingAndSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingAndSelected) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                handled = true;
                break;
            case STOP_ON_BAD7_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean playingAndSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingAndSelected) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
                break;
            // Reset puts the service position back to 0 when the selected row is playing, and
            // resets the value the cache service keeps for that URL to 0 whenever the cache
            // service is bound. The list is redrawn only if one of these happened.
            case RESET_POSITION_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    boolean playingAndSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingAndSelected) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItem(index).getUrl(), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getItem(index).getUrl(), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is remembered before the progress dialog opens, because
                        // onPrepareDialog for DIALOG_GET_TRACK_INFO reads trackInfoItem to choose
                        // and start a loader.
                        audioItem.getTrackType().isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            // Only cacheable items that are not live streams are downloaded. A bound cache service
            // is called directly with true as the third argument; without one, an intent with the
            // URL and AUTOPLAY set to true starts the service. The next case does the same with
            // false.
            case DOWNLOAD_TRACK_AND_PLAY_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUrl(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
                                        audioItem.getUrl());
                                intent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            case DOWNLOAD_TRACK_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUrl(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
                                        audioItem.getUrl());
                                intent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent fallback.
            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUrl());
                    }
                }
                handled = true;
                break;
            // Deleting has no cacheable or live stream check and works whether or not the cache
            // service is bound.
            case DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.getUrl());
                        } else {
                            Intent intent = new Intent(
                                    "com.norsafen.tadarusalquran.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
                                    audioItem.getUrl());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Groups not listed here return whatever super returns, bypassing the handled flag.
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in a fixed order: layout and controls stub, button listeners, action bar
     * theme, context menu registration, background, restoring saved fields, and then choosing
     * where the playlist comes from. The restore step comes first because the playlist choice
     * reads showingTrackInfo and the track info restore flag. The display rotation is recorded
     * last.
     */
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The stub is replaced by the music controls layout; an inflated id of -1, which is
        // View.NO_ID, keeps the controls layout's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        int color = Color.parseColor("#bebebe");
                        trackTitle.setTextColor(color);
                    } catch(IllegalArgumentException e) {
                        // Ignore the error.
                    }
                }
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility later; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Listen for clicks to the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Listen for clicks to the previous button.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Listen for clicks to the next button.
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Listen for clicks in the shuffle indicator box.
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        // Listen for clicks in the repeat indicator box.
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        // Set up the action bar.
        if (themeIndex == -1) {
            themeIndex = ActionBarThemer.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarThemer.setupActionBar(actionBar, false,
                    sActionBarHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarThemer.applyTheme(this, actionBar, themeIndex);
        }
        ListView list = getListView();
        registerForContextMenu(list);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(),
                    R.drawable.audio105366_background_image);
        }
        View tintView = findViewById(R.id.background_frosting);
        if (tintView != null) {
            // ARGB color: alpha 0x7F is 127 of 255, about half opacity, of a dark gray laid over
            // the background image.
            tintView.setBackgroundColor(0x7F333333);
        }
        // True when the dialog was showing or a track info fetch was in flight, which
        // onSaveInstanceState marks by saving trackInfoItem; it keeps the playlist from being
        // expired during that restore.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored status text is redrawn at once so the title does not go blank after
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        pendingScrollRestore = false;
        // When the playlist manager is idle, the playlist source is decided afresh. When it is
        // busy, the saved flags are kept, and on a fresh start only the expandable flag is
        // recomputed.
        if (Audio105366_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio105366_track_types,
                    R.array.Audio105366_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is sent instead of the 24-hour limit when track info is shown or being
                // restored.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // Expire the playlist if necessary.
                    // 24 hours = 86,400,000 milliseconds.
                    maxAgeMillis = 86400000L;
                }
                // Start the playlist load service.
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable case: the playlist is built at once from the four resource arrays
                // with the stored shuffle and repeat modes, and the list is filled immediately. In
                // the expandable branch the list is not filled here.
                playlist = new PlaylistBuilder(this)
                    .setFolder(ASSET_PATH + "/" + PLAYLIST_NAME)
                    .setTracks(this,
                            R.array.Audio105366_track_files,
                            R.array.Audio105366_track_titles,
                            R.array.Audio105366_track_descriptions,
                            R.array.Audio105366_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName())
                    .build();
                refreshList(list);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio105366_track_types,
                        R.array.Audio105366_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or defers it through progressWanted when the menu does
            // not exist yet.
            if (Audio105366_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout =
                (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout);
        ActivityBinder.bindActivity(this);
        // Save the display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Builds the per-row menu. The header is the item title, or a generic title when the item is
     * null; an invalid index adds no header and no entries. Each entry's item id is the raw list
     * position and not the playlist index, because onContextItemSelected adds positionOffset
     * itself. The ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        index += positionOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Only the track info entry depends on the item existing; the sound and share
                // entries are added whenever the index is valid.
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_CONTEXT_MENU_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs once per dialog id. The track info view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset. The fetch dialog is an
     * indeterminate progress dialog whose cancel listener takes care of stopping the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this))
                    .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new GetTrackInfoCancelListener(this));
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built when the menu is created. The refresh item is kept
     * only when needRefreshAction is set; if the spinner was requested before the menu existed, it
     * is shown now. The default menu is inflated after the activity's own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent intent = createShareIntent();
                    provider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running track info loader, drops the pending item and the service reference, and
     * detaches both drawables from the background view before releasing it.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    protected void onListItemClick(ListView l, View v, int pos, long id) {
        // Turns the row position into a playlist index; negative results are ignored, but super is
        // still called.
        int index = pos + positionOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, pos, id);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Stop goes to the service only when bound, yet it is reported as handled either way.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            Intent intent = createShareIntent();
            startActivity(intent);
            handled = true;
            break;
        // The shuffle items leave handled false, so the item is still offered to the themer and to
        // super after the mode changes.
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
        // Jumps to the current row only when the service plays this playlist and has a current
        // track; the break inside the if skips the toast.
        case R.id.goto_current_track:
            if (playlist != null) {
                if (isPlayingPlaylist() && audioService.hasCurrentTrack()) {
                    getListView().setSelection(playlist.getCurrentIndex());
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
        return handled || ActionBarThemer.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list scroll position, the player state and the current index on every pause, and
     * clears retainingConfig.
     */
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs each time a dialog is shown. For track info, each of the artist, album, year, shoutcast
     * and description sections has a heading, a line and a text. All three are shown when the
     * value is non-empty and all three are hidden otherwise, while the title always shows, with a
     * placeholder when empty. For the fetch dialog, it starts the loader that fits the item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted to the scroll view so it runs after the newly
                            // filled text is laid out; scrolling earlier would clamp to the old
                            // content height.
                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.getTrackType().isLiveStream()) {
                    // Live streams are fetched only when the URL differs from lastHtml; a repeat
                    // URL posts empty metadata at once, which leaves the shoutcast section empty.
                    if (isNewHtml(audioItem.getUrl())) {
                        trackInfoItem = audioItem;
                        StreamMetadataCallback callback = new StreamMetadataCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoLoader = task;
                        task.execute(audioItem.getUrl());
                    } else {
                        postTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Parse info from the file.
                    trackInfoItem = audioItem;
                    // Local files go through one callback whether they are assets or plain files;
                    // only the task type and its input differ.
                    FileMetadataCallback callback = new FileMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // The file is an asset.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        // The loader is stored before execute so that onDestroy can cancel it and
                        // the cancel listener has something to reach.
                        trackInfoLoader = task;
                        try {
                            String path = audioItem.getUrl();
                            // The item URL is relative to the playlist folder: folder
                            // "Audio105366/playlist_552920_450419_105366" and URL "track.mp3" give
                            // "Audio105366/playlist_552920_450419_105366/track.mp3". An empty
                            // folder leaves the URL as it is.
                            String folder = playlist != null ? playlist.getFolder() : ASSET_PATH + "/" + PLAYLIST_NAME;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // AssetManager.openFd throws an IOException when the asset cannot be
                            // opened as a file descriptor, for example when it is stored
                            // compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Can't read file.
                            trackInfoLoader = null;
                            // On failure the fetch state is cleared and the error is posted, not
                            // shown inline, because this runs inside dialog preparation.
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio105366TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // The file is not an asset.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(audioItem.getUrl());
                    }
                }
            } else {
                if (uiHandler != null) {
                    // With no pending item there is nothing to fetch, so a runnable that handles
                    // the missing info is posted.
                    uiHandler.post(new MissingTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each stored mode; any repeat mode other than the three
     * known ones checks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                PlaylistMode mode = getPlaylistMode();
                int itemId;
                if (mode == PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status expands again, SAVED reloads with a
        // 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio105366_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Expire the playlist if necessary.
                // 24 hours = 86,400,000 milliseconds.
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the list scroll state is read here; it is applied in onResume, after the adapter
        // may have been set.
        listState = savedInstanceState.getParcelable(STATE_SCROLL_POSITION);
    }

    /**
     * The saved scroll state is applied once and then cleared, so later resumes keep the user's
     * current position.
     */
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            ListView list = getListView();
            list.onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @SuppressWarnings("deprecation")
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the pending track info item (only when non-null, since onCreate
     * takes its presence as a fetch in progress), the dialog scroll offset (only while the dialog
     * is showing), all track info strings, and the spinner, refresh and expandable flags.
     */
    @SuppressWarnings("deprecation")
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        outState.putParcelable(STATE_SCROLL_POSITION, listState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWanted);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarThemer.refreshTheme(actionBar, themeIndex);
        // The play mode is re-read each time the activity becomes visible, so a change made in
        // preferences takes effect on return.
        streamMode = PodcastPreferences.getPlayMode(this);
        // The playback service is bound at most once per start cycle. The bind is asynchronous, so
        // audioService may still be null when updateSeekBar runs at the end of this method, and
        // the seek bar then stays disabled until a later update.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 matches the type the play button sends.
            serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard flag; onStop unbinds it in the
        // same way.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // The playback service reports state, now playing text, position, track changes and
            // errors through these five actions.
            IntentFilter intentFilter = new IntentFilter(
                    "com.norsafen.tadarusalquran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio105366AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norsafen.tadarusalquran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio105366SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio105366PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (Audio105366_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        // Unbind from the playback service.
        if (serviceBound) {
            // The flags are reset after unbinding so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        // Unregister our broadcast receivers.
        if (audioServiceReceiver != null) {
            // Each receiver reference is set back to null so the null checks in onStart register a
            // fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped; setTrackTitle and resetSeekBar look them up again.
        // Clearing trackTitleView also makes the next updateSeekBar reset the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    /**
     * Clears the loader and the pending item before posting, so a save that happens now no longer
     * records a fetch in progress. The result reaches the dialog through a runnable on uiHandler.
     */
    private void postTrackInfo(AudioItem track, StreamMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Audio105366TrackLoadRunnable(this, track, metadata));
        }
    }

    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE shows the "off" icon.
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when switching on, and then to the
     * service's playlist. The service's playlist is shuffled only when its order does not already
     * match the activity's. The mode is stored by enum name, and a toast appears only for a
     * non-empty message, which the menu path leaves out by passing null.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist plist = null;
        AudioService audioService = this.audioService;
        if (audioService != null) {
            plist = audioService.getPlaylist();
        }
        if (plist != null) {
            plist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                if (false == (playlist != null && plist.hasSameOrder(playlist))) {
                    plist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Mode 0 is Context.MODE_PRIVATE; getRepeatMode and getPlaylistMode read this same file.
        SharedPreferences settings = getSharedPreferences(
                "com.norsafen.tadarusalquran.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the local playlist, redraws the icon and
     * stores the enum name for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
                "com.norsafen.tadarusalquran.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and is playing this playlist;
        // otherwise the play button shows. Exactly one of the two is visible when both exist.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null URL never counts as new. A URL equal to lastHtml is not new either, so with
        // lastHtml "u1", "u1" gives false and "u2" gives true.
        return html != null && !html.equals(lastHtml);
    }

    // Start playing one of the tracks on the playlist.
    private void playTrack(int position) {
        if (playlist != null) {
            // The local current index is set before the adapter check, so it moves even when no
            // item is found.
            playlist.setCurrentIndex(position);
        }
        int index = NO_TRACK;
        // A row counts as playable only when the adapter returns an item for it; with no bound
        // service nothing is started.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        if (audioItem != null) {
            index = position;
        }
        if (index != NO_TRACK) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // Start playing the track.
                audioService.setAutoPlay(false);
                // The play intent names the track index, so the service plays that row of the
                // playlist that was just pushed to it.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the title view makes the next updateSeekBar fetch the new now-playing
                // text, since it sets the title only when this field is null.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind it;
                // otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are dropped.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The view is looked up lazily and cached; a missing view makes this a no-op.
     */
    private void setTotalTime(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    final void setCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Hands the manager a playlist built without tracks, only the folder, source and modes, as its
     * current playlist, then sends EXPAND with the four resource array ids, the file name and
     * save-after-expanding set to true. The spinner appears at once. If the builder returns null,
     * a toast is shown and the list is redrawn from the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio105366_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
                .setFolder(ASSET_PATH + "/" + PLAYLIST_NAME)
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName())
                .build();
        if (playlist != null) {
            Audio105366_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio105366_track_files);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio105366_track_titles);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio105366_track_descriptions);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio105366_track_types);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", SEQUENCE_NAME);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to load the stored playlist file; maxAgeMillis is the age limit passed to
     * the manager, 86,400,000 ms in the callers that expire.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.action.LOAD", null,
                this, Audio105366_PlaylistManager.class);
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", SEQUENCE_NAME);
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise swaps the playlist into it. It then restores the
     * scroll position saved by saveListPosition. When a restore is pending and both the playlist
     * and the service exist, it starts track 0 if the service is stopped, or paused on a different
     * playlist, and then clears the flag.
     */
    private void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                        this,
                        playlist,
                        R.layout.audio_list_row_audio105366));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (pendingScrollRestore && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    // Start playing the first track.
                    playTrack(0);
                }
                pendingScrollRestore = false;
            }
        }
    }

    private void saveListPosition() {
        // The pixel top of the first visible row is stored with its index, so setSelectionFromTop
        // brings back the same partial scroll; an empty list stores 0.
        int index = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = (firstChild == null) ? 0 : firstChild.getTop();
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // The player state and current index are stored alongside the scroll position only
                // when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The stored name, with OFF as the default, is turned back into the enum. The playlist, the
     * service and OFF are fallbacks used only when no preferences object is available.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.norsafen.tadarusalquran.AudioActivity", 0);
        if (settings != null) {
            String mode = settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same fallbacks.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.norsafen.tadarusalquran.AudioActivity", 0);
        if (settings != null) {
            String mode = settings.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(mode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    // Is the playback service playing this activity's playlist?
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks share text in order of preference. First comes the service's now-playing text, unless
     * it is empty or the "no track" string, with the URL added for remote items. If the service
     * has no current track, the local playlist's current item is used through buildNowPlayingText.
     * When both give nothing, it falls back to the themed activity title.
     */
    @SuppressWarnings("deprecation")
    private Intent createShareIntent() {
        String nowPlayingText = "";
        AudioService audioService = this.audioService;
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0
                    && ! trackName.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, trackName);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.getUrl();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(audioItem);
        }
        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to,
                    ActionBarThemer.getTitle(this, themeIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return intent;
    }

    // Notify the action bar that we want to show an indeterminate progress
    // indicator.
    private void showRefreshProgress() {
        // If the menu exists, the refresh item shows the spinner layout and the request is
        // settled. Otherwise progressWanted records it for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    // Remove the progress indicator from the refresh action.
    final void hideRefreshProgress() {
        // Also clears progressWanted, so a deferred request does not show the spinner once the
        // menu is built.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWanted = false;
    }

    // Update the seek bar progress and current track time.
    final void updateSeekBar() {
        // Initialize the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up on every call, since onStop clears it. It is enabled only
        // while the service plays this playlist.
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // Disable the seek bar.
                seekBar.setEnabled(false);
            } else {
                // Enable the seek bar.
                seekBar.setEnabled(true);
                AudioService audioService = this.audioService;
                // A current track counts as prepared: the bar's max is set to the duration, and
                // the title is set only when the title view was cleared.
                if (audioService.hasCurrentTrack()) {
                    // The media player is prepared.
                    // Set the max.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // Set the track title at the top of the controls.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    // A position of -1 resets the bar and shows "0:00"; otherwise the bar and the
                    // text both show the position.
                    if (currentTime != -1) {
                        // Show the current progress.
                        seekBar.setProgress(currentTime);
                        // Show the current time text.
                        String timeText = TimeFormatter.formatTime(currentTime);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackTime = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (trackTime != -1) {
                       String timeText = TimeFormatter.formatTime(trackTime);
                       setTotalTime(timeText);
                    } else {
                       setTotalTime("0:00");
                    }
                    // While playing, progressRunnable is posted one second later, so the position
                    // keeps updating.
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Update the progress bar every second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new change listener is attached on every enabled update, replacing the
                // previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                // Update the play and pause buttons.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        } // Else no seek bar.
    }

    /**
     * Hands the current playlist to the manager through its static setter before sending SAVE with
     * the file name, so the service has something to save when the intent arrives.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.action.SAVE", null, this,
                Audio105366_PlaylistManager.class);
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", SEQUENCE_NAME);
        Audio105366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
