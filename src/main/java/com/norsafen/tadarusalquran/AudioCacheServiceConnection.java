/*
 * Connects Audio120003 to the cache service and asks it to load the activity's cache file. The
 * cache is passed to the audio service when that service exists. On disconnect the cache is nulled
 * and that null is passed along the same way.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio120003 activity;

    AudioCacheServiceConnection(Audio120003 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheBound = true;
        activity.cacheService.requestCache("Audio120003_cache.dat");
        // A null audioService is skipped here; AudioServiceConnection hands the cache over once
        // that service connects.
        if (activity.audioService != null) activity.audioService.setAudioCache(activity.cacheService);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        activity.cacheService = null;
        if (activity.audioService != null) activity.audioService.setAudioCache(activity.cacheService);
    }
}
