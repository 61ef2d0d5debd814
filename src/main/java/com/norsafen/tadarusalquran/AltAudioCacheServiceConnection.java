/*
 * Connects the Audio125627 activity to the cache service. On connect it stores the service, marks
 * it bound and asks it for the activity's cache file. On disconnect it clears the bound flag and
 * the activity's service state.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltAudioCacheServiceConnection implements ServiceConnection {
    final Audio125627 activity;

    AltAudioCacheServiceConnection(Audio125627 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.requestCache("Audio125627_cache.dat");
        // The audio service gets the cache only while a playlist is active. Otherwise
        // AltAudioServiceConnection hands it over when it reconciles playlists.
        if (activity.isPlaylistActive()) activity.audioService.setAudioCache(activity.cacheService);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        activity.clearServiceState();
        if (activity.isPlaylistActive()) activity.audioService.setAudioCache(activity.cacheService);
    }
}
