package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
    final Audio119999 owner;

    PlayerServiceConnection2(Audio119999 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.owner.audioService = ((AudioService) ((ServiceBinder) binder).getService());
        this.owner.audioServiceBound = true;
        this.owner.refreshControls();
        Audio119999.access$4000();
        if (this.owner.audioService.getState() == PlaybackState.Paused) {
            Audio119999.access$6800(this.owner);
        }
        if (this.owner.playlist != null) {
            if (this.owner.audioService != null) {
                Playlist servicePlaylist = this.owner.audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    this.owner.audioService.setPlaylist(this.owner.playlist);
                    this.owner.audioService.resetPlayback();
                    this.owner.audioService.setPlaybackListener(Audio119999.access$4800());
                } else if (this.owner.playlist.matches(servicePlaylist)) {
                    this.owner.playlist = servicePlaylist;
                    this.owner.audioService.resetPlayback();
                    this.owner.audioService.setPlaybackListener(Audio119999.access$4800());
                    Audio119999.access$4800();
                    PlaylistAdapter listAdapter = ((PlaylistAdapter) this.owner.getListAdapter());
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                Audio119999.access$4800();
                if (this.owner.autoStart) {
                    Audio119999.access$7600(this.owner);
                    Audio119999.access$7700(this.owner);
                }
            }
        }
        Audio119999.access$7100(this.owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.owner.audioServiceBound = false;
    }
}
