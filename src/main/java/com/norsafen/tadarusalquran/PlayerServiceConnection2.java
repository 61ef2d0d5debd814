/*
 * Wires the bound audio service into the player screen. It refreshes the seek bar and paused
 * display, then reconciles the service's playlist with the screen's and optionally starts the
 * first track.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
    final Audio119999 owner;

    PlayerServiceConnection2(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.owner.audioService = ((AudioService) ((ServiceBinder) binder).getService());
        this.owner.audioServiceBound = true;
        this.owner.updateSeekBar();
        if (this.owner.audioService.getPlaybackState() == PlaybackState.Paused) {
            this.owner.showPaused();
        }
        if (this.owner.playlist != null) {
            if (this.owner.audioService != null) {
                Playlist servicePlaylist = this.owner.audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes the screen's playlist
                // and the cache.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    this.owner.audioService.setPlaylist(this.owner.playlist);
                    this.owner.audioService.refreshPlaylist();
                    this.owner.audioService.setAudioCache(this.owner.cacheService);
                } else if (this.owner.playlist.isSamePlaylist(servicePlaylist)) {
                    this.owner.playlist = servicePlaylist;
                    this.owner.audioService.refreshPlaylist();
                    this.owner.audioService.setAudioCache(this.owner.cacheService);
                    PlaylistAdapter listAdapter = ((PlaylistAdapter) this.owner.getListAdapter());
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-start fires once, then the flag is cleared. It runs whichever branch above
                // was taken.
                if (this.owner.autoStart) {
                    this.owner.playTrack(0);
                    this.owner.autoStart = false;
                }
            }
        }
        this.owner.refreshPlaylistView();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared here. The audioService reference remains.
        this.owner.audioServiceBound = false;
    }
}
