/*
 * Mirrors the audio service's broadcasts onto the player controls of the Audio120003 activity
 * given at construction. Every action is ignored unless activity.isPlaylistActive() holds. A state
 * change sets the title, seek bar, play/pause buttons and controls timer according to the
 * PlaybackState, then redraws the list. A position change moves the seek bar and the elapsed time.
 * New now-playing text or an error message replaces the track title.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio120003AudioServiceReceiver
	extends BroadcastReceiver
{
	final Audio120003 activity;
	
	public Audio120003AudioServiceReceiver(Audio120003 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Handles broadcasts including the following:<br/>
	 * - Playback state changed;<br/>
	 * - Seek position changed;<br/>
	 * - Now playing text changed;<br/>
	 * - Any error reported by the audio service.<br/><br/>
	 * 
	 */
	@Override
    public void onReceive(
    		Context context, 
    		Intent intent) 
    {
		final String action = intent.getAction();

		// Only handled while the playlist is active
		if (activity.isPlaylistActive())
		{
			if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) 
			{
				final String serviceStateStr = intent.
						getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
				
				intent.getIntExtra(
						"com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 
						0);
				
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string, including null.
				switch(PlaybackState.valueOf(serviceStateStr))
				{
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						Audio120003.refreshPlayPauseButtons(activity, true);
						Audio120003.stopControlsTimer(activity);
						
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						
						activity.setCurrentTime("0:00");
						break;
					case Playing:
						activity.updateProgressUi();
						Audio120003.refreshPlayPauseButtons(activity, true);
						Audio120003.stopControlsTimer(activity);
						break;
					case Paused:
						Audio120003.refreshPlayPauseButtons(activity, false);
						// Only Paused starts the controls timer; every other handled state stops
						// it.
						Audio120003.startControlsTimer(activity);
						break;
					case Stopped:
						Audio120003.resetSeekBar(activity);
						Audio120003.refreshPlayPauseButtons(activity, false);
						Audio120003.stopControlsTimer(activity);
						
						// Stopped blanks the title unless the status text already reads the
						// no-track string, so that message stays visible.
						if (activity.statusText != null && 
								!activity.statusText.equals(activity.getString(
										R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
	
						break;
					default:
						break;
				}
				
				// Notify changes in the listview 
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				
				if (adapter != null)
				{
					// Runs after the switch for every state, including ones with no case, so the
					// list rows redraw on each state change.
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if (activity.seekBar != null)
				{
					// A missing extra counts as position 0, which puts the bar back at the start.
					final int seekPosition = intent.
							getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);
					
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(Audio120003.formatTime(seekPosition));
				}
			}
			else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackInfoStr = intent.getStringExtra(
						"com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");
				
				// Null or empty text becomes the no-track string. Non-empty text is blanked
				// instead when the service reports Stopped and the status text is not already the
				// no-track string.
				if (trackInfoStr == null || trackInfoStr.length() == 0)
				{
					trackInfoStr = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null)
				{
					final PlaybackState state = activity.audioService.getPlaybackState();
					
					// No track text while stopped
					if (state == PlaybackState.Stopped && 
							activity.statusText != null && 
							!activity.statusText.equals(activity.getString(
									R.string.no_track)))
					{
						trackInfoStr = "";
					}
				}
				
				activity.setTrackTitle(trackInfoStr);
			}
			else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do on a track change
			}
			else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
						"com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
				
				// An error broadcast without a message leaves the title as it is.
				if (message != null)
					activity.setTrackTitle(message);
			}
		}
    }
}
