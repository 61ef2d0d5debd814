package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio120003PlaylistManagerReceiver
	extends BroadcastReceiver
{
	final Audio120003 activity;
	
	public Audio120003PlaylistManagerReceiver(Audio120003 activity)
	{
		this.activity = activity;
	}

	/**
	 * Handles the broadcasts of the playlist manager: a playlist was loaded, not loaded, expanded 
	 * or saved, or an error occurred.
	 */
    @Override
    public void onReceive(
    		Context context, 
    		Intent intent) 
    {
        String action = intent.getAction();

        if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
        {
        	// Whether the audio service plays this activity's playlist, so it can be handed the new one
        	boolean synchronous = activity.audioService != null &&
        				(activity.audioService.getPlaylist() == null ||
        					activity.audioService.getPlaylist().
        				isSamePlaylist(activity.playlist));

            // The saved preference modes are applied to the loaded playlist, so they override
            // whatever modes the stored file held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // This is null when the manager holds no playlist. In that case nothing below runs,
            // not even savePlaylist.
            Playlist playlist = Audio120003_PlaylistManager.getCurrentPlaylist();
            
            if (playlist != null)
            {
            	// Set all the necessary bits involving the recently loaded playlist
            	activity.playlist = playlist;
            	activity.playlist.setRepeatMode(repeatMode);
           		activity.playlist.setPlaylistMode(playlistMode);
           		
               	Audio120003.updateServicePlaylist(activity, activity.playlist);
               	Audio120003.refreshList(activity, activity.getListView());
               	Audio120003.refreshModeIcons(activity);
                
               	// Writes the loaded playlist back with the current preference modes applied.
               	activity.savePlaylist();
            	
            	if (synchronous)
            	{
            		activity.audioService.setPlaylist(activity.playlist);
        			activity.audioService.refreshPlaylist();
            	}
            	
        		activity.updateProgressUi();
            	
               	// Restarts the controls timer for a paused service, as a Paused state broadcast
               	// does.
               	if (activity.audioService != null && activity.isPlaylistActive())
               	{
               		final PlaybackState state = activity.audioService.getPlaybackState();
        			
        			if (state == PlaybackState.Paused)
        			{
        				Audio120003.startControlsTimer(activity);
        			}
               	}
               	
            }
        } 
        else if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        		.equals(action)) 
        {
        	// No usable saved playlist: build it from the resources instead
			activity.expandPlaylist();
        } 
        else if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        		.equals(action))
        {
        	// Whether the audio service plays this activity's playlist, so it can be handed the new one
        	boolean synchronous = activity.audioService != null &&
        				(activity.audioService.getPlaylist() == null ||
        					activity.audioService.getPlaylist().
        				isSamePlaylist(activity.playlist));
        	
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            Playlist playlist = Audio120003_PlaylistManager.getCurrentPlaylist();
            
            if (playlist != null)
            {
    			// Set all the necessary bits involving the newly expanded playlist
            	activity.playlist = playlist;
            	activity.playlist.setRepeatMode(repeatMode);
           		activity.playlist.setPlaylistMode(playlistMode);
           		
               	Audio120003.updateServicePlaylist(activity, activity.playlist);
               	Audio120003.refreshList(activity, activity.getListView());
               	Audio120003.refreshModeIcons(activity);
            	
            	if (synchronous)
            	{
            		activity.audioService.setPlaylist(activity.playlist);
        			activity.audioService.refreshPlaylist();
        		}
            	
            }
			
        	// Stop the progress indicator
        	activity.hideProgressIndicator();
        }
        else if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_SAVED"
        		.equals(action))
        {
            // Nothing to do once the playlist is saved
        }
        else if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra(
            		"com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS");

            // A missing status is ignored. valueOf throws for a name that is not a PlaylistStatus.
            if (status != null)
            {
	            switch (PlaylistStatus.valueOf(status))
	            {
		            // Only an expansion failure needs the indicator hidden, and every other status
		            // is ignored.
		            case ERROR_EXPANDING:
		            	activity.hideProgressIndicator();
		            	break;
	            	default:
	            		break;
	            }
            }
        }
    }
}
