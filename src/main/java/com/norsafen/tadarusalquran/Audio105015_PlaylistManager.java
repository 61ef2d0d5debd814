/*
 * An IntentService that loads a playlist from a file, expands it with tracks taken from
 * string-array resources, and saves it back to a file. It handles the LOAD, EXPAND and SAVE
 * actions one at a time on its worker thread in onHandleIntent. The result is kept in a static
 * field, so other code in the package can read it through getCurrentPlaylist. Each step writes a
 * status to a volatile field and to private SharedPreferences, where the static query methods read
 * it without a service instance. Outcomes go out as broadcasts, and a CANCEL action sets flags
 * that the worker checks after loading or building.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio105015_PlaylistManager extends IntentService {
    
    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed instance
     * for as long as the process lives.
     */
    private static Playlist currentPlaylist;
	
    /**
     * Written by the worker thread and read on the main thread in onDestroy, which is why it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read by the worker. Nothing here ever resets it to
     * false for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current load or save task so that CANCEL and onDestroy can reach it from the main
     * thread.
     */
    private volatile PlaylistFile fileTask;
    private volatile PlaylistBuilder expandTask;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Reads the stored status rather than the instance field, so a caller without a service
     * instance gets the last committed state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status==PlaylistStatus.LOADING ||
    			status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status==PlaylistStatus.SAVING  ||
    			status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) { 
    	return readStatus(context)==PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	String preferenceName = "com.norsafen.tadarusalquran.Audio105015.PlaylistManager";
    	SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	if (sharedPreferences!=null && sharedPreferences.contains("STATUS")) {
    		String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }

    /**
     * The field is updated first. commit() writes synchronously, so once this returns, readStatus
     * in another component already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	String preferenceName = "com.norsafen.tadarusalquran.Audio105015.PlaylistManager";
    	SharedPreferences sharedPreferences = getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if (sharedPreferences!=null) {
	        Editor editor = sharedPreferences.edit();
	        if (editor!=null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
	        }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which failure happened. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent message = new Intent();
    	message.setAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.ERROR");
    	message.addCategory(Intent.CATEGORY_DEFAULT);
    	message.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    		message.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		message.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	sendBroadcast(message);
    }
	
	public Audio105015_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio105015_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
        		if (fileTask != null)
            		fileTask.state = TaskState.CANCELLED;
            	if (expandTask != null)
            		expandTask.cancel();
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
		// A task belonging to a save in progress is left alone. Only a pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && (fileTask != null && (fileTask.isPending() || fileTask.isRunning())))
			fileTask.state = TaskState.CANCELLED;
    	if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
    		expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
            	// The default maximum age is 86400*1000 = 86,400,000 ms, which is one day.
            	long maxAgeMillis = intent.getLongExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400*1000L);
            	Playlist playlist = null;
            	// A missing or empty filename fails straight away, without touching any file.
            	if (filename==null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
                	playlist = loadPlaylist(filename, maxAgeMillis);
            		// A cancel signal overrides any load result. An expandTask left over from an
            		// earlier EXPAND on this instance is also checked.
            		if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
            		} else {
			    		// A null result means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING.
			    		// That status is sent so receivers can tell why nothing was loaded.
			    		if (playlist == null) {
			    			Intent message = new Intent();
			    	    	message.setAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    	    	message.addCategory(Intent.CATEGORY_DEFAULT);
			    	    	message.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
			    	    	message.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
			    	    	sendBroadcast(message);
			    		} else {
	                    	// Stored before the broadcast, so receivers that call
	                    	// getCurrentPlaylist get the new playlist.
	                    	currentPlaylist = playlist;
			    			Intent message = new Intent();
			    			message.setAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    			message.addCategory(Intent.CATEGORY_DEFAULT);
			    			message.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
			    			sendBroadcast(message);
			    		}
            		}
                }
            } else if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the currently loaded playlist. With none loaded, it ends as
            	// ERROR_EXPANDING with neither id nor filename.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		String playlistId = playlist.getId();
		    		// Callers must supply all four ids. With the default 0, getStringArray throws
		    		// Resources.NotFoundException, and nothing here catches it.
		    		int filesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int descrResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int trackTypesResId = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
		    		// A null filename passes this check. savePlaylist then rejects it and reports
		    		// ERROR_SAVING, so an expansion can succeed and still be followed by a save
		    		// error.
		    		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		Intent message = null;
		    		// Cancellation is checked only before the build. Returning here skips the
		    		// outcome reporting below.
		    		if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.getId());
                    	playlist = null;
                    	return;
		    		} else {
		                if (playlist != null) {
		        			Resources res = getResources();
		        			if (res != null) {
				    			// The builder is kept in a field so a CANCEL can call cancel()
				    			// while tracks are being added. It copies source, owner, repeat
				    			// mode, playlist mode and current index from the current playlist,
				    			// then adds tracks from the four parallel arrays.
				    			expandTask = new PlaylistBuilder(playlist.getId(), playlist.getFolder());
				    			if (expandTask != null) {
					    			String[] files = res.getStringArray(filesResId);
					    			String[] titles = res.getStringArray(titlesResId);
					    			String[] descriptions = res.getStringArray(descrResId);
					    			String[] trackTypes = res.getStringArray(trackTypesResId);
					    			playlist = (expandTask
					    					.setSource(playlist.getSource()).setOwnerClassName(playlist.getOwnerClassName())
					    					.setRepeatMode(playlist.getRepeatMode())
					    					.setPlaylistMode(playlist.getPlaylistMode())
					    					.setCurrentIndex(playlist.getCurrentIndex())
					    					.addTracks(files, titles, descriptions, trackTypes).build());
				    			} else {
				    				playlist = null;
				    			}
				    		} else {
				    			playlist = null;
				    		}
		                }
		    		}
		    		// the outcome is reported even after a cancel request was handled above
		    		if (expandTask != null && expandTask.isCancelled()) {
	                   	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                   	broadcastError(null, playlistId);
		    		} else if (playlist != null) {
		    			// EXPANDED is set before the optional save. If the save runs, the status
		    			// moves on to SAVING and then SAVED or ERROR_SAVING.
		    			setStatus(PlaylistStatus.EXPANDED);
		    			if (playlist != null) {
			    			message = new Intent();
			    			message.setAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			message.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The expanded playlist replaces the shared one before receivers are
			    			// notified.
			    			currentPlaylist = playlist;
			    			message.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
			    			sendBroadcast(message);
	                    }
		    			if (saveAfterExpanding)
		    				savePlaylist(playlist, filename);
		    		} else {
	                   	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                   	broadcastError(null, playlistId);			    			
		    		}
		    	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if ("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.action.SAVE".equals(action)) {
            	// Saves whatever playlist is current. A null playlist or a missing filename ends
            	// in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
	    		String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
	    		savePlaylist(playlist, filename);
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loads and is fresh. Every other outcome returns null,
     * leaving the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	fileTask = new PlaylistFile();
    	if (fileTask != null) {
    		try {
    			// The time is taken before loading, so the age is measured against the moment the
    			// load started.
    			long now = System.currentTimeMillis();
    			fileTask.load(this, filename);
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
		    		long age = now - fileTask.timestamp;
		    		// A non-positive maxAgeMillis turns off the age check. For example, with the
		    		// one-day default, a file stamped 90,000,000 ms ago is STALE. A timestamp in
		    		// the future gives a negative age and is treated as stale too.
		    		if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
		            	setStatus(PlaylistStatus.STALE);
		    		} else {
			    		playlist = fileTask.toPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		    		}
				}
			} catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to get its own NOT_FOUND status.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }
    
    /**
     * saved becomes true only after the SAVED broadcast has gone out. A rejected argument or an
     * IOException falls through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	Intent message = null;
    	if (playlist != null && filename != null && !"".equals(filename)) {
	        try {
	            // write current playlist to file
            	setStatus(PlaylistStatus.SAVING);
            	// Replacing fileTask while the status is SAVING keeps onDestroy from cancelling
            	// this write.
            	fileTask = new PlaylistFile(playlist);
            	if (fileTask == null) {
            		return;
        		}
	            fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
    			message = new Intent();
    			message.setAction("com.norsafen.tadarusalquran.Audio105015.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			message.addCategory(Intent.CATEGORY_DEFAULT);
    			message.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(message);
	        	saved = true;
	        } catch (IOException e) {
	        	e.printStackTrace();
	        } 
    	}
    	if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);			    		
    	}
    }
    
}
