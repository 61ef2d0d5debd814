/*
 * Handles binding to the player service. On connect it stores the service, refreshes the controls,
 * starts blinking if playback is paused, then aligns playlists: an empty service gets the screen's
 * playlist, while a matching one replaces the screen's copy so both share one instance. The cache
 * service is then attached, a first track is played if needsListRefresh is set, and the mode
 * indicators are updated last.
 */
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
		
		
		if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
			audio.startBlinking();
		}
		
		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			// A service with no playlist, or an empty one, takes the screen's list.
			if ((serviceList == null) || (serviceList.size() == 0)) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refreshPlaylist();
				audio.audioService.setAudioCache(audio.cacheService);
			} else if (audio.playlist.isSamePlaylist(serviceList)) {
				audio.playlist = serviceList;
				audio.audioService.refreshPlaylist();
				audio.audioService.setAudioCache(audio.cacheService);
				PlaylistAdapter listAdapter = (PlaylistAdapter) audio.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(serviceList);
				}
			}
			// Attached in every case, including when the service keeps a different playlist.
			audio.audioService.setAudioCache(audio.cacheService);
			// The flag is cleared only after playFirstTrack returns, so the first track is started
			// once per request.
			if (audio.needsListRefresh) {
				audio.playFirstTrack();
				audio.needsListRefresh = false;
			}
		}
		
		audio.updateModeIndicators();
	}
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.serviceConnected = false;
	}
}
