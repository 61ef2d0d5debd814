package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    CacheServiceConnection(Audio104865 activity)
    {
      this.activity=activity;
    }

    final Audio104865 activity;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      activity.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
      activity.hasPlaylistInfo = true;
      activity.audioCacheService.requestCache("Audio104865_cache.dat");

      Audio104865.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      activity.hasPlaylistInfo = false;
      Audio104865.access$7800(activity);

      Audio104865.access$4800();
    }
  }
