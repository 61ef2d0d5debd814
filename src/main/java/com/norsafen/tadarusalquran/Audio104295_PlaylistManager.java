/*
 * Runs playlist load, expand and save jobs as a queued background service and reports each outcome
 * through broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time in onHandleIntent.
 * That method reads or replaces the static currentPlaylist, hands file work to PlaylistFile and
 * track expansion to PlaylistBuilder. Every status change goes through setStatus, which writes
 * both a field and private SharedPreferences, so the static query methods can report progress from
 * any ContextWrapper without a reference to the service. A CANCEL intent takes effect in
 * onStartCommand as soon as it arrives: it flags the service and signals any running file or
 * builder task before stopping.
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

public class Audio104295_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers in the same process;
     * LOAD and EXPAND replace it on success, while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, by a CANCEL intent in onStartCommand; the worker thread checks it
     * between steps, and a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the persisted status for this instance; it is what broadcastError and the
     * not-loaded broadcast put in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds whichever load or save task was created last.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistExpander;

    public Audio104295_PlaylistManager() {
        super("Audio104295_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // The file task is not signalled while a save is in progress, so a save already under way
        // is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = TaskState.CANCELLED; // Signal the task to stop
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Reads the persisted status rather than a live instance, so it works even when no service
     * instance exists.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has ever been stored. The stored text must be a
     * PlaylistStatus name, which setStatus guarantees because it writes status.name().
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.norsafen.tadarusalquran.Audio104295.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }
    
    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(
                "com.norsafen.tadarusalquran.Audio104295.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The current status name goes with every error broadcast so receivers can tell NOT_FOUND,
     * CANCELLED_LOADING, ERROR_SAVING and the rest apart; filename and id extras are added only
     * when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.ERROR");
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
     * Loads a playlist from the given file. If the playlist didn't exist, was out of date
     * or could not be loaded, null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist playlist = null;
        long timestamp;
        long age;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so a slow load does not inflate the computed
                // age.
                timestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    age = (timestamp - playlistFile.timestamp);
                    // A maxAgeMs of zero or less turns the age check off. With the default of one
                    // day (86,400,000 ms), a file stamped 90,000,000 ms ago gives age > maxAgeMs
                    // and is STALE. A file stamped in the future gives a negative age and is also
                    // treated as STALE.
                    if (maxAgeMs > 0
                            && (age < 0 || age > maxAgeMs)) { // Make sure age of file < maxAgeMs
                        setStatus(PlaylistStatus.STALE);
                        playlist = null; // Too old
                    }                       
                    else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); // Loaded okay
                    }
                }
                else { // Cancelled or failed
                    playlist = null; 
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                final Intent intent = new Intent();
                intent.setAction("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent); 
                
                // Returning here keeps the success path from falling through to the error status
                // and broadcast; an IOException does fall through.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.action.LOAD".equals(action)) {
                // Status is set before any work so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                // Maximum age of the playlist in milliseconds; defaults to one day
                final long maxAgeMs = intent.getLongExtra(
                        "com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked after the load finishes, so a playlist that loaded
                    // fine is still discarded and currentPlaylist left unchanged if CANCEL arrived
                    // meanwhile.
                    if (!cancelled && 
                            (playlistFile == null || !playlistFile.isCancelled()) && 
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) { // Playlist loaded okay
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(
                                        "com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Store new playlist object
                                currentPlaylist = playlist;
                                // Broadcast new filename
                                playlistLoadedIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", 
                                        filename); 
                                sendBroadcast(playlistLoadedIntent);  
                            }
                        }
                        else { // Playlist doesn't exist, is out of date, 
                            // or there was an error loading the playlist
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                    "com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(
                                    "com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", 
                                    status.name());
                            playlistNotLoadedIntent.putExtra(
                                    "com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else {
                        /** Cancelled. */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else { // No filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is copied to a local so the rest of this expansion uses one
                // template even if currentPlaylist is replaced meanwhile.
                final Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    final String id = templatePlaylist.getId();
                    Playlist playlist = null;
                    // Get extras from intent:
                    final int dirsResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Filename to save it to after expanding:
                    final String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // set it reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean updateFile = !"".equals(filename) && intent.getBooleanExtra(
                            "com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
	                    
                    // An early cancel returns before any builder is created, so none of the
                    // resource arrays are read.
                    if (cancelled) { // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.getId());
                        return;
                    }
                    else if (templatePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the template's id and folder and copies its
                            // tracks, modes, options, source and owner class. It then adds tracks
                            // from the four resource arrays before build() produces the new
                            // playlist.
                            playlistExpander = new PlaylistBuilder(templatePlaylist.getId(), templatePlaylist.getFolder());
                            if (playlistExpander != null) {
                                final String[] dirs = resources.getStringArray(dirsResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = playlistExpander
                                        .setTracks(templatePlaylist.getTracks())
                                        .setRepeatMode(templatePlaylist.getRepeatMode())
                                        .setPlaylistMode(templatePlaylist.getPlaylistMode())
                                        .setOptions(templatePlaylist.getOptions()).setSource(templatePlaylist.getSource()).setOwnerClassName(templatePlaylist.getOwnerClassName())
                                        .addTracks(dirs, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The builder's own cancelled state is checked, since cancel() on it can
                    // interrupt build() and leave playlist unusable even though the service-level
                    // flag was clear when expansion began.
                    if (playlistExpander != null && playlistExpander.isCancelled()) { // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                                
                        if (playlist != null) { // Playlist expanded okay
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    "com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store new playlist object
                            currentPlaylist = playlist;
                            // Broadcast the playlist id
                            playlistExpandedIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", 
                                    playlist.getId()); 
                            sendBroadcast(playlistExpandedIntent);  
                        }
                        // Saving happens only after the expanded broadcast. The status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (updateFile) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else { // Couldn't expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else { // No playlist exists to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread when the intent is delivered, not when the
            // worker queue reaches it, so CANCEL can interrupt a LOAD or EXPAND already running in
            // onHandleIntent.
            if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Setting the task state is how the running file task is told to stop;
                    // loadPlaylist then sees isCancelled() and onHandleIntent reports
                    // CANCELLED_LOADING.
                    playlistFile.state = TaskState.CANCELLED; // Signal the task to stop
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, where
        // CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
