/*
 * Tracks binding to the audio cache service for Audio119999. On connect it stores the service,
 * asks it for this screen's cache file, and shares the cache with the audio service if one is
 * bound. On disconnect it clears both references.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio119999 owner;

    CacheServiceConnection3(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.owner.cacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        this.owner.cacheServiceBound = true;
        // The cache file name is fixed per screen, so this activity always requests the same cache
        // data.
        this.owner.cacheService.requestCache("Audio119999_cache.dat");
        if (this.owner.audioService != null) this.owner.audioService.setAudioCache(this.owner.cacheService);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.owner.cacheServiceBound = false;
        this.owner.cacheService = null;
        // The audio service is also detached from the cache, so it never keeps a reference to a
        // disconnected service.
        if (this.owner.audioService != null) this.owner.audioService.setAudioCache(null);
    }
}
