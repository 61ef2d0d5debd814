/*
 * Applies playlist manager broadcasts to the Audio105493 activity. A loaded or expanded playlist
 * replaces the activity's playlist and takes the stored repeat and playlist modes. It then updates
 * the current track, the list state and the controls. It is handed to the audio service when that
 * service had no playlist or the same one, and only a load also saves it. A failed load starts
 * expansion, and an expansion result or an ERROR_EXPANDING status ends the expanding state.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105493PlaylistManagerReceiver extends BroadcastReceiver
{
  public Audio105493PlaylistManagerReceiver(Audio105493 activity)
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
      // Computed before the activity's playlist is replaced, so it compares the service against
      // the old playlist; doing it after the replacement would compare against the new one.
      boolean resetPlayer = ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))));

      // The stored modes override whatever the loaded playlist carries.
      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlaylistMode playlistMode = this.activity.getPlaylistMode();
      playlist = Audio105493_PlaylistManager.getCurrentPlaylist();
      // A null current playlist leaves the screen unchanged.
      if (playlist != null)
      {
        this.activity.playlist = playlist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);

        this.activity.setCurrentTrack(this.activity.playlist);
        this.activity.restoreListState(this.activity.getListView());
        
        this.activity.refreshPlaybackUi();
        this.activity.savePlaylist();
        if (resetPlayer) {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refreshPlaylist();
        }
        this.activity.refreshPlayingTrack();
        // A playlist that is active but paused gets the paused display back after the refresh.
        if ((this.activity.audioService != null) && (this.activity.isPlaylistActive()) && (this.activity.audioService.getPlaybackState() == PlaybackState.Paused)) {
          this.activity.showPausedState();
        }

      }
    }
    else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      this.activity.expandPlaylist();
    }
    else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      // Same handling as the loaded case, but without the save or the paused check.
      boolean resetPlayer = ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))));

      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlaylistMode playlistMode = this.activity.getPlaylistMode();
      Playlist playlist = Audio105493_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.activity.playlist = playlist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);

        this.activity.setCurrentTrack(this.activity.playlist);
        this.activity.restoreListState(this.activity.getListView());
        
        this.activity.refreshPlaybackUi();

        if (resetPlayer) {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refreshPlaylist();
        }

      }

      // Runs even when no playlist came back, so the expanding state ends either way.
      this.activity.finishExpanding();
    }
    else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      // nothing to do once saved
    }
    else if ("com.norsafen.tadarusalquran.Audio105493.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");
      if (status != null)
      {
        // valueOf throws when STATUS names no PlaylistStatus constant; a missing status is
        // skipped.
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

        switch (playlistStatus)
        {
        case ERROR_EXPANDING:
          this.activity.finishExpanding();
          break;
        default:
          break;
        }
      }
    }
  }
}
