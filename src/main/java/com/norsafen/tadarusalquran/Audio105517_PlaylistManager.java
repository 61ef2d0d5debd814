package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves playlists on a background thread.
 *
 * To load a playlist, start the service with <code>ACTION_LOAD</code> and
 * put the playlist filename in <code>EXTRA_FILENAME</code>.
 * <code>EXTRA_MAX_AGE_MILLISECS</code> may give the maximum age of the saved
 * playlist (one day by default); an older playlist is treated as stale and
 * is not loaded.
 * 
 * To expand the current playlist, start the service with
 * <code>ACTION_EXPAND</code> and put the resource IDs of the string-arrays
 * in <code>EXTRA_FILES_RES_ID</code>, <code>EXTRA_TITLES_RES_ID</code>,
 * <code>EXTRA_DESCRIPTIONS_RES_ID</code> and
 * <code>EXTRA_TRACK_TYPES_RES_ID</code>.  If
 * <code>EXTRA_SAVE_AFTER_EXPANDING</code> is true and
 * <code>EXTRA_FILENAME</code> is not empty, the expanded playlist is saved
 * to that file.
 * 
 * To save the current playlist, start the service with
 * <code>ACTION_SAVE</code> and <code>EXTRA_FILENAME</code>.
 * 
 * The results are broadcast with the following intent actions:
 * 
 * <ul>
 *   <li><code>BROADCAST_PLAYLIST_LOADED</code> - sent when a playlist file
 *       has been loaded; <code>EXTRA_FILENAME</code> names the file and the
 *       playlist is available via <code>getPlaylist()</code></li>
 *   <li><code>BROADCAST_PLAYLIST_NOT_LOADED</code> - sent when the requested
 *       playlist could not be loaded; <code>EXTRA_STATUS</code> gives the
 *       reason and <code>EXTRA_FILENAME</code> names the file</li>
 *   <li><code>BROADCAST_PLAYLIST_EXPANDED</code> - sent when a playlist has
 *       been expanded; <code>EXTRA_PLAYLIST_ID</code> is the playlist's ID
 *       and the playlist is available via <code>getPlaylist()</code></li>
 *   <li><code>BROADCAST_PLAYLIST_SAVED</code> - sent when a playlist has
 *       been saved to the file named in <code>EXTRA_FILENAME</code></li>
 *   <li><code>BROADCAST_ERROR</code> - sent when an operation failed or was
 *       cancelled; <code>EXTRA_STATUS</code> gives the status</li>
 * </ul>
 */
public class Audio105517_PlaylistManager extends IntentService {

    /* Constants */
    public static final String BROADCAST_ERROR                  = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED        = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS                     = "com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME                   = "com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID               = "com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID                = "com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * 1 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int and is widened to long when
	 * passed as the default to getLongExtra.
	 */
	private static final int ONE_DAY_IN_MILLISECONDS = (1 * 24 * 60 * 60 * 1000);
	private static final String ACTION_LOAD = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL = "com.norsafen.tadarusalquran.Audio105517.PlaylistManager.action.CANCEL";

    /* Static members */
    private static Playlist currentPlaylist;

    /* Instance members */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistBuilder expander;

