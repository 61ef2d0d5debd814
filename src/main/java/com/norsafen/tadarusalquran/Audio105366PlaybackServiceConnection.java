/*
 * Binding callback of the Audio105366 screen for the playback service: on connect it stores the
 * service, refreshes the seek bar and reconciles the screen's playlist with the one the service
 * holds. An empty service playlist is replaced by the screen's. A service playlist that
 * isSamePlaylist matches replaces the screen's copy, so both share its state. Any other service
 * playlist is left as it is. In both branches that change something, the cache service is passed
 * along, which covers the case where the cache connected first.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio105366PlaybackServiceConnection implements ServiceConnection {
    final Audio105366 activity;

    Audio105366PlaybackServiceConnection(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            Audio105366.startProgressTimer(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setAudioCache(activity.audioCacheService);
            } else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                // Adopting the service's instance keeps its current track, play order and player
                // state, and the adapter is pointed at that same object so the rows show it.
                activity.playlist = servicePlaylist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setAudioCache(activity.audioCacheService);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // The pending flag is checked only after the playlists are reconciled, so the first
            // track starts on whichever playlist the service now holds.
            if (activity.pendingScrollRestore) {
                Audio105366.playFirstTrack(activity);
                Audio105366.clearPendingScrollRestore(activity);
            }
        }
        Audio105366.updateModeIndicators(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is reset; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
