/*
 * Seek bar listener that reacts only to user drags. While a service is present, it seeks when a
 * playlist is playing and updates the time label.
 */
package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

final class SeekBarListener4 
	implements android.widget.SeekBar.OnSeekBarChangeListener 
{
	final Audio104295 audio;
	
	SeekBarListener4(Audio104295 audio)
	{
		this.audio = audio;
	}
								
	public final void onProgressChanged(SeekBar sb, int progress, 
		boolean user) 
	{
		// Programmatic progress changes, such as those from ProgressUpdater, are ignored here.
		if ( user )
		{
			if ( audio.audioService != null )
			{
				if ( audio.isPlayingPlaylist() )
					audio.audioService.seekTo(progress);
				audio.setCurrentTime(Audio104295.formatTime(progress));
			}
		}
	}
							
	public final void onStartTrackingTouch(SeekBar sb) 
	{
	}
								
	public final void onStopTrackingTouch(SeekBar sb) 
	{
	}
}
