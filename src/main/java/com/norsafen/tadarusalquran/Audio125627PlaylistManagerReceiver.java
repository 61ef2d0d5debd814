/*
 * Applies the playlist manager's load, expand and error broadcasts to the Audio125627 player. On a
 * load or an expansion it takes the manager's current playlist, gives it the player's repeat and
 * playlist modes, installs it as the player's playlist and refreshes the list and controls. It
 * then hands the playlist to the audio service when the service holds no playlist or the same one.
 * A failed load starts an expansion. Both a finished expansion and an ERROR_EXPANDING status end
 * it through finishExpanding.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio125627PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio125627 player;

	public Audio125627PlaylistManagerReceiver(Audio125627 context) {
		this.player = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before player.playlist is replaced, so the comparison is against the
			// playlist the player held before this broadcast. It is false whenever audioService is
			// null, which also guards the later service calls.
			boolean isPlaylistCurrent = player.audioService != null
					&& (player.audioService.getPlaylist() == null
					|| player.audioService.getPlaylist().isSamePlaylist(
							player.playlist));
			// The modes are read from the player before the swap and copied onto the fetched
			// playlist, so the loaded playlist keeps the modes the player already had.
			RepeatMode repeatMode = player.getRepeatMode();
			PlaylistMode playlistMode = player.getPlaylistMode();
			Playlist playlist = Audio125627_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				player.playlist = playlist;
				player.playlist.setRepeatMode(repeatMode);
				player.playlist.setPlaylistMode(playlistMode);
				player.setCurrentTrack(player.playlist);
				player.restoreListState(player.getListView());
				player.refreshPlaybackUi();
				player.savePlaylist();
				if (isPlaylistCurrent) {
					player.audioService.setPlaylist(player.playlist);
					player.audioService.refreshPlaylist();
				}
				player.refreshPlayingTrack();
				if (player.audioService != null) {
					// When the service is paused on this playlist, showPausedState restores the
					// paused display, as the Paused state broadcast does.
					if (player.isPlaylistActive()) {
						if (player.audioService.getPlaybackState() == PlaybackState.Paused) {
							player.showPausedState();
						}
					}
				}
			}
		} else if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			player.expandPlaylist();
		} else if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaylistCurrent = player.audioService != null
					&& (player.audioService.getPlaylist() == null
					|| player.audioService.getPlaylist().isSamePlaylist(
							player.playlist));
			RepeatMode repeatMode = player.getRepeatMode();
			PlaylistMode playlistMode = player.getPlaylistMode();
			Playlist playlist = Audio125627_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				player.playlist = playlist;
				player.playlist.setRepeatMode(repeatMode);
				player.playlist.setPlaylistMode(playlistMode);
				player.setCurrentTrack(player.playlist);
				player.restoreListState(player.getListView());
				player.refreshPlaybackUi();
				if (isPlaylistCurrent) {
					player.audioService.setPlaylist(player.playlist);
					player.audioService.refreshPlaylist();
				}
			}
			// Called even when the manager returns no current playlist, so the expanding state
			// ends either way.
			player.finishExpanding();
		} else if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("com.norsafen.tadarusalquran.Audio125627.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent
					.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws if the STATUS extra names no PlaylistStatus constant. Every
				// status other than ERROR_EXPANDING is ignored.
				PlaylistStatus status = PlaylistStatus
						.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					player.finishExpanding();
					break;
				default:
					break;
				}
			}
		}
	}
}
