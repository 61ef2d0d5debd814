/*
 * Turns the audio service's broadcasts into updates of the Audio105366 screen's title, seek bar,
 * time text and play/pause buttons. It acts only while that screen's playlist is the one being
 * played. A state change runs a per-state update and then redraws the list. Position,
 * now-playing-text and error broadcasts each update the display from the intent's extras. All
 * changes go through the activity passed to the constructor.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio105366AudioServiceReceiver extends BroadcastReceiver {
    final Audio105366 activity;
    
    public Audio105366AudioServiceReceiver(Audio105366 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts are ignored entirely while the screen is not playing its playlist, so another
        // screen's playback never changes this display.
        if (activity.isPlayingPlaylist()) {
            if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
            	String stateString = intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
            	intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is absent or names no PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(stateString);
                // The default label comes first but still only catches states not listed below;
                // such states skip straight to the list redraw.
                switch(state) {
                	default: break;
	                // A new track is starting, so the title is taken from the service when bound,
	                // and the seek bar and time are reset to zero.
	                case Preparing:
	                	if (activity.audioService != null) {
	                		String trackTitle = activity.audioService.getNowPlayingText();
	                		activity.setTrackTitle(trackTitle);
	                	}
	            		// The boolean passed is true for Preparing and Playing and false for
	            		// Paused and Stopped.
	            		Audio105366.callUpdatePlayPauseButtons(activity, true);
	            		Audio105366.showCurrentTime(activity);
	            		if (activity.seekBar != null)
	            			activity.seekBar.setProgress(0);
	            		activity.setCurrentTime("0:00");
	            		break;
	                case Playing:
	                	Audio105366.isLoggingEnabled();
	                    activity.updateSeekBar();
	                    Audio105366.callUpdatePlayPauseButtons(activity, true);
	                    Audio105366.showCurrentTime(activity);
	                    break;
	                case Paused:
	                    Audio105366.callUpdatePlayPauseButtons(activity, false);
	                    Audio105366.startProgressTimer(activity);
	                    break;
	                // On stop the title is blanked, except when the status text already shows the
	                // no_track string, which is then left as it is.
	                case Stopped:
	                	Audio105366.resetSeekBar(activity);
	                	Audio105366.callUpdatePlayPauseButtons(activity, false);
	            		Audio105366.showCurrentTime(activity);
	                	if (activity.statusText != null)  {
	                		if (!(activity.statusText.equals(activity.getString(R.string.no_track)))) {
	                			activity.setTrackTitle("");
	                		}
	                	}
                }
                // Runs after every state change so each row is redrawn against the new playback
                // state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
            	if (activity.seekBar != null) {
                    // The position defaults to 0 when the extra is absent. It becomes both the
                    // seek bar progress and the formatted time, for example 0:00 for 0.
                    int position = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio105366.formatTime(position));
            	} else {
            		Audio105366.isSeekEnabled();
            	}
            } else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	Audio105366.isVerboseLoggingEnabled();
                String text;
                text = intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no_track string. Otherwise, while the
                // service is stopped and the status does not already read no_track, the title is
                // blanked instead of showing stale text.
                if (text==null || text.length()==0) {
                	text = activity.getString(R.string.no_track);
                } else {
                	if (activity.audioService!=null) {
                		if (activity.audioService.getPlaybackState()==PlaybackState.Stopped &&
                			activity.statusText != null && !(activity.statusText.equals(activity.getString(R.string.no_track))))
                			text = "";
                	}
                }
                activity.setTrackTitle(text);                
            } else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; an ERROR broadcast without one
                // leaves the display unchanged.
                if (errorMessage != null)
                	activity.setTrackTitle(errorMessage);
            }
        }
    }
}