    public Audio105517_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio105517_PlaylistManager");
    }

    /**
     * Gets the playlist most recently loaded or expanded by the service.
     *
     * @return Playlist most recently loaded or expanded by the service.
     */
    static Playlist getPlaylist() {
        // Returns null until a load or expansion has succeeded or setPlaylist has been called.
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a JSON file.
     *
     * @param filename Filename of the JSON file
     * @param oldestMillisecs Maximum age of the saved playlist; 0 or less for no limit
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, long oldestMillisecs) {
        Playlist playlist = null;
        // A new store is created for each load, so onDestroy and cancel act on the file currently
        // being read.
        playlistStore = new PlaylistFile();

        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Age is measured from the time captured before load(), so the time spent
                    // reading the file does not count. For example, a playlist saved 25 hours ago
                    // gives an age of 90,000,000 ms. That exceeds the default 86,400,000 and is
                    // stale.
                    long age = now - playlistStore.timestamp;

                    // A negative age means the saved timestamp lies in the future, for example
                    // after the device clock moved back, and is also treated as stale. An
                    // oldestMillisecs of zero or less skips the age check entirely.
                    if (oldestMillisecs > 0
                        && (age < 0 || age > oldestMillisecs)
                        ) {
                        /* Playlist is stale */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        /* get playlist from JSON */
                        playlist = playlistStore.toPlaylist(this);
                        // FRESH is set only when the playlist passed the age check and was
                        // converted.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                /* file not found, no saved playlist exists */
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Status of the service (and the playlist it's working on).
     *
     * @return status Current PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reported when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
            Audio105517_PlaylistManager.PREFS_NAME,
            Context.MODE_PRIVATE
        );

        /* Service puts status code in shared settings */
        if (settings != null
            && settings.contains(PREFS_STATUS_KEY)
            ) {
            String statusName = settings.getString(
                PREFS_STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()
            );
            // The stored name must match a PlaylistStatus constant exactly. valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Sets the current PlaylistManager playlist.
     *
     * @param playlist Playlist to make current
     */
    static void setPlaylist(Playlist playlist) {
        Audio105517_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a JSON file.
     *
     * @param filename Filename of the JSON file
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null
            && filename != null
            && !"".equals(filename)
            ) {
            setStatus(PlaylistStatus.SAVING);

            // The previous store reference is replaced, so onDestroy checks this save's store. Its
            // SAVING status keeps onDestroy from cancelling it.
            playlistStore = new PlaylistFile(playlistToSave);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        Audio105517_PlaylistManager.BROADCAST_PLAYLIST_SAVED
                    );
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                        Audio105517_PlaylistManager.EXTRA_FILENAME,
                        filename
                    );
                    this.sendBroadcast(broadcastIntent);
                    // Return here so that a successful save does not fall through to the error
                    // path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reports the status of the service through the shared settings.
     *
     * @param status PlaylistStatus indicating how loading/expansion is going.
     */
    private void setStatus(PlaylistStatus status) {
        // This field is kept alongside the preference because broadcastError and the not-loaded
        // broadcast read it for EXTRA_STATUS.
        this.status = status;
    
        /* Put code in preferences for clients to check */
        SharedPreferences settings = getSharedPreferences(
            Audio105517_PlaylistManager.PREFS_NAME,
            Context.MODE_PRIVATE
        );

        /* Store the status */
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                // commit() writes synchronously, so readStatus in other components sees this
                // status before the worker moves on. apply() would write in the background.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            Audio105517_PlaylistManager.BROADCAST_ERROR
        );
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one last passed to setStatus, so callers set it before
        // broadcasting.
        broadcastIntent.putExtra(
            Audio105517_PlaylistManager.EXTRA_STATUS,
            status.name()
        );

        if (filename != null) {
            broadcastIntent.putExtra(
                Audio105517_PlaylistManager.EXTRA_FILENAME,
                filename
            );
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(
                Audio105517_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlistId
            );
        }

        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Indicates whether the PlaylistManager service is currently expanding
     * a playlist.
     *
     * @param context ContextWrapper from which to get settings
     * @return boolean indicating whether expansion is underway
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        
        // The status comes from preferences and persists after the service stops, so this reports
        // the last committed value.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * Indicates whether the PlaylistManager service is currently loading
     * or expanding a playlist.
     *
     * @param context ContextWrapper from which to get settings
     * @return boolean indicating whether loading or expansion is underway
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        
        // True for either state, since both replace or fill the current playlist.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING
            ) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    /**
     * Indicates whether the PlaylistManager service is currently saving
     * or expanding a playlist.
     *
     * @param context ContextWrapper from which to get settings
     * @return boolean indicating whether saving or expansion is underway
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        
        // True for either state, since expansion can end in a save.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING
            ) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /* If loading is underway (and not saving) when destroyed, cancel it */
        if (status != PlaylistStatus.SAVING
            && playlistStore != null
            && (
                playlistStore.isPending() 
                || playlistStore.isRunning()
            )
            ) {
            playlistStore.state = TaskState.CANCELLED;
        }

        /* If expansion is underway when destroyed, cancel it */
        if (expander != null
            && (
                expander.isPending()
                || expander.isRunning()
            )
            ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called by <code>IntentService</code>, on its worker thread, for each
     * intent passed to <code>startService</code>.
     *
     * @param intent Intent passed to <code>startService</code>.
     */    
    @Override
    protected void onHandleIntent(Intent intent) {
        /* Only proceed if event is valid */
        if (intent != null) {
            String action = intent.getAction();

        	if (ACTION_LOAD.equals(action)) {
                /* Start on a fresh slate */
                setStatus(PlaylistStatus.LOADING);

                /* Get filename from extras */
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                /* Get maximum age of playlist in millisecs */
                long oldestMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);

                if (filename != null
                    && !"".equals(filename)
                    ) {
                    Playlist playlist = this.loadPlaylist(filename, oldestMillisecs);

                    // Cancellation is checked after load() returns, so a cancel that arrived
                    // during loading is reported as CANCELLED_LOADING even if a playlist was
                    // produced.
                    if (!cancelled
                        && (
                            playlistStore == null
                            || !playlistStore.isCancelled()
                        )
                        && (
                            expander == null
                            || !expander.isCancelled()
                        )
                        ) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getPlaylist() get the new one. It is only
                                // replaced on success.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as a loading error, without touching
                    // the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                /* Start on a fresh slate */
                setStatus(PlaylistStatus.EXPANDING);

                /* Get the current playlist */
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    String id = originalPlaylist.getId();

                    /* Get resource IDs of string arrays from extras */
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    /* get other extras that may be relevant */
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resources are read, so a cancel received before this
                    // point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.getId());
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new PlaylistBuilder(originalPlaylist.getId(), originalPlaylist.getFolder());
                            
                            if (expander != null) {                                
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlist = expander
                                    .setSource(originalPlaylist.getSource()).setOwnerClassName(originalPlaylist.getOwnerClassName())
                                    .setRepeatMode(originalPlaylist.getRepeatMode())
                                    .setPlaylistMode(originalPlaylist.getPlaylistMode())
                                    .setCurrentIndex(originalPlaylist.getCurrentIndex())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if build() returned a playlist.
                    if (expander != null
                        && expander.isCancelled()
                        ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            this.sendBroadcast(broadcastIntent);
                        }

                        // Saving starts only after EXPANDED has been broadcast. The status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Expansion needs a current playlist from an earlier load or setPlaylist.
                    // Without one it fails with no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /* Start on a fresh slate */
                setStatus(PlaylistStatus.SAVING);
                
                /* Save the currentPlaylist out to the file specified in the extras */
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand */
            }        	
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread, so cancel requests take effect here, while the worker may still be busy.
                // That is why these fields are volatile.
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // store or expander still pending or running.
                stopSelf();
            }
        }
    	// The cancel intent is still handed to IntentService and queued, so onHandleIntent sees it
    	// later and ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
