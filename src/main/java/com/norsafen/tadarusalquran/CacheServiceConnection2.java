/*
 * Ties an Audio106122 activity to the cache service. On connect, it stores the service, marks it
 * bound, requests the cache file "Audio106122_cache.dat" and hands the service to the audio
 * service if that one is already connected. On disconnect, it clears both fields and detaches the
 * cache from the audio service. Either service may connect first, because PlayerServiceConnection
 * also passes cacheService on when the audio service arrives.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
  implements ServiceConnection
{
  final Audio106122 activity;
  
  CacheServiceConnection2(Audio106122 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.activity.cacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.activity.cacheServiceBound = true;
    this.activity.cacheService.requestCache("Audio106122_cache.dat");
    if (this.activity.audioService != null) this.activity.audioService.setAudioCache(this.activity.cacheService);
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.activity.cacheServiceBound = false;
    this.activity.cacheService = null;
    if (this.activity.audioService != null) this.activity.audioService.setAudioCache(null);
  }
}
