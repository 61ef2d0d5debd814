/*
 * Turns playback-service broadcasts into UI updates on the owning activity. Each intent is
 * dispatched by action: state changes, seek position, now-playing text and errors. State changes
 * set the playing flag, seek bar and controls, then refresh the list adapter. The receiver reads
 * the activity's fields and service handle directly, so it assumes it runs on the thread that owns
 * those views.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives player broadcasts and updates the activity's controls.
 */
public class Audio119999AudioServiceReceiver extends BroadcastReceiver {
	final Audio119999 activity;

	public Audio119999AudioServiceReceiver(Audio119999 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts of every action are dropped while the activity's playlist is not the active
		// one, so another playlist's playback never alters these controls.
		if (activity.isPlaylistActive()) {
			if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
				intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// valueOf throws on null or on an unknown name.
				switch (PlaybackState.valueOf(state)) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setNowPlayingText(activity.audioService.getNowPlayingText());
					}
					activity.setPlaying(true);
					activity.updateControls();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setPositionText("0:00");
					break;
				case Stopped:
					activity.resetPosition();
					activity.setPlaying(false);
					activity.updateControls();
					// Leaves the no-track placeholder in place and blanks any other title once
					// playback stops.
					if (activity.nowPlayingText != null
							&& !activity.nowPlayingText.equals(activity.getString(R.string.no_track))) {
						activity.setNowPlayingText("");
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.setPlaying(true);
					activity.updateControls();
					break;
				case Paused:
					activity.setPlaying(false);
					activity.showPaused();
					break;
				default:
					break;
				}
				// Redrawn after every state change so the rows can reflect which item is playing
				// or paused.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setPositionText(TimeFormatter.formatTime(position));
				} else {
					activity.updateSeekBar();
				}
			} else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");
				// A null or empty text falls back to the no-track string. A non-empty text is
				// shown unless the blanking rule below applies.
				if (text != null && text.length() != 0) {
					// keep the display empty while stopped
					if (activity.audioService != null && activity.audioService.getPlaybackState() == PlaybackState.Stopped
							&& activity.nowPlayingText != null
							&& !activity.nowPlayingText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = activity.getString(R.string.no_track);
				}
				activity.setNowPlayingText(text);
			} else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setNowPlayingText(errorMessage);
				}
			}
		}
	}
}
