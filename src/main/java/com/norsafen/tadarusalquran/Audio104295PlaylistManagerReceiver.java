/*
 * Swaps a freshly loaded or expanded playlist into the Audio104295 screen. When the service held
 * no playlist or this screen's old one, the new playlist is also handed to the audio service. A
 * playlist that could not be loaded triggers an expansion, and an expansion error hides the
 * progress indicator.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio104295PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio104295 activity;

	public Audio104295PlaylistManagerReceiver(Audio104295 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
			|| "com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// This is computed before activity.playlist is replaced, because it compares the
			// service's playlist with the old one. It is true when the service holds no playlist
			// or the same one.
			boolean isPlaying = this.activity.audioService != null
				&& (this.activity.audioService.getPlaylist() == null
					|| this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

			// The modes are read before the swap and set on the new playlist, so the user's repeat
			// and playlist modes carry over.
			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlaylistMode playlistMode = this.activity.getPlaylistMode();

			Playlist playlist = Audio104295_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);

				Audio104295.updateServicePlaylist(this.activity, this.activity.playlist);
				this.activity.updateList(this.activity.getListView());
				Audio104295.updateIndicators(this.activity);

				if (isPlaying) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refreshPlaylist();
				}
				this.activity.updateControls();
				if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
					&& this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
					Audio104295.startVisibilityToggle(this.activity);
				}
			}
			// This runs whether or not a current playlist came back, so the progress indicator is
			// hidden after every load or expansion broadcast.
			this.activity.hideActionProgress();
		} else if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			this.activity.expandPlaylist();
		} else if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName =
				intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");
			// Only an expansion error hides the progress; other statuses are ignored. A status
			// name that is not a PlaylistStatus constant makes valueOf throw.
			if (statusName != null && PlaylistStatus.valueOf(statusName) == PlaylistStatus.ERROR_EXPANDING) {
				this.activity.hideActionProgress();
			}
		}
	}
}
