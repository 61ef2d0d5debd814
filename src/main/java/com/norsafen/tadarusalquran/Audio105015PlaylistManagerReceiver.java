/*
 * Applies the playlist manager's results to the Audio105015 screen. A loaded or expanded playlist
 * replaces the screen's one with the current repeat and playlist modes, and the list, mode
 * indicators and cache status are refreshed. The new playlist goes to the audio service when that
 * service held no playlist or the previous one. Only a load saves the playlist, refreshes the
 * controls and restarts the paused blink, and only an expansion hides the progress indicator. A
 * playlist that failed to load triggers an expansion.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105015PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio105015 activity;

    public Audio105015PlaylistManagerReceiver(Audio105015 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            Playlist playlist_ = null;
            RepeatMode repeatMode = null;
            PlaylistMode playlistMode = null;
            // This is worked out against the old activity.playlist, so it comes before the swap.
            // Unlike on the other screens, it is also true when no service is bound, which is why
            // the hand-over below checks for null again.
            boolean preparePlaylistForPlayback = (activity.audioService == null) || ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // The modes are read before the swap and set on the new playlist, so they carry over.
            repeatMode = activity.getRepeatMode();
            playlistMode = activity.getPlaylistMode();

            if ((playlist_ = Audio105015_PlaylistManager.getCurrentPlaylist()) != null) {
                activity.playlist = playlist_;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();
                activity.savePlaylist();

                if (preparePlaylistForPlayback && (activity.audioService != null)) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.refreshControls();
                activity.refreshControls();

                // Blinking restarts only when the service is paused on this screen's playlist.
                if ((activity.audioService != null) && activity.isPlayingThisPlaylist() && (activity.audioService.getPlaybackState() == PlaybackState.Paused)) {
                    activity.startBlinking();
                }

                activity.refreshCacheStatus();
            }
        } else if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            Playlist playlist_ = null;
            RepeatMode repeatMode = null;
            PlaylistMode playlistMode = null;
            boolean preparePlaylistForPlayback = (activity.audioService == null) || ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            repeatMode = activity.getRepeatMode();
            playlistMode = activity.getPlaylistMode();

            // These are the same steps as the load branch, without saving the playlist, refreshing
            // the controls or restarting the paused blink.
            if ((playlist_ = Audio105015_PlaylistManager.getCurrentPlaylist()) != null) {
                activity.playlist = playlist_;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();

                if (preparePlaylistForPlayback && (activity.audioService != null)) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.refreshCacheStatus();
            }

            // The indicator is hidden even when no current playlist came back, so it never stays
            // up after an expansion broadcast.
            activity.hideProgressIndicator();
        } else if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.ERROR".equals(action)) {
            String strStatus = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");

            if (strStatus != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

                // Only ERROR_EXPANDING is handled; any other status leaves the screen as it is.
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                }
            }
        }
    }
}
