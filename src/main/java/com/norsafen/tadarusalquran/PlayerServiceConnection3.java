package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
  final Audio145736 activity;

  PlayerServiceConnection3(final Audio145736 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(final ComponentName className, final IBinder service) {
    activity.audioService = (AudioService) ((ServiceBinder) service).getService();
    activity.connected = true;
    activity.updateSeekBar();
    activity.onPlaybackChanged();

    if (activity.audioService.getState() == PlayerState.Paused) {
      activity.onPlayerPaused();
    }

    if (activity.playlist != null && activity.audioService != null) {
      final Playlist currentAudioPlaylist = activity.audioService.getPlaylist();

      if (currentAudioPlaylist == null || currentAudioPlaylist.size() == 0) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refresh();
        activity.audioService.setLastResult(activity.getLastResult());
      } else if (activity.playlist.matches(currentAudioPlaylist)) {
        activity.playlist = currentAudioPlaylist;
        activity.audioService.refresh();
        activity.audioService.setLastResult(activity.getLastResult());
        activity.getLastResult();
        final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(currentAudioPlaylist);
        }
      }

      activity.getLastResult();
      if (activity.needsSelectionSync) {
        activity.updateSelectionFromUri();
        activity.selectIncompleteTrack();
      }
    }

    activity.setDownloadImage();
  }

  @Override
  public final void onServiceDisconnected(final ComponentName className) {
    activity.connected = false;
  }
}
