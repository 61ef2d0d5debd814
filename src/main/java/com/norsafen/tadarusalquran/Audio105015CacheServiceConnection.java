/*
 * Tracks the binding to the audio cache service. On connect it stores the service, marks it
 * connected, asks it to load the cache file named here and hands it to the player service if one
 * is bound; on disconnect it clears the reference.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio105015CacheServiceConnection implements ServiceConnection {

	final Audio105015 audio;
	
	Audio105015CacheServiceConnection(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheServiceConnected = true;
		audio.cacheService.requestCache("Audio105015_cache.dat");
		if (audio.audioService != null) {
			audio.audioService.setAudioCache(audio.cacheService);
		}
	}
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.cacheServiceConnected = false;
		audio.cacheService = null;
		if (audio.audioService != null) {
			// Passes the now null cache, so the player service stops using the disconnected one.
			audio.audioService.setAudioCache(audio.cacheService);
		}
	}
}
