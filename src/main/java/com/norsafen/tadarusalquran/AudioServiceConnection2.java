package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection 
{
	final Audio104295 audio;
	
	AudioServiceConnection2(Audio104295 audio)
	{
		this.audio = audio;
	}
	
	public final void onServiceConnected(ComponentName className, 
		IBinder binder) 
	{
		audio.audioService = (AudioService) ((ServiceBinder) binder)
			.getService();
		audio.audioServiceBound = true;
		audio.updateControls();
		Audio104295 audioref = audio;
		Audio104295.updatePlaybackViews();
		if ( audio.audioService.getPlaybackState() == PlaybackState.Paused )
			Audio104295.showPaused(audio);
							
		if ( audio.playlist != null && audio.audioService != null )
		{
			Playlist activePlaylist = audio.audioService.getPlaylist();
			if ( activePlaylist == null 
				|| activePlaylist.size() == 0 )
			{
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.preparePlayback();
				audio.audioService.selectTrack(
					Audio104295.loadLastTrack());
			}
			else
			{
				if ( audio.playlist.differsFrom(activePlaylist) )
				{
					audio.playlist = activePlaylist;
					audio.audioService.preparePlayback();
					audio.audioService.selectTrack(
						Audio104295.loadLastTrack());
					Audio104295.loadLastTrack();
					PlaylistAdapter adapter = (PlaylistAdapter) 
						audio.getListAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist(activePlaylist);
					}
				}
			}
									
			Audio104295.loadLastTrack();
			if (audio.pendingPlayback)
			{
				Audio104295.startPlayback(audio);
				Audio104295.updatePlayButton(audio);
			}
		}
								
		Audio104295.updateButtons(audio);
	}
						
	public final void onServiceDisconnected(ComponentName className) 
	{
		audio.audioServiceBound = false;
	}
}
