package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection
  implements ServiceConnection
{
  final Audio106122 activity;
  
  PlayerServiceConnection(Audio106122 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.activity.audioService = ((AudioService)((ServiceBinder)binder).getService());
    this.activity.serviceConnected = true;
    this.activity.updateSeekBar();
    
    Audio106122.logPlayerState();
    if (this.activity.audioService.getState() == PlaybackState.Paused) {
      Audio106122.showPausedState(this.activity);
    }
    if ((this.activity.playlist != null) && (this.activity.audioService != null))
    {
      Playlist servicePlaylist = this.activity.audioService.getPlaylist();
      if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0))
      {
        if (this.activity.playlist.hasSameItems(servicePlaylist))
        {
          this.activity.playlist = servicePlaylist;
          
          this.activity.audioService.syncPlaylist();
          this.activity.audioService.setPlaybackPosition(Audio106122.getPlaybackPosition());
          Audio106122.getPlaybackPosition();
          PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      }
      else
      {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.syncPlaylist();
        this.activity.audioService.setPlaybackPosition(Audio106122.getPlaybackPosition());
      }
      Audio106122.getPlaybackPosition();
      if (this.activity.restorePending)
      {
        Audio106122.restorePlaybackState(this.activity);
        Audio106122.restoreTrackInfo(this.activity);
      }
    }
    Audio106122.refreshControls(this.activity);
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.activity.serviceConnected = false;
  }
}
