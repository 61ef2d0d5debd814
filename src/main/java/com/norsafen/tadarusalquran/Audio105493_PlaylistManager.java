/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file and checks its age,
 * EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE writes
 * the current playlist to a file. The static current playlist carries data between actions: LOAD
 * and EXPAND replace it, while EXPAND and SAVE read it. Each step records its status in shared
 * preferences, so other components can poll it through the static helpers, and each result is
 * announced by a broadcast carrying a file name, playlist id or status. CANCEL is handled on the
 * main thread in onStartCommand, so it can stop work already running on the worker thread.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 *      This service loads, expands and saves playlist files.</p>
 */

public class Audio105493_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service in the process and read by other components through
     * getCurrentPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the file object of the latest load or save in a field so that onStartCommand and
     * onDestroy, which run on the main thread, can mark it cancelled; volatile makes that write
     * visible to the worker thread.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistBuilder expander;
    /**
     * Raised by CANCEL on the main thread and checked by LOAD and EXPAND; no shown code lowers it
     * again within this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus, used for the STATUS extra of broadcasts
     * and for the saving check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio105493_PlaylistManager() {
        super("Audio105493_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads and is fresh, otherwise null; the caller tells
     * the failure cases apart by the status set here (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // With the default maxAge of 86,400,000 ms, a file stamped two days ago has an
                    // age of 172,800,000 and is STALE, and a timestamp in the future gives a
                    // negative age that is also STALE; a maxAge of zero or less turns the age
                    // check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status name and returns UNKNOWN when the key is absent; valueOf expects
     * a constant name as written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.norsafen.tadarusalquran.Audio105493.PlaylistManager", MODE_PRIVATE);
        return preferences != null && preferences.contains("STATUS") ?
                PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : status;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast; otherwise it moves through SAVING to SAVED and broadcasts PLAYLIST_SAVED with the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the store is replaced, so onDestroy will not cancel this write; a
        // CANCEL intent still marks it cancelled.
        setStatus(PlaylistStatus.SAVING);
        store = new PlaylistFile(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.norsafen.tadarusalquran.Audio105493.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers call setStatus before this method; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, so callers need only a context and do not bind to
     * the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the store is left to finish; otherwise a pending or running
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }

        // An expansion is cancelled whatever the status is.
        if (expander!= null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued; CANCEL is caught
        // here because onHandleIntent takes intents one at a time, so it would see a CANCEL only
        // after the current work ends.
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.action.CANCEL".equals(action)) {
                // Raise cancel flag.
                cancelled = true;
                // Signal store and/or expander to stop.
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Service stops itself only during this "cancel" action. In all other actions
                // (e.g. load, expand), Android stops this service after calling
                // onHandleIntent().
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is then queued for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives {@link Intent}'s that identify commands for this service to
     * perform.
     * @param intent the {@link Intent} describing the service to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename;

        if (intent != null) {
            action = intent.getAction();

            // LOAD
            if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                // When no maximum age is given, one day is used.
                long maxAge = intent.getLongExtra(
                        "com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back; a cancelled builder left
                    // from an earlier expand also counts.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist is valid.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays FRESH from loadPlaylist; only the static playlist and
                            // the broadcast change here.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Playlist is null.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why nothing loaded, for example STALE
                        // or NOT_FOUND as set by loadPlaylist.
                        broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No file name given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } // if LOAD
            else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.action.EXPAND".equals(action)) {
                boolean saveAfterExpand = false;
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist that the last load or expand left in the static
                // field.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    String unexpandedId = unexpanded.getId();
                    // The four ids default to 0 and must name string-array resources;
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(
                            "com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(
                            "com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                    // An empty file name forces false, but a null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    saveAfterExpand =
                            "".equals(filename) ? false : intent.getBooleanExtra(
                                    "com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A cancel raised before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        // Expand was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.getId());
                        return;
                    } else if (unexpanded != null) {
                        // Expand current playlist.
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistBuilder(unexpanded.getId(), unexpanded.getFolder());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The rebuilt playlist keeps the id and folder given to the
                                // builder and copies the source, owner class, repeat mode,
                                // playlist mode and options, then adds tracks from the four arrays
                                // of file names, titles, descriptions and track types.
                                playlist = expander.setSource(unexpanded.getSource()).setOwnerClassName(unexpanded.getOwnerClassName())
                                        .setRepeatMode(unexpanded.getRepeatMode())
                                        .setPlaylistMode(unexpanded.getPlaylistMode())
                                        .setOptions(unexpanded.getOptions())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if ((expander != null && expander.isCancelled())) {
                        // Expand was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }  else if (playlist != null) {
                        // Playlist is now expanded and valid.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later SAVE writes the expanded
                            // version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Playlist is null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                } else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // if EXPAND
            else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves whatever the static playlist holds; when it is null, savePlaylist
                    // reports ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    filename = intent.getStringExtra(
                            "com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                    savePlaylist(currentPlaylist, filename);
            } // if SAVE
            else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; CANCEL is handled in onStartCommand().
            } // if CANCEL
        }
    }  // onHandleIntent()
}
