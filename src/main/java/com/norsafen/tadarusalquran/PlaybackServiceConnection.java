/*
 * Connects the playback service to the Audio104865 activity and reconciles their playlists. On
 * connect it stores the service, refreshes the seek bar and starts the time blinking if playback
 * is paused. If the activity has a playlist, it either gives that playlist to a service whose
 * playlist is null or empty, or adopts the service's copy when both describe the same list. A
 * different non-empty service playlist is left as it is. Playing the first track when one is
 * pending, and updating the mode icons, come last.
 */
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
      if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
        Audio104865.startTimeBlinking(activity);
      if ((activity.playlist != null) && (activity.audioService != null))
      {
        Playlist servicePlaylist = activity.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refreshPlaylist();

          activity.audioService.setAudioCache(activity.audioCacheService);
        }
        else if (activity.playlist.isSamePlaylist(servicePlaylist))
        {
          // The service's instance replaces the activity's, so both now share one object, and the
          // list adapter is pointed at it too.
          activity.playlist = servicePlaylist;
          activity.audioService.refreshPlaylist();

          activity.audioService.setAudioCache(activity.audioCacheService);


          PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();

          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }


        // The flag is consumed here: track 0 is played once and the flag is cleared.
        if (activity.needsListRefresh)
        {
          activity.playTrack(0);
          activity.needsListRefresh = false;
        }
      }
      Audio104865.updateModeIcons(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      activity.serviceBound = false;
    }
  }
