/*
 * Applies the playlist manager's results to the Audio106122 screen. Loaded and expanded playlists
 * come from the manager's static getCurrentPlaylist, take the screen's repeat and playlist modes,
 * are synced and shown, and go to the audio service when it holds no playlist or the screen's own.
 * A load also saves the playlist and restores the paused display. A missing saved playlist starts
 * an expansion, and expansion results or expansion errors hide the refresh progress.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106122PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio106122 activity;
	
	public Audio106122PlaylistManagerReceiver(Audio106122 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action)
            ) {
            // True unless there is no service or the service holds a playlist other than the
            // screen's current one; worked out before the screen's playlist is replaced, so the
            // comparison uses the old list.
            boolean isPlaying = true;

            if (this.activity.audioService == null
                || (this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))
                ) {
                isPlaying = false;
            }

            // Read before the swap so the new playlist takes the screen's modes instead of keeping
            // its own.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
    
            Playlist playlist =
                Audio106122_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the screen untouched.
            if (playlist != null) {

                this.activity.playlist = playlist;
    
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);

                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.restoreListState(this.activity.getListView());
                this.activity.updateModeIndicators();

                this.activity.savePlaylist();

                if (isPlaying) {
                    // audioService cannot be null here: isPlaying is only true when it was
                    // non-null above.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
                this.activity.stopCurrentTimeBlink();
                this.activity.updateSeekBar();
                this.activity.updateSeekBar();

                // The blink is stopped above and restarted only when the service, playing this
                // screen's list, is paused.
                if (this.activity.audioService != null
                    && activity.isPlayingCurrentPlaylist()
                    ) {
                    if (this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                        activity.startCurrentTimeBlink();
                    }
                }
                this.activity.savePlaybackState();
            }
        } else if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)
            ) {
            // No saved playlist could be loaded, so the playlist is built by expanding it instead.
            activity.expandPlaylist();
        } else if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action)
            ) {
            boolean isPlaying = true;

            if (this.activity.audioService == null
                || (this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))
                ) {
                isPlaying = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();

            Playlist playlist =
                Audio106122_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {

                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);

                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.restoreListState(this.activity.getListView());
                this.activity.updateModeIndicators();

                if (isPlaying) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
                this.activity.savePlaybackState();
            }
            // Runs even when no playlist arrived, so the refresh progress ends with this
            // broadcast.
            activity.hideRefreshProgress();
        } else if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action)
            ) {
        } else if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.ERROR"
            .equals(action)
            ) {
            String statusName = intent.getStringExtra(
                "com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS"
            );
            if (statusName != null) {
                // valueOf throws on a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus status =
                    PlaylistStatus.valueOf(statusName);

                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
	}
}
