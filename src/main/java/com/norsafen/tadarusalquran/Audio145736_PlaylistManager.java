/*
 * Runs as a background service that loads, expands and saves one shared audio playlist.
 * IntentService handles one request intent at a time on its worker thread, and each outcome is
 * announced by broadcast. LOAD reads a PlaylistFile and keeps it only if its timestamp is recent
 * enough. EXPAND builds a new playlist from the current one plus tracks from string array
 * resources, and can save it afterwards; SAVE writes the current playlist. Progress goes through
 * setStatus into a field and into private shared preferences, where static helpers can read it; a
 * CANCEL intent is caught in onStartCommand and flags the running file or builder task.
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

public class Audio145736_PlaylistManager extends IntentService {
    /**
     * Holds the file task of the latest load or save so that onStartCommand and onDestroy, which
     * run on the main thread, can mark it cancelled while the worker thread uses it.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL request; LOAD checks it after loading and EXPAND checks
     * it before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; LOAD results replace it, EXPAND reads and
     * replaces it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio145736_PlaylistManager() {
        super("Audio145736_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loaded without failure or cancellation and is fresh;
     * otherwise it returns null, and the status records why (STALE, NOT_FOUND or ERROR_LOADING). A
     * maxAgeMillis of zero or less turns the age check off. Example: with a limit of 86,400,000
     * ms, a file stamped 90,000,000 ms before the request is STALE and yields null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request, not from when the read finished.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = (now - playlistFile.timestamp);

                    // A negative age, from a timestamp later than now, counts as stale unless the
                    // age check is off.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, using the same preference file and key; it gives
     * UNKNOWN when none has been saved yet. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read saved preferences to get current playlist status
        SharedPreferences settings = context.getSharedPreferences("com.norsafen.tadarusalquran.Audio145736.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast a confirmation that it was saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a static reader such as isSavingOrExpanding sees the new
     * status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save the status
        SharedPreferences settings = getSharedPreferences("com.norsafen.tadarusalquran.Audio145736.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status as its reason, so each caller sets the status
     * first. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance and report the last status any instance set.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running file task is marked cancelled unless the status is SAVING, so a save in
     * progress is left to finish. A pending or running builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Cancel any file operations without cancelling save
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = TaskState.CANCELLED;
                }
            }
        }
        // Cancel any playlist expansion
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling queued intents in the order they arrived; an
     * unrecognised action, including CANCEL, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.action.LOAD".equals(action)) {
                // Load serialised playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                // When no maximum age is given, the limit is one day.
                final long maxAgeMillis = intent.getLongExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading: the cancelled flag, a cancelled file
                    // task, or a cancelled builder still held from an earlier expansion in this
                    // instance all count.
                    if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Cancelled during load
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist loaded successfully
                        if (playlist != null) {
                            // Broadcast a message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace the current playlist with the loaded one
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                            // By this point the current playlist has already been replaced, so
                            // receivers that call getCurrentPlaylist get the loaded list; the
                            // status stays FRESH.
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Playlist not loaded
                        // Broadcast a message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // which tells receivers why nothing was loaded.
                        broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy hides the static field; the id and all builder inputs come from
                // this one reference.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.getId();
                    Playlist playlist = null;
                    // Get string array resource IDs
                    int newFileResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int newTitlesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int newDescriptionsResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int newTrackTypesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                    // A save after expanding needs both the flag and a filename that is not empty;
                    // savePlaylist then also rejects a null one.
                    boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        // Cancelled before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and folder. It is
                            // stored in a field so that CANCEL and onDestroy can cancel it while
                            // it builds.
                            playlistBuilder = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getFolder());
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(newFileResId);
                                String[] titles = resources.getStringArray(newTitlesResId);
                                String[] descriptions = resources.getStringArray(newDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(newTrackTypesResId);
                                // Tracks, current index, source, owner class name and repeat mode
                                // are taken from the current playlist; the four resource arrays
                                // are then appended through addTracks before build.
                                playlist = playlistBuilder
                                        .setTracks(currentPlaylist.getTracks())
                                        .setCurrentIndex(currentPlaylist.getCurrentIndex())
                                        .setSource(currentPlaylist.getSource()).setOwnerClassName(currentPlaylist.getOwnerClassName())
                                        .setRepeatMode(currentPlaylist.getRepeatMode())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The builder is checked for cancellation after build returns; a cancelled
                    // build is reported with the original playlist's id.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        // Cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast a message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces the shared current playlist before
                            // PLAYLIST_EXPANDED is sent, so receivers can read it at once.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast. It moves the status from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error is sent
                    // with no filename and no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a request that the
     * worker thread is still handling. Every intent, CANCEL included, is still passed to the
     * superclass for queueing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // The state is set directly, so a load in progress sees isCancelled when it
                    // returns.
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // End the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
