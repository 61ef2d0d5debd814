/*
 * Applies playlists produced by the playlist-manager service to the activity. On a load or an
 * expansion, it installs the manager's current playlist and carries over the activity's repeat and
 * playlist modes. It then rebuilds the list view and, when allowed, hands the playlist to the
 * audio service. Only a load also saves the playlist and restores the paused display. Expansion
 * errors end the expand step, and other error statuses are ignored.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The listener gets fired whenever our PlaylistManager service has loaded or expanded
 * a playlist.
 */
public class Audio119999PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio119999 activity;

	public Audio119999PlaylistManagerReceiver(Audio119999 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is reassigned, so the comparison uses the previous
			// playlist. It is true when the service has no playlist yet or holds that same one,
			// and false when the service is null.
			boolean play = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Both modes are read before the playlist field is replaced, then copied onto the
			// loaded playlist.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist loadedPlaylist = Audio119999_PlaylistManager.getCurrentPlaylist();
			// If the manager has no current playlist, nothing in the activity changes.
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.setupPlaylistToLoad(activity.playlist);
				activity.setupPlaylistAdapter(activity.getListView());
				activity.refreshPlaylistView();
				activity.savePlaylist();
				if (play) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateSeekBar();
				// The paused view is reapplied because rebuilding the adapter and seek bar would
				// otherwise show a paused track as idle.
				if (activity.audioService != null && activity.isPlaylistActive() &&
						activity.audioService.getPlaybackState() == PlaybackState.Paused) {
					activity.showPaused();
				}
				activity.updateCacheStatus();
			}
		} else if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.onPlaylistNotLoaded();
		} else if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean play = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist loadedPlaylist = Audio119999_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.setupPlaylistToLoad(activity.playlist);
				activity.setupPlaylistAdapter(activity.getListView());
				activity.refreshPlaylistView();
				if (play) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateCacheStatus();
			}
			// Runs even when no playlist was available, so the expand step always finishes.
			activity.onExpandFinished();
		} else if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// The status extra must name a PlaylistStatus constant, because valueOf throws
				// otherwise.
				PlaylistStatus s = PlaylistStatus.valueOf(statusStr);
				switch (s) {
				case ERROR_EXPANDING:
					activity.onExpandFinished();
					break;
				// Other error statuses are ignored by this receiver.
				default:
					break;
				}
			}
		}
	}
}
