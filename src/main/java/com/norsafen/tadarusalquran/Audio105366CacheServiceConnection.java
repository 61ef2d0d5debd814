/*
 * Binding callback that hands the cache service to the Audio105366 screen and passes it on to the
 * playback service if that one is already bound, so both services share one cache whichever
 * connects first.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio105366CacheServiceConnection implements ServiceConnection {
    final Audio105366 activity;

    Audio105366CacheServiceConnection(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw
        // ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.audioCacheService.requestCache("Audio105366_cache.dat");
        if (activity.audioService != null) {
            activity.audioService.setAudioCache(activity.audioCacheService);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // On disconnect the playback service drops its cache reference too.
        activity.audioCacheService = null;
        if (activity.audioService != null) {
            activity.audioService.setAudioCache(null);
        }
    }
}
