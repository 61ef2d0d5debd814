/*
 * Wires Audio104295 to its AudioService once bound. It stores the service, refreshes the controls
 * and indicators, and reconciles the activity's playlist with the one the service already holds.
 */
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
		audio.serviceBound = true;
		audio.updateControls();
		// When the service is paused on reconnect, the activity's visibility toggle is started.
		if ( audio.audioService.getPlaybackState() == PlaybackState.Paused )
			Audio104295.startVisibilityToggle(audio);
							
		if ( audio.playlist != null && audio.audioService != null )
		{
			Playlist activePlaylist = audio.audioService.getPlaylist();
			// A missing or empty service playlist is replaced by the activity's playlist, and the
			// cache is handed over along with it.
			if ( activePlaylist == null 
				|| activePlaylist.size() == 0 )
			{
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refreshPlaylist();
				audio.audioService.setAudioCache(
					audio.audioCacheService);
			}
			else
			{
				// When both sides hold the same playlist, the activity adopts the service's
				// instance so they share one object, and the adapter is repointed to it. A
				// different, non-empty service playlist is left as it is.
				if ( audio.playlist.isSamePlaylist(activePlaylist) )
				{
					audio.playlist = activePlaylist;
					audio.audioService.refreshPlaylist();
					audio.audioService.setAudioCache(
						audio.audioCacheService);
					PlaylistAdapter adapter = (PlaylistAdapter) 
						audio.getListAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist(activePlaylist);
					}
				}
			}
									
			// A pending restore plays track 0 once, then clears the flag so later reconnects don't
			// replay it.
			if (audio.pendingScrollRestore)
			{
				audio.playTrack(0);
				audio.pendingScrollRestore = false;
			}
		}
								
		Audio104295.updateIndicators(audio);
	}
						
	public final void onServiceDisconnected(ComponentName className) 
	{
		audio.serviceBound = false;
	}
}
