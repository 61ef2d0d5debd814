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
    activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    activity.bound = true;
    activity.cacheService.requestCache("Audio145736_cache.dat");
    activity.getLastResult();
  }

  @Override
  public final void onServiceDisconnected(final ComponentName className) {
    activity.bound = false;
    activity.onCacheDisconnected();
    activity.getLastResult();
  }
}
