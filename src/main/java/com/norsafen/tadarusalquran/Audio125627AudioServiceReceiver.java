package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio125627AudioServiceReceiver extends BroadcastReceiver {

	public Audio125627AudioServiceReceiver(Audio125627 context) {
		this.player = context;
	}

	final Audio125627 player;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every action, errors included, is dropped unless isPlaylistActive() returns true.
		if (player.isPlaylistActive()) {
			if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
				// constant.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (player.audioService != null) {
						player.setNowPlayingText(player.audioService.getNowPlayingText());
					}
					player.updatePlayPauseButtons(true);
					player.stopCurrentTimeBlink();
					if (player.seekBar != null) {
						player.seekBar.setProgress(0);
					}
					player.setCurrentTime("0:00");
					break;
				case Playing:
					player.refreshPlayingTrack();
					player.updatePlayPauseButtons(true);
					player.stopCurrentTimeBlink();
					break;
				case Paused:
					player.updatePlayPauseButtons(false);
					player.showPausedState();
					break;
				case Stopped:
					player.resetProgress();
					player.updatePlayPauseButtons(false);
					player.stopCurrentTimeBlink();
					// On stop the track text is blanked unless it already shows the no_track
					// string, so that message stays visible.
					if (player.nowPlayingText != null) {
						if (!player.nowPlayingText.equals(player
								.getString(R.string.no_track))) {
							player.setNowPlayingText("");
						}
					}
					break;
				default:
					break;
				}
				// Runs after whichever state case matched, so the list redraws on every state
				// change.
				BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (player.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);
					player.seekBar.setProgress(seekPosition);
					player.setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track string. Non-empty text is replaced by
				// an empty label when the service is Stopped and the label does not already read
				// no_track.
				if (text != null && text.length() != 0) {
					if (player.audioService != null && player.audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (player.nowPlayingText != null) {
							if (!player.nowPlayingText.equals(player
									.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				} else {
					text = player.getString(R.string.no_track);
				}
				player.setNowPlayingText(text);
			} else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Track changes need no handling here
			} else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
				String text = intent
						.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
				if (text != null) {
					player.setNowPlayingText(text);
				}
			}
		}
	}
}
