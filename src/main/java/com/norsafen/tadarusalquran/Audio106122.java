/*
 * Runs a list screen for a single bundled audio playlist: it shows the tracks, drives playback
 * through a bound AudioService, and offers downloads through AudioCacheService. The playlist is
 * either built straight from four resource arrays or, when those arrays mark it as expandable,
 * loaded, expanded and saved by Audio106122_PlaylistManager, whose answers come back as
 * broadcasts. Playback commands are sent to the audio service as start-service intents carrying a
 * track index, while the activity reads the service's state directly for the seek bar, buttons and
 * mode indicators. onStart binds both services and registers three broadcast receivers, and onStop
 * undoes each of those steps and saves an expandable playlist. Scroll position, shuffle and repeat
 * modes, and track-info dialog state are persisted through preferences and the instance-state
 * bundle, so they survive restarts and rotation.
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
 * A single click listener serves play, pause, stop, previous, next and both mode indicators;
 * onClick picks the action from the clicked view's id.
 */
public class Audio106122
        extends SherlockListActivity
        implements View.OnClickListener {

    private static boolean debugLogging = true;
    /**
     * Static, so every instance of this screen shares one helper; onCreate asks it whether the
     * action bar should show the home-as-up affordance for the list view.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * The activity's own copy of the playlist. It can differ from the playlist the audio service
     * is playing, which is why many methods compare the two with isSamePlaylist before sending
     * commands.
     */
    Playlist playlist;
    /**
     * Set by the audio service connection and dropped in onDestroy; every use is guarded by a null
     * check because commands can arrive before binding finishes.
     */
    AudioService audioService;
    AudioCacheService cacheService;

    private Audio106122PlaylistManagerReceiver playlistReceiver;
    private Audio106122AudioServiceReceiver audioServiceReceiver;
    private Audio106122SetRingtoneReceiver ringtoneReceiver;

    private ImageView backgroundImage;

    private TextView trackTitleView;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no theme has been resolved yet; onCreate fills it from ActionBarThemer once, and
     * the share text and action bar refresh read it afterwards.
     */
    int themeIndex = -1;

    private MenuItem refreshMenuItem;

    boolean showingTrackInfo;
    private View trackInfoView;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Holds the URL whose stream metadata was last handled; isNewHtml compares against it to skip
     * a second fetch. It is volatile so a write made on another thread is visible to the UI
     * thread.
     */
    volatile String lastHtml;
    int trackInfoScrollY;
    String statusText;
    TrackInfoLoader trackInfoLoader;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private AudioListCacheTask listCacheTask;

    private boolean configChanging;
    boolean pausedForCall;

    /**
     * bindRequested stops onStart from binding twice while a bind is still in flight;
     * serviceConnected is the flag onStop checks before calling unbindService, and onStop clears
     * both together.
     */
    private boolean bindRequested = false;
    boolean serviceConnected = false;

    CacheStore loadingInfo;

    /**
     * Feature switches that decide which context-menu entries are added and whether their
     * selections are acted on; shareProviderEnabled separately controls the share action in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;

    /**
     * Cleared in onCreate; when it is set, restoreListState restarts playback from the first track
     * once both the playlist and the service are available, then clears it again.
     */
    boolean restorePending;
    /**
     * Records that refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show the spinner later; it is also saved across rotation.
     */
    private boolean refreshPending;
    /**
     * Only when this is set does onCreateOptionsMenu keep the refresh item; it follows
     * playlistExpandable, since refreshing means expanding the playlist again.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * ListView scroll state carried from onSaveInstanceState through onRestoreInstanceState to
     * onResume, where it is applied once and then cleared.
     */
    private Parcelable listState;
    /**
     * Added to every list position to get the playlist index, and subtracted when going from a
     * playlist index back to a list row. It stays 0 in this class, so rows and indices currently
     * match.
     */
    private int playlistOffset;

    boolean debugMode = false;

    /**
     * Created while the activity is being constructed on the main thread, so the runnables posted
     * to it run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotationValue = -1;
    boolean blinkOn;
    boolean cacheServiceBound;
    String trackInfoUrl;

    /**
     * Package-level helpers that let collaborating classes reset a single piece of this activity's
     * track-info or title state without reaching into its fields.
     */
    static void resetTrackInfo(Audio106122 activity) {
        activity.trackInfoItem = null;
    }

    static void clearLoadingInfo(Audio106122 activity) {
        activity.trackInfoLoader = null;
    }

    static void resetTrackInfoScrollY(Audio106122 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void showNowPlayingText(Audio106122 activity) {
        activity.setTrackTitle(activity.audioService.getNowPlayingText());
    }

    /**
     * Builds share text for one track. With a title, it appends whatever artist, album and year
     * are present in parentheses, then the URL for remote tracks; without a title it falls back to
     * the URL alone. A null track yields an empty detail string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            nowPlaying = track.getTitle();
            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Example: title "T", artist "A", no album, year "2001" gives "T (A, 2001)"; title
                // "T" with only an album "B" gives "T (B)"; with none of the three the parentheses
                // are left out entirely.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // A remote track with title "T" and URL "u" becomes "T u", so the shared text
                // still points at the stream or file.
                if (track.isRemote()) {
                    if (nowPlaying.length() > 0)  nowPlaying += " ";
                    nowPlaying += track.getUrl();
                }
            }
            else {
                // A null or empty URL is turned into "", so the format call below never receives
                // null.
                nowPlaying = track.getUrl();
                if ((nowPlaying == null) || (nowPlaying.length() <= 0)) nowPlaying = "";
            }
        }
        // The detail text is passed as the argument to the listening_to string resource, so the
        // final wording and placement come from resources.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Hands one playlist track to SetRingtoneService to install it as a ringtone, notification or
     * alarm sound. It checks, in order, that external storage is mounted, that a playlist and a
     * valid index exist, that the track is not a live stream, and that a ringtone is only set on a
     * device with telephony; each failure shows its own toast.
     */
    private void setItemAsSound(int sectionIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem itemAsRingtone = null;
            if (playlist != null) {
                if (playlist.isValidIndex(sectionIndex)) {
                    itemAsRingtone = playlist.getItem(sectionIndex);
                }
                if (itemAsRingtone != null) {
                    if (itemAsRingtone.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE is refused when hasTelephony reports no phone radio. The
                        // outcome arrives later through the RINGTONE_SET or ERROR broadcast that
                        // onStart registers for.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Let the service do the heavy lifting.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", itemAsRingtone);
                            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is passed through
     * in milliseconds: onCreate and onRestart use 86400000 (one day), while onCreate uses 0 when
     * track info is being shown or fetched. The result comes back as a playlist broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent svc = new Intent("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.action.LOAD", null, this, Audio106122_PlaylistManager.class);
        // The same file name is used by loadPlaylist, expandPlaylist and savePlaylist, so all
        // three work on one stored playlist.
        String playlistFileName = "Audio106122_playlist.json";
        svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", playlistFileName);
        svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /**
     * Attaches the playlist to the list, scrolls back to the saved row and, if a restore is
     * pending, restarts playback. A null listView makes it do nothing at all, including leaving
     * restorePending unchanged.
     */
    void restoreListState(ListView listView) {
        if (listView == null) return;

        // The first call creates the adapter; later calls only swap in the new playlist, so the
        // list keeps its adapter while its contents change.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio106122));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore where we were in the list.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        // Reads the row index and pixel offset that savePlaybackState stored; for example, index 5
        // and top -12 put row 5 twelve pixels above the top edge. With nothing saved, both default
        // to 0, which is the top of the list.
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            int listTop = state.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }

        // restorePending is cleared only once both the playlist and the service exist, so a call
        // made before binding finishes leaves the request for a later call.
        if (restorePending) {
            if (playlist != null) {
                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Playback restarts from track 0 when the service is stopped, or when it is
                    // paused on a different playlist; a service that is playing, or paused on this
                    // same playlist, is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                        // Just restart playing, but from the beginning.
                        playTrack(0);
                    }
                    restorePending = false;
                }
            }
        }
    }

    /**
     * Fills the track-info fields that the info dialog shows. With real stream metadata, the song
     * title goes under the item title after two line separators and a five-line listener and
     * bitrate summary is built; otherwise only the item title is kept. Artist, album and year are
     * always cleared, which hides those rows.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by reference, as a shared sentinel meaning that no
        // metadata was fetched; onPrepareDialog passes it when the URL was already handled.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Lines, in order: online or offline status (any non-zero stream status counts as
            // online), current and unique listeners, peak listeners, max listeners and bitrate,
            // each built from a formatted resource string.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Called when a metadata fetch finishes: clears the loader and pending item first, so a later
     * onSaveInstanceState does not record a fetch in progress, then posts PlayStartRunnable to the
     * UI thread with the result.
     */
    void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new PlayStartRunnable(this, item, metadata));
        }
    }

    /**
     * Shows the shuffle-on drawable only for SHUFFLE; SEQUENTIAL and any other mode both show
     * shuffle-off.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, persists the mode name under PLAYLIST_MODE, and shows the optional feedback
     * toast. A null or empty userFeedback skips the toast, which is how the options-menu path
     * stays silent.
     */
    private void setShuffleMode(PlaylistMode mode, String userFeedback) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // When the activity's playlist was just shuffled, the service's copy is shuffled
                // only if its order differs from it, which avoids reshuffling an order that
                // already matches; without a local playlist, the service's copy is always
                // shuffled.
                boolean needsShuffle = (playlist != null) ? (!servicePlaylist.hasSameOrder(playlist)) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // This settings file holds both PLAYLIST_MODE and REPEAT_MODE, and getPlaylistMode and
        // getRepeatMode read them back from there. commit writes synchronously before returning.
        SharedPreferences appSettings = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
        if (appSettings != null) {
            SharedPreferences.Editor ed = appSettings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((userFeedback != null) && (userFeedback.length() > 0)) {
            showToast(userFeedback);
        }
    }

    /**
     * resId starts as the repeat-off drawable, so a mode not covered by the switch still shows
     * off.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int resId = R.drawable.ic_indicator_repeat_off;
            switch (mode) {
                case ALL_TRACKS:
                    resId = R.drawable.ic_indicator_repeat_all;
                    break;
                case OFF:
                    resId = R.drawable.ic_indicator_repeat_off;
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_indicator_repeat_one;
                    break;
            }
            indicator.setImageDrawable(getResources().getDrawable(resId));
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator and stores the
     * mode name under REPEAT_MODE. Each target is skipped when it is null, but the preference is
     * written regardless.
     */
    private void setRepeatMode(RepeatMode mode, String userFeedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences appSettings = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
        if (appSettings != null) {
            SharedPreferences.Editor ed = appSettings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((userFeedback != null) && (userFeedback.length() > 0)) {
            showToast(userFeedback);
        }
    }

    /**
     * The pause button replaces the play button only when playback is running and the service is
     * playing this activity's playlist; in every other case play is shown. The button references
     * are looked up lazily because onStop or a fresh layout can leave them null.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file path that the
     * cache service maps it to exists on disk.
     */
    boolean isCached(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URL counts as already seen. Any other URL counts as new unless it equals lastHtml, so
     * a repeat request for the same stream skips the metadata fetch.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastHtml)));
    }

    /**
     * Starts playback at playlist index pos: sets it as current, hands the playlist to the
     * service, and sends the play action with TRACK_INDEX. Nothing is sent when the adapter row is
     * null or the service is not bound yet.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // Reads the row from the list adapter, so the adapter must already be set;
        // restoreListState installs it.
        AudioItem track = (AudioItem) getListAdapter().getItem(pos);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", pos);
                startService(svc);
                trackTitleView = null;  // Forces it to be rebound.
                // If the connection has dropped, it binds again with the same intent; otherwise
                // the seek bar is refreshed straight away to reflect the new track.
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Replaces the service's playlist with newPlaylist while keeping the current track and player
     * state. If the service is playing some other playlist that matches neither the old nor the
     * new one, it returns without touching the service, so another list's playback is not
     * hijacked.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only while it still points at the item the
                // service is playing. Otherwise the current item is located in newPlaylist, first
                // as an item and then by URL; for example, a track moving from index 3 to 5 after
                // expansion is found at 5.
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.getUrl());
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index of -1 or one out of range leaves newPlaylist's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state so the list shows the right playing or
                // paused marker for the retained track.
                newPlaylist.setPlayerState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * One Toast is reused and its text replaced, so quickly repeated mode changes update a single
     * toast instead of queuing several.
     */
    private void showToast(String userFeedback) {
        if ((userFeedback != null) && (userFeedback.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(userFeedback);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts; any other value
     * throws IllegalArgumentException. setItemAsSound only passes those three constants.
     */
    private String getSoundTypeName(int type) throws IllegalArgumentException {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cached like the total-time view, so the blinking timer and seek bar updates share one
     * reference.
     */
    final void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and then
     * save it. A shell playlist carrying the folder, modes and owner class is handed over first;
     * the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    final void expandPlaylist() {
        Intent svc = new Intent("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106122_PlaylistManager.class);

        Playlist playlist = new PlaylistBuilder(this)
                .setFolder("Audio106122/playlist_552920_450419_106122")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName()).build();
        if (playlist != null) {
            // The shell playlist is passed through a static setter rather than the intent, and it
            // is set before startService so the service can find it when it handles EXPAND.
            Audio106122_PlaylistManager.setCurrentPlaylist(playlist);
            svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106122_track_files);
            svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106122_track_titles);
            svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106122_track_descriptions);
            svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106122_track_types);
            String playlistFileName = "Audio106122_playlist.json";
            svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", playlistFileName);
            svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(svc);
            // The refresh spinner stays up until hideRefreshProgress is called, at the latest from
            // onStop.
            showRefreshProgress();
        }
        else {
            // With no shell playlist, the current list is redisplayed so the screen still has its
            // adapter and scroll position.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreListState(getListView());
        }
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can store it and onCreate can show it
     * again after rotation.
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
     * Returns the persisted repeat mode, defaulting to OFF when nothing is stored.
     * RepeatMode.valueOf throws IllegalArgumentException for a stored name that is not a constant
     * and never returns null, so the fallbacks below run only when getSharedPreferences returns
     * null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences appSettings = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
        if (appSettings != null) {
            repeatMode = RepeatMode.valueOf(appSettings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else  {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored PLAYLIST_MODE name, SEQUENTIAL when nothing is
     * stored, with the playlist or service fallback reached only without a preferences object.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences appSettings = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
        if (appSettings != null) {
            playlistMode = PlaylistMode.valueOf(appSettings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first visible row and its pixel offset for restoreListState, plus the player state
     * and current track index when a playlist exists. It runs from onPause and before a refresh.
     */
    void savePlaybackState() {
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;
        // The first child is the first visible row; its top is zero or negative when that row is
        // partly scrolled off. An empty list has no child, so the offset stays 0.
        View v = getListView().getChildAt(0);
        if (v != null) {
            listTop = v.getTop();
        }
        // Persist the listView state so it can be restored later.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    int position = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", position);
                }
                editor.commit();
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise true only when the
     * service's playlist is the same playlist as this activity's.
     */
    final boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return isPlaying;
    }

    /**
     * Stops the blinking and forces the time visible, so a pause does not leave the time hidden
     * mid-blink.
     */
    void stopCurrentTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent. It prefers the service's now-playing text plus the
     * URL of a remote track, falls back to the playlist's current item, and finally to the screen
     * title, so the text is never empty.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is skipped so the share text never says listening to
            // nothing.
            if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                nowPlaying = getString(R.string.listening_to, title);
            }
            AudioItem track = audioService.getCurrentItem();
            if ((track != null) && (track.isRemote())) {
                if (nowPlaying.length() > 0) nowPlaying += " ";
                nowPlaying += track.getUrl();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Reached only when the service is missing or has no current track, and the playlist
            // has a current index other than -1.
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, ActionBarThemer.getTitle(this, themeIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return shareIntent;
    }

    /**
     * Puts an indeterminate progress view on the refresh item. Before onCreateOptionsMenu has
     * created that item, it only sets refreshPending, which onCreateOptionsMenu checks to show the
     * spinner later.
     */
    @SuppressWarnings("ConstantConditions")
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
     * Resets the seek bar and the current-time text to the start, looking the seek bar up first if
     * onStop cleared it.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clearing refreshPending even without a menu item cancels a spinner that is still waiting to
     * be shown.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Posted from updateSeekBar one second after each update while playback runs, and removed from
     * the schedule only by not posting it again.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /**
     * Redraws the seek bar, both time labels and the play/pause buttons from the service's state.
     * Controls are enabled only while the service is playing this activity's playlist; otherwise
     * the bar is disabled and everything else is left untouched.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Positions and durations are in milliseconds, so the bar's maximum equals the
                    // track length and progress maps directly onto the current position.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int millisecs = audioService.getPosition();
                    // -1 means the position is unknown, so the bar and label show the start.
                    // Otherwise TimeFormatter produces the text, for example 0:00 at 0 ms.
                    if (millisecs != -1) {
                        seekBar.setProgress(millisecs);
                        String formattedTime = TimeFormatter.formatTime(millisecs);
                        setCurrentTimeText(formattedTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    millisecs = audioService.getDuration();
                    if (millisecs != -1) {
                        String formattedTime = TimeFormatter.formatTime(millisecs);
                        setTotalTimeText(formattedTime);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Update the progress counter if still playing.
                    boolean playing = audioService.isPlaying();
                    // Rescheduling happens only while playing, so a paused track stops the
                    // one-second refresh loop.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new SeekBarListener is attached on each update, replacing the one before, so
                // drags always report to this activity.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the shared JSON file; the
     * playlist is passed through the static setter before the service starts, as in
     * expandPlaylist.
     */
    final void savePlaylist() {
        Intent svc = new Intent("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.action.SAVE", null, this, Audio106122_PlaylistManager.class);
        String playlistFileName = "Audio106122_playlist.json";
        svc.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio106122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    void startCurrentTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both connections are created once per activity instance and receive this activity, so their
     * callbacks can update its fields such as audioService and cacheServiceBound.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    /**
     * Blinks the current-time label through BlinkRunnable; startCurrentTimeBlink and
     * stopCurrentTimeBlink start and stop it.
     */
    ControlsVisibility timeBlinker = new ControlsVisibility(new BlinkRunnable(this));

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service. Previous and next
     * are sent to the service only while it plays this playlist; otherwise they just move the
     * highlighted row. The indicator boxes cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist's current index, or at 0 without a playlist.
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    svc.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", position);
                    svc.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
                    startService(svc);
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.prev) {
                // When this playlist is not the one playing, the previous-track step changes only
                // the list, leaving the service playing whatever it was on.
                boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingCurrentPlaylist) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Change the UI only.
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Change the UI only.
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle_box) {
                // Anything other than SEQUENTIAL toggles back to SEQUENTIAL, so the shuffle box
                // always flips between two states.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat_box) {
                // Tapping the repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast naming each new state.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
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

    /**
     * Handles long-press menu choices. The item id is the list row, and the group id selects the
     * action; recognised groups end as handled, unknown groups defer to super. Every per-track
     * lookup first converts the row into a playlist index.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            // Row plus playlistOffset gives the playlist index; with the offset at 0, row 4 maps
            // to track 4.
            int sectionedPosition = id + playlistOffset;
            switch (item.getGroupId()) {
                case 1:  // Set as ringtone.
                    if (ringtoneEnabled) {
                        setItemAsSound(sectionedPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:  // Set as notification sound.
                    if (notificationEnabled) {
                        setItemAsSound(sectionedPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:  // Set as alarm sound.
                    if (alarmEnabled) {
                        setItemAsSound(sectionedPosition, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:  // Share.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(sectionedPosition);
                            if (track != null) {
                                String nowPlaying = buildNowPlayingText(track);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ActionBarThemer.getTitle(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:  // Track info.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(sectionedPosition);
                        if (track != null) {
                            track.getTrackType().isLiveStream();
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:  // Download and play.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(sectionedPosition);
                        if (track != null) {
                            // Only cacheable, non-live tracks can be downloaded. With the cache
                            // service bound the call is direct; otherwise a DOWNLOAD intent starts
                            // the service with the same URL and the autoplay flag, which is true
                            // for this case and false for the plain download below.
                            if (track.isCacheable() && (!track.getTrackType().isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(track.getUrl(), false, true);
                                }
                                else {
                                    Intent downloadSvc = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.norsafen.tadarusalquran.AudioCacheService.class);
                                    downloadSvc.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", track.getUrl());
                                    downloadSvc.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", true);
                                    startService(downloadSvc);
                                }
                            }
                        }
                    }
                    break;
                case 12:  // Download.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(sectionedPosition);
                        if (track != null) {
                            if (track.isCacheable() && (!track.getTrackType().isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(track.getUrl(), false, false);
                                }
                                else {
                                    Intent downloadSvc = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.norsafen.tadarusalquran.AudioCacheService.class);
                                    downloadSvc.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", track.getUrl());
                                    downloadSvc.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", false);
                                    startService(downloadSvc);
                                }
                            }
                        }
                    }
                    break;
                case 13:  // Cancel.
                    // Cancelling needs a bound cache service; with none, the choice is consumed
                    // and nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(sectionedPosition);
                        if (track != null) {
                            cacheService.cancelDownload(track.getUrl());
                        }
                    }
                    break;
                case 14:  // Play.
                    playTrack(sectionedPosition);
                    break;
                case 15:
                    playTrack(sectionedPosition);
                    break;
                // Pause, stop and delete act only on the track the service is playing from this
                // very playlist; choosing them on any other row is consumed without effect.
                case 16:  // Pause.
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                            if (isCurrentPlaylist && playlist.isCurrentIndex(sectionedPosition)) {
                                audioService.refreshPlaylist();
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:  // Stop.
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                            if (isCurrentPlaylist && playlist.isCurrentIndex(sectionedPosition)) {
                                audioService.refreshPlaylist();
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Delete rewinds: for the current track it seeks the service to 0 and sets the
                // cache index for its URL to 0; for any other track, only the cache index is
                // changed. The list then redraws so rows reflect the change.
                case 18:  // Delete.
                    if ((audioService != null) && (playlist != null)) {
                        boolean jobDone = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isCurrentPlaylist && playlist.isCurrentIndex(sectionedPosition)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String filePath = playlist.getItem(sectionedPosition).getUrl();
                                cacheService.setItemIndex(filePath, 0);
                            }
                            jobDone = true;
                        }
                        else if (cacheService != null) {
                            String filePath = playlist.getItem(sectionedPosition).getUrl();
                            cacheService.setItemIndex(filePath, 0);
                            jobDone = true;
                        }
                        if (jobDone) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:  // Remove.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(sectionedPosition);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.getUrl());
                            }
                            else {
                                Intent removeSvc = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DELETE", null, getApplicationContext(), com.norsafen.tadarusalquran.AudioCacheService.class);
                                removeSvc.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", track.getUrl());
                                startService(removeSvc);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's result directly, skipping handled=true below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the player controls into their stub, wires every button to this
     * listener, applies the theme and background, restores saved dialog state, and decides how the
     * playlist is obtained. Service binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        ViewStub musicPlayerStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicPlayerStub != null) {
            musicPlayerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated view, so the controls are later found
            // by their inner ids.
            musicPlayerStub.setInflatedId(View.NO_ID);
            View playerView = musicPlayerStub.inflate();
            if (playerView == null) {
                musicPlayerStub.setVisibility(View.GONE);
            }
            else {
                TextView titleText = (TextView) playerView.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a malformed string; the
                        // catch keeps the layout's color in that case.
                        int titleTextColorData = Color.parseColor("#bebebe");
                        titleText.setTextColor(titleTextColorData);
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color.
                    }
                }
            }
        }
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
        View indicatorShuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        View indicatorRepeatButton = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }
        // Resolved once per instance; onStart reuses it to refresh the theme.
        if (themeIndex == -1) {
            themeIndex = ActionBarThemer.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean showTitle = false;
            boolean useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "list");
            ActionBarThemer.setupActionBar(actionBar, showTitle, useHomeAsUp);
            ActionBarThemer.applyTheme(this, actionBar, themeIndex);
        }
        ListView listView = getListView();
        // Long-press on any row then goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            int id = R.drawable.audio106122_background_image;
            ImageLoader.loadBackground(backgroundImage, getResources(), id);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // An ARGB value whose alpha byte 0x7f makes the overlay about half transparent over
            // the background image.
            int color = 0x7f333333;
            frostingView.setBackgroundColor(color);
        }

        // Restore the last state if applicable.
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog fields and refresh flags saved in onSaveInstanceState; a
        // saved GettingTrackInfo item marks a fetch that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared unconditionally, so a recreated screen never restarts playback on its own.
        restorePending = false;

        // If the manager is not already busy with this playlist, the playlist is obtained now;
        // otherwise a broadcast from the running load or expansion will deliver it.
        if (!Audio106122_PlaylistManager.isLoadingOrExpanding(this)) {
            // Try to load the saved playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio106122_track_types, R.array.Audio106122_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A one-day limit is used normally; 0 is passed when track info is being shown or
                // fetched, and its effect is decided by the playlist manager.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {  // Build it from the track resource arrays.
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the persisted modes, then shown immediately.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio106122/playlist_552920_450419_106122")
                        .setTracks(this,
                                R.array.Audio106122_track_files,
                                R.array.Audio106122_track_titles,
                                R.array.Audio106122_track_descriptions,
                                R.array.Audio106122_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                                .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClassName(getClass().getName()).build();
                restoreListState(listView);
            }
        }
        else {
            // A fresh start while the manager is busy still needs to know whether the refresh
            // action applies; after rotation these flags were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio106122_track_types, R.array.Audio106122_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio106122_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout);
        ActivityBinder.bindActivity(this);

        // Read once at creation; -1 remains if no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row as its item id and its
     * action as its group id, which onContextItemSelected relies on. Rows outside the playlist get
     * no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int sectionedPosition = info.position + playlistOffset;
        if ((playlist != null) && (playlist.isValidIndex(sectionedPosition))) {
            AudioItem item = playlist.getItem(sectionedPosition);
            if (item != null) {
                String title = item.getTitle();
                menu.setHeaderTitle(title);
                // Track info is offered only for a row that has an item; group 6 leads to the
                // getting-track-info progress dialog.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setItemAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 is About, 2 shows track info and 3 is the progress dialog shown while info is
     * fetched. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:  // About.
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:  // Track info.
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it each time
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListenerAlt(this))
                        .setOnCancelListener(new PlaybackCancelListenerAlt(this))
                        .create();
                break;
            case 3:  // Getting track info.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DownloadCancelListenerAlt(this));
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, configures the share provider with a share intent built at inflation
     * time, then adds the default menu. The refresh item is kept, and a pending spinner shown on
     * it, only when needRefreshAction is set.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // Keeping a reference to the refresh item is what lets showRefreshProgress attach the
        // spinner; removing the item leaves refreshMenuItem null so later calls only set the
        // pending flag.
        if (needRefreshAction) {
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

    /**
     * Cancels any running track-info task, drops the service reference and clears the background
     * drawables so the image view stops referencing them.
     */
    @SuppressWarnings("deprecation")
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

    /**
     * Any tap on a row plays that track; a negative playlist index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long row_id) {
        int sectionedPosition = position + playlistOffset;
        if (sectionedPosition >= 0) {
            playTrack(sectionedPosition);
        }
        super.onListItemClick(listView, view, position, row_id);
    }

    /**
     * Handles the options menu. Stop, the repeat entries (only with a playlist), go-to-current,
     * refresh and share return handled; anything not handled is offered to ActionBarThemer and
     * then to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Shuffle entries apply the mode but report unhandled, so the item still passes
            // through ActionBarThemer and super.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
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
            // The list scrolls to the current track only while the service has a current track
            // from this playlist; every other case falls through to the no-current-track toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack()) {
                        getListView().setSelection(playlist.getCurrentIndex() - playlistOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first so restoreListState can return to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            default:
                break;
        }
        return handled || ActionBarThemer.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state every time the screen leaves the foreground, then
     * resets configChanging.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills a dialog each time it is shown. The track-info dialog copies the stored fields into
     * its views; the progress dialog starts the matching background task for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:  // Track info.
                // Fields are copied only when showingTrackInfo is set; otherwise the dialog keeps
                // whatever it last showed.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        View view;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                textView.setText(trackInfoTitle);
                            }
                            else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Each optional field follows the same pattern: heading, divider line and
                        // text are shown together when the value is non-empty and all hidden
                        // otherwise. After setTrackInfo, artist, album and year are always hidden.
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted rather than applied directly, so it runs
                                // after the dialog has been laid out.
                                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new ScrollRunnableAlt(this, scrollView));
                                }
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Chooses a loader by track kind: stream metadata for live streams, asset info for
            // bundled assets, file info for everything else. Each task is stored in
            // trackInfoLoader so onDestroy can cancel it.
            case 3:  // Getting track info.
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    if (item.getTrackType().isLiveStream()) {
                        // A URL seen before skips the network fetch and posts empty metadata,
                        // which setTrackInfo treats as no metadata.
                        if (isNewHtml(item.getUrl())) {
                            trackInfoItem = item;
                            AudioErrorListenerAlt listener = new AudioErrorListenerAlt(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.getUrl()});
                        }
                        else {
                            StreamMetadata metadata = StreamMetadata.empty();
                            postTrackInfo(item, metadata);
                        }
                    }
                    else {
                        trackInfoItem = item;
                        PlaybackInfoListenerAlt listener = new PlaybackInfoListenerAlt(this, item);
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoLoader = task;
                            try {
                                String fileName = item.getUrl();
                                // Asset paths are relative to the playlist folder; for example,
                                // "a.mp3" in folder "X" opens "X/a.mp3". Without a playlist, the
                                // built-in folder name is used.
                                String audioFolder = playlist != null ? playlist.getFolder() : "Audio106122/playlist_552920_450419_106122";
                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackRunnableAlt(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.getUrl()});
                        }
                    }
                }
                else {
                    // Without an item to look up, an error runnable is posted to the UI thread.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnableAlt(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
     * is shown; missing menu items are skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                int id;
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = modeMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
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
                        break;
                }
                MenuItem subItem = modeMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When returning to an expandable playlist, it repeats whatever the manager last recorded: an
     * expanded playlist is expanded again, while a saved one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio106122_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Only the list scroll state is taken here; it is applied in onResume, after the adapter has
     * been set.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * listState is applied once and cleared, so a later resume does not jump back to an old scroll
     * position.
     */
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
     * Marks a configuration change; onPause resets the flag to false.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state and everything needed to rebuild the track-info dialog and the
     * refresh state after recreation. The keys must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is open; otherwise the last value
        // is not saved here.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes theme and play mode, binds the audio and cache services if they are not already
     * bound, registers the service, ringtone and playlist receivers, and redraws the seek bar.
     * onStop undoes each binding and registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBarThemer.refreshTheme(getSupportActionBar(), themeIndex);

        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service, creating it if needed.
        if (!serviceConnected && !bindRequested) {
            // Set before binding so a second onStart during the asynchronous bind does not bind
            // again.
            bindRequested = true;
            Intent svc = new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this,
                    com.norsafen.tadarusalquran.AudioService.class);
            svc.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is expected to set cacheServiceBound; until it does, each onStart
        // binds again.
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED");
            filter.addAction("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.norsafen.tadarusalquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio106122AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsafen.tadarusalquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio106122SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Delivers loaded, not-loaded, saved, expanded and error results from the playlist
        // manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio106122PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs even before the service connects; with no service, the bar is simply disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the list cache task, unbinds both services, unregisters all three receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean savingOrExpanding = Audio106122_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }
        if (listCacheTask != null) {
            listCacheTask.cancel(true);
            listCacheTask = null;
        }
        // Unbinding happens only after a successful connection; bindRequested is cleared at the
        // same time so the next onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // These views are looked up again on next use, since setTrackTitle and updateSeekBar fetch
        // them when the fields are null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
}
