/*
 * Links the cache service to Audio145736. On connect it stores the service, marks it connected,
 * asks it to load the activity's cache file, and passes it to the audio service if that is already
 * bound. On disconnect it clears the pending request and detaches the cache from the audio
 * service.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
  final Audio145736 activity;

  CacheServiceConnection4(final Audio145736 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(final ComponentName className, final IBinder service) {
    // The binder must be a ServiceBinder whose service is an AudioCacheService, or the casts throw
    // ClassCastException.
    activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    activity.cacheConnected = true;
    activity.cacheService.requestCache("Audio145736_cache.dat");
    // If the audio service binds later, PlayerServiceConnection3 passes the cache once it has a
    // playlist to reconcile.
    if (activity.audioService != null) activity.audioService.setAudioCache(activity.cacheService);
  }

  @Override
  public final void onServiceDisconnected(final ComponentName className) {
    activity.cacheConnected = false;
    Audio145736.clearPendingRequest(activity);
    if (activity.audioService != null) activity.audioService.setAudioCache(null);
  }
}
