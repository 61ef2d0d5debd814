package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105493$PlaylistManagerReceiver extends BroadcastReceiver
{
  public Audio105493$PlaylistManagerReceiver(Audio105493 activity)
  {
    this.activity = activity;
  }
  final Audio105493 activity;
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      Playlist playlist;
      int resetPlayer = ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist)))) ? 1 : 0;

      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlaylistMode playlistMode = this.activity.getPlaylistMode();
      playlist = Audio105493_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.activity.playlist = playlist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);

        Audio105493.access$3800(this.activity, this.activity.playlist);
        Audio105493.access$3100(this.activity, this.activity.getListView());
        
        Audio105493.access$7100(this.activity);
        this.activity.onPlaylistLoaded();
        if (resetPlayer != 0) {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
        Audio105493.access$3300();
        this.activity.refreshTrackInfo();
        Audio105493.access$4000();
        if ((this.activity.audioService != null) && (this.activity.isServiceBound()) && (this.activity.audioService.getState() == PlaybackState.Paused)) {
          Audio105493.access$6800(this.activity);
        }

        Audio105493.access$4800();
      }
    }
    else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      this.activity.onPlaylistNotLoaded();
    }
    else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      int resetPlayer = ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist)))) ? 1 : 0;

      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlaylistMode playlistMode = this.activity.getPlaylistMode();
      Playlist playlist = Audio105493_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.activity.playlist = playlist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);

        Audio105493.access$3800(this.activity, this.activity.playlist);
        Audio105493.access$3100(this.activity, this.activity.getListView());
        
        Audio105493.access$7100(this.activity);

        if (resetPlayer != 0) {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }

        Audio105493.access$4800();
      }

      this.activity.onExpandFinished();
    }
    else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      // nothing to do once saved
    }
    else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");
      if (status != null)
      {
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

        switch (playlistStatus)
        {
        case ERROR_EXPANDING:
          this.activity.onExpandFinished();
          break;
        default:
          break;
        }
      }
    }
  }
}
