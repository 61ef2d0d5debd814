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
		audio.cacheService = (AudioCacheService) ((ServiceBinder) binder)
			.getService();
		audio.cacheServiceBound = true;
		audio.cacheService
			.requestCache("Audio104295_cache.dat");
		Audio104295 audioref = audio;
		Audio104295.loadLastTrack();
	}
						
	public final void onServiceDisconnected(ComponentName className) 
	{
		audio.cacheServiceBound = false;
		Audio104295.onCacheServiceLost(audio);
		Audio104295 audioref = audio;
		Audio104295.loadLastTrack();
	}
}
