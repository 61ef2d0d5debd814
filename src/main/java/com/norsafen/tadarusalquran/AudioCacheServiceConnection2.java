package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection2 implements ServiceConnection 
{
	final Audio104295 audio;
	
	AudioCacheServiceConnection2(Audio104295 audio)
	{
		this.audio = audio;
	}
	
	public final void onServiceConnected(ComponentName className, 
		IBinder binder) 
	{
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
			.getService();
		audio.cacheServiceBound = true;
		audio.audioCacheService
			.requestCache("Audio104295_cache.dat");
		Audio104295 audioref = audio;
		if (audio.audioService != null) audio.audioService.setAudioCache(audio.audioCacheService);
	}
						
	public final void onServiceDisconnected(ComponentName className) 
	{
		audio.cacheServiceBound = false;
		audio.audioCacheService = null;
		Audio104295 audioref = audio;
		if (audio.audioService != null) audio.audioService.setAudioCache(audio.audioCacheService);
	}
}
