/*
 * Applies the playlist manager's broadcasts to the Audio105366 screen. A loaded or expanded
 * playlist is taken from the manager's static current-playlist slot and given the screen's repeat
 * and shuffle modes. It then becomes the screen's playlist and refreshes the list and the mode
 * indicators. It is also handed to the audio service when the service has no playlist or already
 * plays this one. A load that finds nothing asks the activity to expand the playlist, and
 * expansion results or expansion errors hide the refresh progress.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105366PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio105366 activity;
    
    public Audio105366PlaylistManagerReceiver(Audio105366 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Set per branch; stays false for the saved, not-loaded and error broadcasts.
        boolean attachToService = false;
        if ("com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Computed before activity.playlist is replaced. The comparison is with the playlist
        	// the screen showed until now, so the service is only switched over if it had none or
        	// was playing that old one.
        	attachToService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// The current modes are read before the swap and copied onto the incoming playlist, so
			// loading does not reset the user's shuffle and repeat choice.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio105366_PlaylistManager.getCurrentPlaylist();
			// A null slot means nothing usable was produced, and the screen keeps its old playlist
			// untouched.
			if (playlist != null) {
	        	activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio105366.updateServicePlaylist(activity, activity.playlist);
				Audio105366.callRefreshList(activity, activity.getListView());
            	Audio105366.updateModeIndicators(activity);
            	// Only the loaded branch writes the playlist back; the expanded branch does not
            	// call savePlaylist.
            	activity.savePlaylist();
            	if (attachToService) {
            		activity.audioService.setPlaylist(activity.playlist);
            		activity.audioService.refreshPlaylist();
            	}
    	        Audio105366.isLoggingEnabled();
                activity.updateSeekBar();
        		Audio105366.isSeekEnabled();
                // If the service is already paused on this playlist, the paused display is
                // restored right after the reload.
                if (activity.audioService!=null && activity.isPlayingPlaylist()) {
        			if (activity.audioService.getPlaybackState()==PlaybackState.Paused) {
        				Audio105366.startProgressTimer(activity);
        			}
            	}
        		Audio105366.isCacheEnabled();
			}
        } else if ("com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing could be loaded, so the playlist is rebuilt by expanding it instead.
			activity.expandPlaylist();
        } else if ("com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	attachToService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio105366_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
	        	activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio105366.updateServicePlaylist(activity, activity.playlist);
				Audio105366.callRefreshList(activity, activity.getListView());
            	Audio105366.updateModeIndicators(activity);
            	if (attachToService) {
            		activity.audioService.setPlaylist(activity.playlist);
            		activity.audioService.refreshPlaylist();
            	}
        		Audio105366.isCacheEnabled();
			}
        	// Runs whether or not a playlist arrived, so the refresh indicator never stays up
        	// after an expansion result.
        	activity.hideRefreshProgress();
        } else if ("com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.ERROR".equals(action)) {
        	// This extra key uses the shorter PlaylistManager prefix, not the Audio105366 one that
        	// the broadcast actions carry.
        	String statusName = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");
        	if (statusName!=null) {
	        	// valueOf throws if the status name is not a PlaylistStatus constant.
	        	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	        	switch(status) {
	        		// Only an expansion failure hides the refresh progress; it then falls through
	        		// to the default break, and every other status is ignored.
	        		case ERROR_EXPANDING:
	                	activity.hideRefreshProgress();
	        		default: break;
	        	}
        	}
        } 
    }
}
