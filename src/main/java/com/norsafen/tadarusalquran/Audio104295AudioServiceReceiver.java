/*
 * Updates the Audio104295 screen from the audio service's broadcasts. Playback state changes set
 * the play/pause buttons, the visibility toggle, the seek bar and the title. Position broadcasts
 * move the seek bar and the elapsed time, and text and error broadcasts replace the title. Every
 * action is ignored unless the screen's own playlist is the one playing.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio104295AudioServiceReceiver extends BroadcastReceiver {
	final Audio104295 activity;

	public Audio104295AudioServiceReceiver(Audio104295 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// This check guards every action, so a broadcast arriving while another playlist plays
		// leaves this screen untouched.
		if (this.activity.isPlayingPlaylist()) {
			if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
					intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
				intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlaybackState constant; a missing
				// or unknown name makes valueOf throw rather than be ignored.
				PlaybackState state = PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing shows the title of the track about to start, puts the buttons in
					// their playing form and resets progress to zero.
					case Preparing:
						if (this.activity.audioService != null) {
							this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
						}
						this.activity.updatePlayPauseButtons(true);
						Audio104295.stopVisibilityToggle(this.activity);
						if (this.activity.seekBar != null) {
							this.activity.seekBar.setProgress(0);
						}
						this.activity.setCurrentTime("0:00");
						break;
					case Playing:
						this.activity.updateControls();
						this.activity.updatePlayPauseButtons(true);
						Audio104295.stopVisibilityToggle(this.activity);
						break;
					case Paused:
						this.activity.updatePlayPauseButtons(false);
						// Paused is the only state that starts the visibility toggle; Preparing,
						// Playing and Stopped all stop it.
						Audio104295.startVisibilityToggle(this.activity);
						break;
					case Stopped:
						Audio104295.resetProgress(this.activity);
						this.activity.updatePlayPauseButtons(false);
						Audio104295.stopVisibilityToggle(this.activity);
						// The title is blanked only when it differs from the no_track text, so a
						// screen already showing that label keeps it.
						if (this.activity.statusText != null
							&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
							this.activity.setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// This runs after every state, including ones the switch skips, so the rows are
				// redrawn for any state broadcast.
				BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					int seekPos = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);

					this.activity.seekBar.setProgress(seekPos);
					this.activity.setCurrentTime(Audio104295.formatTime(seekPos));
				}
			} else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
					intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to no_track. Otherwise, if the service is Stopped and the
				// label holds some other title, the new text is replaced by an empty string, so a
				// stopped player shows no title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = this.activity.getString(R.string.no_track);
				} else if (this.activity.audioService != null
					&& this.activity.audioService.getPlaybackState() == PlaybackState.Stopped
					&& this.activity.statusText != null
					&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				this.activity.setTrackTitle(nowPlayingText);
			} else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
