/*
 * Loads, expands and saves a playlist as an IntentService, handling one intent at a time on a
 * worker thread and reporting each outcome by broadcast. The playlist that was last loaded or
 * expanded lives in a static field shared with other components. Each phase is written to private
 * SharedPreferences so that static helpers can query it from any context. LOAD reads a named file
 * and accepts it only if it is younger than a maximum age. EXPAND appends tracks from string-array
 * resources to the current playlist and can then save it, and SAVE writes the current playlist.
 * CANCEL is caught in onStartCommand on the main thread, where it sets flags and cancels running
 * tasks before stopping the service.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio104865_PlaylistManager extends IntentService {
    /**
     * This is static, so it outlives each service instance. EXPAND and SAVE both work on it, and
     * outside code sets it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile playlistFile = null;
    private volatile PlaylistBuilder expander = null;
    /**
     * Only CANCEL sets this, and nothing shown resets it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    public Audio104865_PlaylistManager() {
        super("Audio104865_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is fresh, and sets the matching status in each case.
     * A maxAgeInMillis of zero or less turns off the age check. For example, with the default of
     * 86,400,000 and a timestamp 25 hours old, age is 90,000,000, which is greater than the
     * maximum, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String name, long maxAgeInMillis) {
        Playlist PL = null;

        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, name);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;

                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale.
                    if ((maxAgeInMillis > 0) && ((age < 0) || (age > maxAgeInMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        PL = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // A cancelled load is first marked ERROR_LOADING here, and onHandleIntent then
                    // replaces that with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException FNFE) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException IOE) {
                IOE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return PL;
    }

    /**
     * Returns UNKNOWN if no status has ever been written. valueOf throws IllegalArgumentException
     * if the stored text is not the name of a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsPlaylistManager = context.getSharedPreferences("com.norsafen.tadarusalquran.Audio104865.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefsPlaylistManager != null) && (prefsPlaylistManager.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefsPlaylistManager.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is included because an expand ends in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) &&
                    (playlistFile.isRunning() || playlistFile.isPending())) {
                // The file task is cancelled by writing its state directly, while the expander is
                // cancelled through cancel().
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist PL = null;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String strFilename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                // The default is 24*60*60*1000 = 86,400,000 ms, which is one day.
                long maxAgeInMillis = intent.getLongExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((strFilename == null) || "".equals(strFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFilename, null);

                    // No valid filename, so can't work without it.
                } else {
                    PL = loadPlaylist(strFilename, maxAgeInMillis);

                    // The flags are checked after the load because a CANCEL on the main thread can
                    // change them while the load is running.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFilename, null);
                    } else {
                        if (PL != null) {
                            Intent i = new Intent();
                            i.setAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed load
                            // leaves the previous one in place.
                            currentPlaylist = PL;
                            i.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", strFilename);
                            sendBroadcast(i);
                        } else {
                            Intent i = new Intent();
                            i.setAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            i.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", strFilename);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources = null;
                String playlistId = null;

                // EXPAND needs a playlist that a LOAD or setCurrentPlaylist has already provided.
                // Without one, it ends as ERROR_EXPANDING with no filename or id extras.
                PL = currentPlaylist;

                if (PL != null) {
                    playlistId = PL.getId();

                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException. All four ids must therefore be
                    // supplied.
                    int filesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String strFilename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(strFilename) && intent.getBooleanExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, PL.getId());

                        PL = null;
                        return;
                    } else if (PL != null) {
                        if ((resources = getResources()) != null) {
                            expander = new PlaylistBuilder(PL.getId(), PL.getFolder());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist copies the source, owner class name, repeat
                                // mode, playlist mode and existing tracks, then adds the tracks
                                // from the four arrays after them.
                                PL = expander.
                                        setSource(PL.getSource()).setOwnerClassName(PL.getOwnerClassName()).
                                        setRepeatMode(PL.getRepeatMode()).
                                        setPlaylistMode(PL.getPlaylistMode()).
                                        setTracks(PL.getTracks()).
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            } else {
                                PL = null;
                            }
                        } else {
                            PL = null;
                        }
                    }

                    // Cancellation is checked after build because onStartCommand can call
                    // expander.cancel() while build is running.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (PL != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (PL != null) {
                            Intent i = new Intent();
                            i.setAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = PL;
                            i.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", PL.getId());
                            sendBroadcast(i);
                        }

                        // On this path the status goes from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(PL, strFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist or the filename is missing, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME"));
            } else if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancellation reaches work
     * that is already running. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.norsafen.tadarusalquran.Audio104865.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null)
                playlistFile.state = TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // Stopping here lets onDestroy run, which repeats the cancellation of any task still
            // running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Success returns early. A null playlist, a null or empty filename, and an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist PL, String strFilename) {
        if ((PL != null) && (strFilename != null) && !"".equals(strFilename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistFile(PL);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, strFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", strFilename);
                    sendBroadcast(i);
                    return;
                } catch (IOException IOE) {
                    IOE.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(strFilename, null);
    }

    /**
     * commit writes synchronously, so getStatus called from another context sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefsPlaylistManager = getSharedPreferences("com.norsafen.tadarusalquran.Audio104865.PlaylistManager", Context.MODE_PRIVATE);
        if (prefsPlaylistManager != null) {
            SharedPreferences.Editor prefsPlaylistManagerEditor = prefsPlaylistManager.edit();

            if (prefsPlaylistManagerEditor != null) {
                prefsPlaylistManagerEditor.putString("STATUS", status.name());
                prefsPlaylistManagerEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so each caller sets the status before calling this. A
     * null filename or id means that extra is left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }
}
