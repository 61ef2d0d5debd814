/*
 * Applies the playlist manager's broadcasts for Audio145736 to the activity. On PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED it fetches Audio145736_PlaylistManager.getCurrentPlaylist() and gives it the
 * activity's current repeat and playlist modes. It then stores it as activity.playlist and
 * refreshes the service playlist, list and mode indicators through static Audio145736 helpers. The
 * loaded path also saves the playlist and refreshes the seek bar and timer. PLAYLIST_NOT_LOADED
 * asks the activity to expand the playlist, and a finished expansion or an ERROR_EXPANDING error
 * hides the expanding progress.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio145736PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio145736 activity;

        public Audio145736PlaylistManagerReceiver(Audio145736 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                RepeatMode trackRepeatMode;
                // Defaults to true, so with no audio service the later setPlaylist call on
                // audioService is skipped. With a service present, it is false when the service
                // has no playlist or the same one as activity.playlist. For example, a null
                // service playlist gives false, and the reloaded playlist is handed to the
                // service.
                boolean isNewPlaylist = true;
                if (activity.audioService != null) {
                    // Evaluated before activity.playlist is replaced below, so the comparison uses
                    // the playlist the activity held before this broadcast.
                    isNewPlaylist = activity.audioService.getPlaylist() != null
                            && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
                }
                // The modes are taken from the activity before the swap and set on the fetched
                // playlist, so the new playlist keeps them.
                trackRepeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();
                Playlist playlist = Audio145736_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(trackRepeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    Audio145736.syncServicePlaylist(activity, activity.playlist);
                    Audio145736.refreshListFor(activity, activity.getListView());
                    Audio145736.updateModeIndicators(activity);
                    // Only the loaded path saves the playlist; the expanded path below does not.
                    activity.savePlaylist();
                    if (!isNewPlaylist) {
                        // the service holds the same playlist, so hand it the reloaded one
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                    Audio145736.fixedTrueFlag();
                    activity.updateSeekBar();
                    Audio145736.fixedFalseFlag();
                    // If the service is paused on this playlist, the current-time timer is
                    // started, matching the Paused state case of the audio service receiver.
                    if (activity.audioService != null && activity.isPlayingPlaylist()) {
                        if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                            Audio145736.startCurrentTimeTimer(activity);
                        }
                    }
                    Audio145736.secondFixedFalseFlag();
                }
            } else if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                activity.expandPlaylist();
            } else if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                RepeatMode trackRepeatMode;
                boolean isNewPlaylist = true;
                if (activity.audioService != null) {
                    isNewPlaylist = activity.audioService.getPlaylist() != null
                            && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
                }
                trackRepeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();
                Playlist playlist = Audio145736_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(trackRepeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    Audio145736.syncServicePlaylist(activity, activity.playlist);
                    Audio145736.refreshListFor(activity, activity.getListView());
                    Audio145736.updateModeIndicators(activity);
                    if (!isNewPlaylist) {
                        // the service holds the same playlist, so hand it the expanded one
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                    Audio145736.secondFixedFalseFlag();
                }
                // Runs whether or not a current playlist was returned, so the expanding progress
                // is hidden in both cases.
                activity.hideExpandingProgress();
            } else if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.norsafen.tadarusalquran.Audio145736.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a STATUS string that is not a PlaylistStatus name.
                    // Statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusString);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            activity.hideExpandingProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
