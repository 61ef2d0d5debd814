/*
 * Connects Audio125627 to the audio playback service and reconciles the two playlists. On connect
 * it stores the service, refreshes the playing track and the paused display, shares or adopts a
 * playlist, and finally redraws the playback UI. On disconnect it only clears isBound.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltAudioServiceConnection implements ServiceConnection {
    final Audio125627 activity;

    AltAudioServiceConnection(Audio125627 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.isBound = true;
        activity.refreshPlayingTrack();
        if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            activity.showPausedState();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            // An empty or null service playlist receives the activity's list. A matching one
            // replaces the activity's copy so that both sides share one instance. A different
            // non-empty list is left alone and nothing is pushed.
            if (serviceList == null || serviceList.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setAudioCache(activity.cacheService);
            } else if (activity.playlist.isSamePlaylist(serviceList)) {
                activity.playlist = serviceList;
                activity.audioService.refreshPlaylist();
                activity.audioService.setAudioCache(activity.cacheService);
                // The adapter is switched to the shared instance so that its rows follow the
                // service's list.
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
        }
        activity.refreshPlaybackUi();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.isBound = false;
    }
}
