/*
 * Applies the playlist manager's results to the Audio105517 screen. A loaded or expanded playlist,
 * read from the manager's static getPlaylist, replaces the activity's playlist, takes the screen's
 * repeat and playlist modes, is shown, and goes to the audio service when the service holds no
 * playlist or the screen's own. A load is also saved back and re-syncs the playback controls,
 * while expansion results and expansion errors end the expanding state.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The {@link BroadcastReceiver} member class that listens for status broadcasted by
 * the PlaylistManager service to its clients, such as loading, expanding and saving
 * playlists.
 */
public class Audio105517PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio105517 activity;

    public Audio105517PlaylistManagerReceiver(Audio105517 activity) {
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean updatePlayer = false;
        String action = intent.getAction();
        if ("com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before activity.playlist is replaced, so it compares the service's
            // playlist with the old one: a service holding nothing, or this screen's list, gets
            // the new one, while a service playing another list is left alone.
            updatePlayer = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Read before the swap and applied to the new object, so the loaded playlist takes the
            // screen's modes rather than keeping its own.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            Playlist loadedPlaylist = Audio105517_PlaylistManager.getPlaylist();
            // When the manager has no playlist, this broadcast changes nothing.
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.showPlaylist(activity.playlist);
                activity.setupListView(activity.getListView());
                activity.updatePlaylistInfo();
                activity.savePlaylist();
                if (updatePlayer) {
                    // audioService is non-null here because updatePlayer can only be true when a
                    // service exists.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.refreshPlayState();
                activity.setupSeekBar();
                // The paused display is restored only when the service is both bound and paused.
                if (activity.audioService != null && activity.isServiceBound() &&
                        activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    activity.showPaused();
                }
                activity.refreshListCache();
            }
        } else if ("com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.onPlaylistNotLoaded();
        } else if ("com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            updatePlayer = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            Playlist newPlaylist = Audio105517_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.showPlaylist(activity.playlist);
                activity.setupListView(activity.getListView());
                activity.updatePlaylistInfo();
                if (updatePlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.refreshListCache();
            }
            // Called whether or not a playlist arrived, so the expanding state ends with this
            // broadcast.
            activity.finishExpanding();
        } else if ("com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.norsafen.tadarusalquran.Audio105517.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatusName = intent.getStringExtra(
                    "com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");

            if (playlistStatusName != null) {
                // valueOf throws on a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING is acted on and other statuses are ignored.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.finishExpanding();
                        break;
                }
            }
        }
    }
}
