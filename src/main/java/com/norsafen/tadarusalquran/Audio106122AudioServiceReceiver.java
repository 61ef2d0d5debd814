/*
 * Updates the Audio106122 screen from audio-service broadcasts, but only while the service plays
 * this screen's playlist. The action picks the branch: state changes drive the play/pause buttons,
 * mode indicators, seek bar and blinking current time; position changes move the bar and time
 * text; text changes and errors set the shown track title.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio106122AudioServiceReceiver extends BroadcastReceiver {
	final Audio106122 activity;
	
	public Audio106122AudioServiceReceiver(Audio106122 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (this.activity.isPlayingCurrentPlaylist()) {
            if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
                intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);

                // The STATE extra has to be a PlaybackState constant name; valueOf throws on null
                // or an unknown name.
                PlaybackState state =
                    PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (this.activity.audioService != null) {
                            activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.updateModeIndicators();
                        // A track being prepared starts at zero, so the bar and time text are
                        // reset.
                        if (activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        // Pausing starts the current-time blink and Playing stops it, so the blink
                        // marks a paused track.
                        this.activity.startCurrentTimeBlink();
                        break;
                    case Playing:
                        this.activity.stopCurrentTimeBlink();
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.updateModeIndicators();
                        break;
                    case Stopped:
                        this.activity.resetProgress();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.updateModeIndicators();
                        // Clears the title unless it has never been set or already reads as the
                        // no-track string.
                        if (this.activity.statusText != null
                        	&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))
                        	) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // Any other state changes nothing here but still refreshes the list below.
                    default:
                        break;
                }

                // Redraws the rows after every state change; the list adapter must be a
                // BaseAdapter or the cast fails.
                BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar the position extra is not read and updateSeekBar is called
                // instead.
                if (this.activity.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);

                    this.activity.seekBar.setProgress(seekPos);
                    this.activity.setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                } else {
                	this.activity.updateSeekBar();
                }
            } else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	
                String nowPlayingText =
                    intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");

                // Missing or empty text shows the no-track string. A real title is blanked while
                // the service is stopped and a real title is already shown: Stopped with "Track 1"
                // displayed turns an incoming "Track 2" into "".
                if (nowPlayingText == null
                    || nowPlayingText.length() == 0
                    ) {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                } else {
                    if (this.activity.audioService != null
                        && this.activity.audioService.getPlaybackState() == PlaybackState.Stopped
                        && this.activity.statusText != null
                        && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))
                    	) {
                        nowPlayingText = "";
                    }
                }

                this.activity.setTrackTitle(nowPlayingText);
            } else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
                // An error broadcast without a message keeps the title as it is.
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
	}
}
