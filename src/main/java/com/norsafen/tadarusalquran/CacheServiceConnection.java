/*
 * Binds the audio cache service to the Audio104865 activity. On connect it stores the service,
 * marks it bound, asks it for the activity's cache file and hands it to the playback service if
 * that one is present. On disconnect it undoes these steps.
 */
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
      activity.cacheServiceBound = true;
      activity.audioCacheService.requestCache("Audio104865_cache.dat");

      // This covers the case where the playback service binds first; when the cache binds first,
      // PlaybackServiceConnection passes audioCacheService on instead.
      if (activity.audioService != null) activity.audioService.setAudioCache(activity.audioCacheService);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      activity.cacheServiceBound = false;
      activity.audioCacheService = null;

      if (activity.audioService != null) activity.audioService.setAudioCache(null);
    }
  }
