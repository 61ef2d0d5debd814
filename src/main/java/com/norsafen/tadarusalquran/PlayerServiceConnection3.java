/*
 * Connects the bound audio service to Audio145736. It stores the service, refreshes the seek bar,
 * and reconciles the activity's playlist with the service's playlist before updating the mode
 * indicators. A missing or empty service playlist is replaced with the activity's list. If both
 * describe the same playlist, the activity adopts the service's instance, so both share one
 * object. In both of these cases the cache service is passed along as well.
 */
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
    Audio145736.fixedFalseFlag();

    // Of all the playback states, only Paused starts the current-time timer here.
    if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
      Audio145736.startCurrentTimeTimer(activity);
    }

    if (activity.playlist != null && activity.audioService != null) {
      final Playlist currentAudioPlaylist = activity.audioService.getPlaylist();

      if (currentAudioPlaylist == null || currentAudioPlaylist.size() == 0) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refreshPlaylist();
        activity.audioService.setAudioCache(activity.cacheService);
      } else if (activity.playlist.isSamePlaylist(currentAudioPlaylist)) {
        activity.playlist = currentAudioPlaylist;
        activity.audioService.refreshPlaylist();
        activity.audioService.setAudioCache(activity.cacheService);
        Audio145736.secondFixedFalseFlag();
        // The adapter is pointed at the shared instance so the list view reflects the service's
        // copy.
        final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(currentAudioPlaylist);
        }
      }

      Audio145736.secondFixedFalseFlag();
      // playFirstTrack runs and the flag is then cleared, so later connects skip this step unless
      // the flag is set again.
      if (activity.needsSelectionSync) {
        Audio145736.playFirstTrack(activity);
        Audio145736.clearNeedsSelectionSync(activity);
      }
    }

    Audio145736.updateModeIndicators(activity);
  }

  @Override
  public final void onServiceDisconnected(final ComponentName className) {
    activity.connected = false;
  }
}
