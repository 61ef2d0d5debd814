package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    PlaybackServiceConnection(Audio104865 activity)
    {
      this.activity=activity;
    }

    final Audio104865 activity;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      activity.audioService = ((AudioService)((ServiceBinder)binder).getService());
      activity.serviceBound = true;
      activity.updateSeekBar();
      Audio104865.access$4000();
      if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
        Audio104865.access$6800(activity);
      if ((activity.playlist != null) && (activity.audioService != null))
      {
        Playlist servicePlaylist = activity.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.preparePlaylist();

          activity.audioService.applySettings(Audio104865.access$4800());
        }
        else if (activity.playlist.matches(servicePlaylist))
        {
          activity.playlist = servicePlaylist;
          activity.audioService.preparePlaylist();

          activity.audioService.applySettings(Audio104865.access$4800());

          Audio104865.access$4800();

          PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();

          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        Audio104865.access$4800();

        if (activity.needsListRefresh)
        {
          Audio104865.access$7600(activity);
          Audio104865.access$7700(activity);
        }
      }
      Audio104865.access$7100(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      activity.serviceBound = false;
    }
  }
