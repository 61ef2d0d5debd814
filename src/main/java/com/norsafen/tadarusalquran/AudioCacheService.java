/*
 * Keeps an audio cache map inside an Android service and coordinates three helper services through
 * intents: a cache saver, a cache loader and a file downloader. Reads and writes of cache entries
 * go to the current CacheStore when there is one, and fall back to neutral values otherwise. Work
 * is started with startService. Its outcome comes back as broadcasts, which three nested receivers
 * turn into state changes and re-broadcasts under this service's own action names. The fields
 * savingFileName, loadingFileName and pendingFileName sequence a switch of cache files: the
 * current file is saved first, and the pending file is loaded once that save ends, whatever its
 * outcome.
 */
package com.norsafen.tadarusalquran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself, so a client that binds can treat the service as a store while the
 * real entries live in the wrapped cache.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Every delegating method forwards to this store. A LOADED broadcast replaces it with the map
     * it carries, and onDestroy sets it to null, which is why each delegate checks for null first.
     */
    CacheStore cache;
    /**
     * Filled only by setListener; the wrapped cache gets its own ServiceCacheListener instead.
     */
    CacheListener cacheListener;
    /**
     * Name of the file the current cache came from. It stays empty until a LOADED broadcast sets
     * it; requestCache compares against it and onDestroy saves to it.
     */
    String cacheFileName = "";
    /**
     * Name of the file being saved right now, or empty when idle. The saver receiver ignores
     * broadcasts for any other name, and saveCache skips a repeat request for this name.
     */
    String savingFileName;
    /**
     * Name of the file being loaded right now, or empty when idle. It guards the loader receiver
     * and loadCache the same way savingFileName guards saving.
     */
    String loadingFileName;
    /**
     * File to load once the save in progress finishes. It is set by requestCache and consumed by
     * the saver receiver or by loadCache.
     */
    String pendingFileName = "";
    boolean saving;
    boolean loading;

    private final Handler handler = new Handler();

    /**
     * A null receiver means it is not registered. onCreate registers only the null ones and
     * onDestroy sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Starts with an empty map so the delegates return real answers even before onCreate runs.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        // Replaces a missing cache, or the shared AudioCacheMap.EMPTY instance, before a listener
        // is attached, so that shared instance is never given this service's listener.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // The loader receiver repeats this step after swapping in a loaded map, because the new
        // map arrives without this listener.
        this.cache.setListener(new ServiceCacheListener(this));

        if (this.downloaderReceiver == null) {
            // Covers all four outcomes FileDownloader reports, so FileDownloaderReceiver can move
            // an entry through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            IntentFilter downloaderFilter = new IntentFilter("com.norsafen.tadarusalquran.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.norsafen.tadarusalquran.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.norsafen.tadarusalquran.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.norsafen.tadarusalquran.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, saverFilter);
                // Registering the saver also resets the in-flight save state, so a new service
                // never skips a save because of a stale name.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, loaderFilter);
                // Same reset for loading, so the first loadCache call for any file is not mistaken
                // for a duplicate.
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before cache is nulled below, so no late broadcast can reach
        // a receiver that reads service.cache directly.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // Must run before cache is set to null, because saveCache does nothing when cache is null.
        // It also does nothing when no file was ever loaded, since cacheFileName is then empty.
        this.saveCache(cacheFileName);

        if (this.cache != null) {
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {

        String str;
        String action = i.getAction();

        if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            str = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (str == null || str.length() == 0) {
                str = "com.norsafen.tadarusalquran_cache.dat";
            }
            saveCache(str);
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            str = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (str == null || str.length() == 0) {
                str = "com.norsafen.tadarusalquran_cache.dat";
            }
            loadCache(str);
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            str = i.getStringExtra(EXTRA_FROM_URI);
            // overwrite and autoplay both default to false when the extra is absent.
            boolean overwrite = i.getBooleanExtra("com.norsafen.tadarusalquran.extra.OVERWRITE", false);
            boolean autoplay = i.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(str, overwrite, autoplay);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            str = i.getStringExtra(EXTRA_FROM_URI);
            deleteItem(str);
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent i) {

        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Every CacheStore method from here to setListener forwards to cache. When cache is null, the
     * getters return false, CacheState.NONE, CacheItem.empty() or an empty string, and the setters
     * do nothing.
     */
    @Override
    final public boolean hasItem(String fromURI) {
        if (this.cache != null) {
            return this.cache.hasItem(fromURI);
        }
        return false;
    }

    @Override
    final public boolean isCached(String fromURI) {
        if (this.cache != null) {
            return this.cache.isCached(fromURI);
        }
        return false;
    }

    @Override
    final public CacheState getStatus(String fromURI) {
        if (this.cache != null) {
            return this.cache.getStatus(fromURI);
        }
        return CacheState.NONE;
    }

    @Override
    final public CacheItem getItem(String fromURI) {
        if (this.cache != null) {
            return this.cache.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    @Override
    final public String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    final public String getFilePath(String fromURI) {
        if (this.cache != null) {
            return this.cache.getFilePath(fromURI);
        }
        return "";
    }

    @Override
    final public String getFileName(String fromURI) {
        if (this.cache != null) {
            return this.cache.getFileName(fromURI);
        }
        return "";
    }

    @Override
    final public String createFilePath(String fromURI) {
        if (this.cache != null) {
            return this.cache.createFilePath(fromURI);
        }
        return "";
    }

    @Override
    final public void setItemStatusAt(String fromURI, int ayat, CacheState status) {
        if (this.cache != null) {
            this.cache.setItemStatusAt(fromURI, ayat, status);
        }
    }

    @Override
    final public void setItemIndex(String fromURI, int index) {
        if (this.cache != null) {
            this.cache.setItemIndex(fromURI, index);
        }
    }

    @Override
    final public void setStatus(String fromURI, CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(fromURI, status);
        }
    }

    @Override
    final public void setFilePath(String fromURI, String filepath) {
        if (this.cache != null) {
            this.cache.setFilePath(fromURI, filepath);
        }
    }

    @Override
    final public void setDownloaded(String fromURI, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(fromURI, downloaded);
        }
    }

    /**
     * Stores the listener on the service only; it is not forwarded to the wrapped cache.
     */
    @Override
    final public void setListener(CacheListener listener) {
        this.cacheListener = listener;
    }

    /**
     * Each broadcast helper below builds an intent under one of this service's own actions with
     * the default category, so listeners depend only on the constants at the end of the class.
     */
    final void broadcastDownloaded(String from_uri, String to_path, boolean autoplay) {

        Intent intentDownloaded = new Intent();
        intentDownloaded.setAction(ACTION_DOWNLOADED);
        intentDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
        intentDownloaded.putExtra(EXTRA_FROM_URI, from_uri);
        intentDownloaded.putExtra(EXTRA_TO_PATH, to_path);
        intentDownloaded.putExtra(EXTRA_AUTOPLAY, autoplay);

        sendBroadcast(intentDownloaded);
    }

    /**
     * The URI goes under EXTRA_FILE here, not EXTRA_FROM_URI, so error listeners read EXTRA_FILE
     * for every error variant.
     */
    final void broadcastErrorMessage(String from_uri, String error_message) {
        Intent intentError = new Intent();
        intentError.setAction(ACTION_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_ERROR_MESSAGE, error_message);
        intentError.putExtra(EXTRA_FILE, from_uri);

        sendBroadcast(intentError);
    }

    /**
     * Used when no URI or message is available; EXTRA_FILE is still set, to an empty string, so
     * readers get an empty value rather than a missing extra.
     */
    final void broadcastError() {
        Intent intentError = new Intent();
        intentError.setAction(ACTION_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_FILE, "");

        sendBroadcast(intentError);
    }

    final void broadcastCancelled(String filename) {
        Intent intentCancelled = new Intent();
        intentCancelled.setAction(ACTION_CANCELLED);
        intentCancelled.addCategory(Intent.CATEGORY_DEFAULT);
        intentCancelled.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intentCancelled);
    }

    final void broadcastErrorFile(String from_uri) {
        Intent intentError = new Intent();
        intentError.setAction(ACTION_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_FILE, from_uri);

        sendBroadcast(intentError);
    }

    final void broadcastSaved(String filename) {
        Intent intentSaved = new Intent();
        intentSaved.setAction(ACTION_SAVED);
        intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentSaved.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intentSaved);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    final void broadcastDownloading(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);

        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String uri, CacheState status) {
        Intent intentStatusChange = new Intent();
        intentStatusChange.setAction(ACTION_STATUS_CHANGE);
        intentStatusChange.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so a receiver can rebuild it with
        // CacheState.valueOf.
        intentStatusChange.putExtra(EXTRA_STATUS, status.name());
        intentStatusChange.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intentStatusChange);
    }

    final void broadcastDeleted(String uri, String filepath) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty name, a null cache, and a name already being saved. The cast means
     * cache must be an AudioCacheMap, since the whole map goes to AudioCacheSaver as an extra.
     */
    private void saveCache(String filename) {

        if (filename != null && filename.length() > 0 && this.cache != null) {

            if (!filename.equals(this.savingFileName)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)this.cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The flag and name are set before startService, so the SAVED, CANCELLED or ERROR
                // broadcast for this name is accepted even if it arrives quickly.
                this.saving = true;
                this.savingFileName = filename;
                startService(intent);
            }
        }
    }

    /**
     * Guarded like saveCache, but keyed on loadingFileName. A non-null cache is still required,
     * although only the file name is sent to AudioCacheLoader.
     */
    final void loadCache(String filename) {

        if (filename != null && filename.length() > 0 && this.cache != null) {
            if (!filename.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.loading = true;
                this.loadingFileName = filename;
                startService(intent);
                // Starting the pending file's load clears pendingFileName, so the saver receiver
                // does not start it a second time.
                if (filename.equals(this.pendingFileName)) {
                    this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * Example: with cacheFileName a.dat, a request for b.dat sets pendingFileName to b.dat and
     * saves a.dat. When that save ends, the saver receiver calls loadCache("b.dat"), and LOADED
     * then sets cacheFileName to b.dat. With no file loaded yet, the request loads at once; a
     * request for the current file only clears any pending one.
     */
    public final void requestCache(String filename) {

        if (filename != null && filename.length() > 0) {

            if (this.cacheFileName == null || this.cacheFileName.length() == 0) {
                // cache file is asked to be loaded

                loadCache(filename);
            }
            else if (!filename.equals(this.cacheFileName)) {
                // new cache file is asked to be loaded;
                // save current cache file first and store
                // a copy of new cache file in pendingFileName
                this.pendingFileName = filename;
                saveCache(this.cacheFileName);
            }
            else {
                // cache file is already loaded
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the item is already on disk or a download was started, and false for a
     * null cache, an empty URI, or no network. In the offline case no broadcast is sent; if a file
     * was cached, its status and path are left unchanged.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {

        if (this.cache != null && fromURI != null && fromURI.length() > 0) {

            // The cache shortcut is used only when overwrite is false and the file still exists. A
            // cached entry whose file has vanished falls through and is downloaded again.
            if (!overwrite && this.cache.isCached(fromURI)) {
                String filepath = this.cache.getFilePath(fromURI);
                File f = new File(filepath);
                if (f.exists()) {
                    // The entry is marked READY, and ALREADY_IN_CACHE carries the same URI, path
                    // and autoplay extras a DOWNLOADED broadcast would, so listeners can handle
                    // both the same way.
                    this.cache.setStatus(fromURI, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filepath);
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtil.isConnected(this)) {

                // QUEUED is set before the downloader starts; the DOWNLOADING broadcast from
                // FileDownloader later moves the entry on, and cancelDownload leaves QUEUED
                // entries alone.
                this.cache.setStatus(fromURI, CacheState.QUEUED);

                File dir = new File(this.cache.getCacheDirectory());
                // The cache directory is created before the target path is built; the mkdirs
                // result is not checked.
                dir.mkdirs();

                String filepath = this.cache.createFilePath(fromURI);
                this.cache.setFilePath(fromURI, filepath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                // The path is read back from the cache rather than using the local variable, so
                // the downloader gets whatever setFilePath stored.
                intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(fromURI));
                intent.putExtra("com.norsafen.tadarusalquran.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader is always told false here. The caller's overwrite flag only
                // decides whether the cache shortcut above is skipped.
                intent.putExtra("com.norsafen.tadarusalquran.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.norsafen.tadarusalquran.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * A cancel request goes to FileDownloader only while the entry is DOWNLOADING. For a QUEUED
     * entry or any other status, nothing is sent.
     */
    public final void cancelDownload(String fromURI) {

        if (this.cache != null && fromURI != null && fromURI.length() > 0) {
            CacheState status = this.cache.getStatus(fromURI);
            if (status == CacheState.QUEUED) {
                // queued downloads are left as they are
            }
            else if (status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.norsafen.tadarusalquran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any URI the cache reports as cached, even when its path is empty, and false
     * otherwise. An existing file is deleted off the calling thread by FileDeleteTask, with
     * FileDeleteCallback given the URI and path.
     */
    public final boolean deleteItem(String fromURI) {

        if (this.cache != null && fromURI != null && fromURI.length() > 0) {
            if (this.cache.isCached(fromURI)) {
                String filepath = this.cache.getFilePath(fromURI);
                if (filepath != null && filepath.length() > 0) {
                    File f = new File(filepath);
                    if (f.exists()) {
                        new FileDeleteTask(new FileDeleteCallback(this, fromURI, filepath)).execute(filepath);
                    }
                    else {
                        // When the file is already gone, the entry is reset straight away to not
                        // downloaded with status READY, without a delete task.
                        this.cache.setDownloaded(fromURI, false);
                        this.cache.setStatus(fromURI, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a finished, cancelled or failed cache load to the service. Any broadcast whose
     * filename does not match loadingFileName is dropped as stale.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(service.loadingFileName)) {
                    service.cacheFileName = filename;
                    // The loaded map replaces the whole store. The current cache is not merged
                    // into it, so unsaved changes in the old map are not carried over.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }
                    // A fresh listener is attached because the map comes out of the intent without
                    // one. LOADED is broadcast before loading is cleared.
                    service.cache.setListener(new ServiceCacheListener(service));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if ("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(service.loadingFileName)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if ("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Applies the end of a cache save. SAVED, CANCELLED and ERROR each end the save and then start
     * any pending load, so a failed or cancelled save does not block a file switch.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(service.savingFileName)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFileName = "";
                    // This is the second half of requestCache. Once the old file's save ends, the
                    // requested file is loaded.
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
            else if ("com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(service.savingFileName)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
            else if ("com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps FileDownloader outcomes onto cache statuses and re-broadcasts them. Broadcasts for URIs
     * the cache does not hold are ignored, and service.cache is read directly because this
     * receiver is unregistered before cache is nulled.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // This branch is a separate if, not part of the else-if chain below. An action can
            // still match only one of the four strings.
            if ("com.norsafen.tadarusalquran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && this.service.cache.hasItem(from_uri)) {

                    String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                    this.service.cache.setStatus(from_uri, CacheState.DOWNLOADING);
                    this.service.broadcastDownloading(from_uri, to_path);
                }
            }

            if ("com.norsafen.tadarusalquran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && this.service.cache.hasItem(from_uri)) {

                    String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag and the DOWNLOADED status are set before the broadcast,
                    // so listeners that query the service see the finished state.
                    this.service.cache.setDownloaded(from_uri, true);
                    this.service.cache.setStatus(from_uri, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    this.service.broadcastDownloaded(from_uri, to_path, autoplay);
                }
            }
            else if ("com.norsafen.tadarusalquran.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && this.service.cache.hasItem(from_uri)) {

                    // Only the status changes on cancel. The service sends no broadcast of its own
                    // for a cancelled download.
                    this.service.cache.setStatus(from_uri, CacheState.CANCELLED);
                }
            }
            else if ("com.norsafen.tadarusalquran.FileDownloader.broadcast.ERROR".equals(action)) {

                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && this.service.cache.hasItem(from_uri)) {

                    this.service.cache.setStatus(from_uri, CacheState.ERROR);

                    String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message goes out with its URI; otherwise the generic error
                    // broadcast is sent, whose EXTRA_FILE is empty.
                    if (error_message != null && error_message.length() > 0) {

                        this.service.broadcastErrorMessage(from_uri, error_message);
                    }
                    else {
                        this.service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Actions a caller can send. onStartCommand acts on LOAD_CACHE, SAVE_CACHE, DOWNLOAD and
     * DELETE; for any other action it does no work.
     */
    public final static java.lang.String ACTION_START = "com.norsafen.tadarusalquran.AudioCache.action.START";
    public final static java.lang.String ACTION_LOAD_CACHE = "com.norsafen.tadarusalquran.AudioCache.action.LOAD_CACHE";
    public final static java.lang.String ACTION_SAVE_CACHE = "com.norsafen.tadarusalquran.AudioCache.action.SAVE_CACHE";
    public final static java.lang.String ACTION_DOWNLOAD = "com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD";
    public final static java.lang.String ACTION_DELETE = "com.norsafen.tadarusalquran.AudioCache.action.DELETE";
    public final static java.lang.String ACTION_SET_ITEM = "com.norsafen.tadarusalquran.AudioCache.action.SET_ITEM";

    /**
     * Actions this service broadcasts. Only STATUS_CHANGE is public; the rest are private, so
     * listeners outside this class must spell out the strings themselves.
     */
    private final static java.lang.String ACTION_SAVED = "com.norsafen.tadarusalquran.AudioCache.broadcast.SAVED";
    private final static java.lang.String ACTION_LOADED = "com.norsafen.tadarusalquran.AudioCache.broadcast.LOADED";
    private final static java.lang.String ACTION_DOWNLOADING = "com.norsafen.tadarusalquran.AudioCache.broadcast.DOWNLOADING";
    private final static java.lang.String ACTION_DOWNLOADED = "com.norsafen.tadarusalquran.AudioCache.broadcast.DOWNLOADED";
    private final static java.lang.String ACTION_CANCELLED = "com.norsafen.tadarusalquran.AudioCache.broadcast.CANCELLED";
    private final static java.lang.String ACTION_ALREADY_IN_CACHE = "com.norsafen.tadarusalquran.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static java.lang.String ACTION_DELETED = "com.norsafen.tadarusalquran.AudioCache.broadcast.DELETED";
    public final static java.lang.String ACTION_STATUS_CHANGE = "com.norsafen.tadarusalquran.AudioCache.broadcast.STATUS_CHANGE";
    private final static java.lang.String ACTION_ERROR = "com.norsafen.tadarusalquran.AudioCache.broadcast.ERROR";

    // Parameters:
    public final static java.lang.String EXTRA_AUDIO_CACHE = "com.norsafen.tadarusalquran.extra.AUDIO_CACHE";
    /**
     * These extra keys are used both in the intents sent to the helper services and in the
     * broadcasts this service sends out.
     */
    public final static java.lang.String EXTRA_FILENAME = "com.norsafen.tadarusalquran.extra.FILENAME";
    public final static java.lang.String EXTRA_FROM_URI = "com.norsafen.tadarusalquran.extra.FROM_URI";
    public final static java.lang.String EXTRA_TO_PATH = "com.norsafen.tadarusalquran.extra.TO_PATH";
    public final static java.lang.String EXTRA_FILE = "com.norsafen.tadarusalquran.extra.FILE";
    public final static java.lang.String EXTRA_AUTOPLAY = "com.norsafen.tadarusalquran.extra.AUTOPLAY";
    public final static java.lang.String EXTRA_STATUS = "com.norsafen.tadarusalquran.extra.STATUS";
    public final static java.lang.String EXTRA_ERROR_MESSAGE = "com.norsafen.tadarusalquran.extra.ERROR_MESSAGE";

}
