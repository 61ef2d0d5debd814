/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. LOAD reads a stored playlist and keeps it only
 * if it is recent enough. EXPAND uses the current playlist as a template and builds a new one from
 * string-array resources, optionally saving it. SAVE writes the current playlist to a file. The
 * static current playlist is how these steps and outside callers share data. Every status change
 * is also written to shared preferences, so the static helpers can read it without a service
 * instance. CANCEL is acted on from the main thread through flags that the worker checks after
 * each long step.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio125627_PlaylistManager extends IntentService {
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it to false, so once set it affects every later LOAD or EXPAND handled
     * by this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced by each load and save, so cancel requests and onDestroy always reach the store that
     * is currently in use.
     */
    private volatile PlaylistFile playlistStore;			// abstracts reading and writing of the playlist store
    /**
     * Kept in a field during EXPAND so a cancel arriving from the main thread can stop the build
     * while it runs.
     */
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Shared across intents and other classes. A successful LOAD or EXPAND sets it, as does
     * setCurrentPlaylist. EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Mirrors the value persisted by setStatus. It is read back when filling the STATUS extra of
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio125627_PlaylistManager() {
        super("Audio125627_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING, so a write in progress is left to
        // finish. A running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING &&  playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue. A CANCEL can therefore
     * flag a LOAD or EXPAND that is already running instead of waiting behind it. The CANCEL
     * intent is still passed to super, so it is queued and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                // Defaults to one day. A value of zero or less turns the age check off in
                // loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result is used, so a cancelled load never
                    // replaces currentPlaylist, even if reading finished.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // the expander was cancelled!
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On failure, the STATUS extra carries the reason loadPlaylist recorded:
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sendBroadcast, so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        Audio125627_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on an earlier LOAD or setCurrentPlaylist. Without one it goes
                // straight to ERROR_EXPANDING.
                Playlist templatePlaylist = Audio125627_PlaylistManager.currentPlaylist;
                if (templatePlaylist != null) {
                    String playlistId = templatePlaylist.getId();
                    Playlist newPlaylist = null;
                    // Each of the four resource ids defaults to 0, which names no resource.
                    // Callers must supply all four for getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test. With SAVE_AFTER_EXPANDING true,
                    // savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
                    boolean save = false;
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.getId());
                        return;
                    } else if (templatePlaylist == null) {
                        newPlaylist = null;
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder copies source, owner, repeat mode, playlist mode and
                            // current index from the template. It then adds tracks from four
                            // parallel string arrays.
                            playlistExpander = new PlaylistBuilder(templatePlaylist.getId(), templatePlaylist.getFolder());
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] tracktypes = r.getStringArray(trackTypesResId);
                                newPlaylist = playlistExpander
                                        .setSource(templatePlaylist.getSource()).setOwnerClassName(templatePlaylist.getOwnerClassName())
                                        .setRepeatMode(templatePlaylist.getRepeatMode())
                                        .setPlaylistMode(templatePlaylist.getPlaylistMode())
                                        .setCurrentIndex(templatePlaylist.getCurrentIndex())
                                        .addTracks(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled build counts as cancelled even if it returned a playlist, so the
                    // template stays as currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // the expander was cancelled!
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio125627_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast. Status then moves on to
                        // SAVING and ends at SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds. A null playlist or a missing filename
                // ends as ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio125627_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the store loads without cancel or failure and passes the age
     * check (status FRESH). Every other path returns null, and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();			// a new instance will clear cancel flag
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load. For example, with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                // earlier, the age exceeds the limit and the result is STALE.
                long systemTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {		// careful here - we may have been cancelled while reading the store
                    long fileAge = systemTime - playlistStore.timestamp;
                    // && binds tighter than ||, so a max age of zero or less accepts any
                    // timestamp. Otherwise a negative age, meaning a timestamp later than now, is
                    // also treated as STALE.
                    if (maxAgeMilliseconds <= 0 || fileAge >= 0 && fileAge <= maxAgeMilliseconds) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field like a load. Because the status is SAVING, onDestroy leaves this
            // store alone.
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.norsafen.tadarusalquran.Audio125627.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field into the broadcast, so callers set the status first. Filename
     * and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.ERROR");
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
     * This and the next two helpers read the persisted status, not the field. They therefore
     * reflect the last status written by any instance, and nothing here clears it.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf needs the stored string to be a
     * PlaylistStatus name, which setStatus ensures by writing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.norsafen.tadarusalquran.Audio125627.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets other classes provide the template for EXPAND or the playlist for SAVE without running
     * a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
