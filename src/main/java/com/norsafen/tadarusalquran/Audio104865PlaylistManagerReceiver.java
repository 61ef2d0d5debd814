/*
 * Applies the playlist manager's results to the Audio104865 screen. A loaded or expanded playlist
 * replaces the screen's one and keeps the current repeat and playlist modes. It is pushed to the
 * service helper and the list, and it goes to the audio service when that service held no playlist
 * or the previous one. A load also saves the playlist, refreshes the seek bar and restarts the
 * paused blink, while an expansion hides the expand progress instead. A playlist that failed to
 * load is expanded, and an expansion error hides the progress.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio104865PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio104865 activity;

        public Audio104865PlaylistManagerReceiver(final Audio104865 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean continuePlaying;
            Playlist newPlaylist;
            String action = intent.getAction();
            // The service check below must run before activity.playlist is replaced, because it
            // compares the service's playlist against the old one.
            if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand over the new playlist if the service was playing the old one
                continuePlaying = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                        // The modes are captured before the swap and copied onto the new playlist,
                        // so switching playlists keeps the user's modes.
                        RepeatMode repeatMode = activity.getRepeatMode();
                        PlaylistMode playlistMode = activity.getPlaylistMode();
                        newPlaylist = Audio104865_PlaylistManager.getCurrentPlaylist();
                        // When the manager has no current playlist, nothing on the screen changes.
                        if (newPlaylist != null) {
                            activity.playlist = newPlaylist;
                            activity.playlist.setRepeatMode(repeatMode);
                            activity.playlist.setPlaylistMode(playlistMode);
                            Audio104865.updateServicePlaylist(activity, activity.playlist);
                            activity.refreshList(activity.getListView());
                            Audio104865.updateModeIcons(activity);
                            // Only the load path saves the playlist; the expanded path below does
                            // not.
                            activity.savePlaylist();
                            
                            // If the service holds the screen's old playlist (isSamePlaylist is
                            // true) or none, it gets the new one and refreshes. If it holds a
                            // different playlist, it is left alone and only the screen changes.
                            if (continuePlaying) {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.refreshPlaylist();
                            }
                        
                            activity.updateSeekBar();
                        
                            // Reflect a paused service in the UI
                            if (activity.audioService != null) {
                                // Blinking restarts only when the service is paused on this
                                // screen's playlist, in line with the Paused case of the audio
                                // service receiver.
                                if (activity.isPlaylistPlaying()) {
                                if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                                    Audio104865.startTimeBlinking(activity);
                                }
                                }
                            }

                            // Update the data in the Adapter
                            activity.notifyAdapterChanged();
                        }
            }
            else if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                activity.expandPlaylist();
            }
            else if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over rule as the load branch applies, and it is checked before the
                // swap for the same reason.
                continuePlaying = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                        RepeatMode repeatMode = activity.getRepeatMode();
                        PlaylistMode playlistMode = activity.getPlaylistMode();
                        newPlaylist = Audio104865_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            activity.playlist = newPlaylist;
                            activity.playlist.setRepeatMode(repeatMode);
                            activity.playlist.setPlaylistMode(playlistMode);
                            Audio104865.updateServicePlaylist(activity, activity.playlist);
                            activity.refreshList(activity.getListView());
                            Audio104865.updateModeIcons(activity);
                            
                            if (continuePlaying) {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.refreshPlaylist();
                            }
                        
                            // Update the data in the Adapter
                            activity.notifyAdapterChanged();
                        }
            	// This runs even when no current playlist came back, so the expand progress is
            	// hidden after every expansion broadcast.
            	activity.hideExpandProgress();
            }
            else if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // This needs an exact PlaylistStatus name. A null status is skipped before
                    // valueOf, and only ERROR_EXPANDING hides the expand progress.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideExpandProgress();
                        break;
                    default:
                        // Do nothing
                        break;
                    }
                }
            }
        }
    }
