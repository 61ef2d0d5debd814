/*
 * Runnable that syncs the seek bar and time label to the service's position, and reposts itself at
 * a fixed interval while playback continues.
 */
package com.norsafen.tadarusalquran;

final class ProgressUpdater implements Runnable 
{
	final Audio104295 audio;
	
	ProgressUpdater(Audio104295 audio)
	{
		this.audio = audio;
	}
	
	public final void run() 
	{
		if ( audio.audioService != null )
		{
			if ( audio.seekBar != null )
			{
				int pos = audio.audioService.getPosition();
				// A position of -1 is still passed to the seek bar, but the label shows 0:00
				// instead of a formatted time.
				if ( pos != -1 )
				{
					audio.seekBar.setProgress(pos);
					audio.setCurrentTime(Audio104295.formatTime(pos));
				}
				else
				{
					audio.seekBar.setProgress(pos);
					audio.setCurrentTime("0:00");
				}
				if ( audio.audioService.isPlaying() )
				{
					audio.seekBar.postDelayed(audio.progressUpdater, Audio104295.PROGRESS_CHECK_INTERVAL_MILLISECS);
				}
			}
		}
	}
}
