/*
 * On connect, this stores the audio service on the Audio106122 activity, updates the seek bar and
 * restarts the time blink if playback is paused. It then reconciles playlists: a non-empty service
 * playlist that matches the activity's is adopted by the activity and its adapter, while an absent
 * or empty one is replaced by the activity's playlist. A pending list state is then restored, and
 * mode indicators are updated last. On disconnect, only serviceConnected is cleared.
 */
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
    
    if (this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
      this.activity.startCurrentTimeBlink();
    }
    if ((this.activity.playlist != null) && (this.activity.audioService != null))
    {
      Playlist servicePlaylist = this.activity.audioService.getPlaylist();
      // A non-empty service playlist that differs from the activity's is left in place. In that
      // case neither playlist is replaced, and refreshPlaylist and setAudioCache are not called.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        if (this.activity.playlist.isSamePlaylist(servicePlaylist))
        {
          // The activity takes the service's playlist object, so both now refer to one instance.
          this.activity.playlist = servicePlaylist;
          
          this.activity.audioService.refreshPlaylist();
          this.activity.audioService.setAudioCache(this.activity.cacheService);
          PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      }
      else
      {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.refreshPlaylist();
        this.activity.audioService.setAudioCache(this.activity.cacheService);
      }
      // List restoration runs only after the playlists have been reconciled, and only when the
      // activity has a playlist.
      if (this.activity.restorePending)
      {
        this.activity.restoreListState(this.activity.getListView());
        Audio106122.showNowPlayingText(this.activity);
      }
    }
    this.activity.updateModeIndicators();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.activity.serviceConnected = false;
  }
}
