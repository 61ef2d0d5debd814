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
    this.activity.serviceBound = true;
    this.activity.cacheService.requestCache("Audio106122_cache.dat");
    Audio106122.getPlaybackPosition();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.activity.serviceBound = false;
    Audio106122.onCacheDisconnected(this.activity);
    Audio106122.getPlaybackPosition();
  }
}
