package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio105015PlayerServiceConnection implements ServiceConnection {
	
	final Audio105015 audio;
	
	Audio105015PlayerServiceConnection(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceConnected = true;
		audio.refreshControls();
		
		Audio105015.trace();
		
		if (audio.audioService.getState() == PlaybackState.Paused) {
			audio.showPlayPause();
		}
		
		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if ((serviceList == null) || (serviceList.size() == 0)) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.preparePlaylist();
				audio.audioService.setPlaySource(Audio105015.getPlaySource());
			} else if (audio.playlist.differsFrom(serviceList)) {
				audio.playlist = serviceList;
				audio.audioService.preparePlaylist();
				audio.audioService.setPlaySource(Audio105015.getPlaySource());
				Audio105015.getPlaySource();
				PlaylistAdapter listAdapter = (PlaylistAdapter) audio.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(serviceList);
				}
			}
			Audio105015.getPlaySource();
			if (audio.needsListRefresh) {
				audio.redrawIconDisplays();
				audio.justifyListViewScrollPositionDeferred();
			}
		}
		
		audio.updatePlayerState();
	}
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.serviceConnected = false;
	}
}
