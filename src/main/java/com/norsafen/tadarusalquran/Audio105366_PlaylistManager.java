/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through broadcasts. Callers start the service with one of the action intents; each job runs in
 * turn on the worker thread through onHandleIntent and ends with a broadcast carrying the
 * filename, playlist id or status. The result is kept in the static currentPlaylist, which other
 * components read and replace through the static accessors. Every status change is also committed
 * to shared preferences, so readStatus and the is... helpers report progress without binding to
 * the service. Cancel requests are handled on the calling thread in onStartCommand and reach
 * running jobs through the volatile fields.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio105366_PlaylistManager extends IntentService {
	/**
	 * Shared by all service instances and callers; only a successful load or expand replaces it
	 * here, so a failed job leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the status last passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistFile playlistIo;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel request and checked by load and expand before and after their work.
	 */
	private volatile boolean cancelled;
	
	public static final String ACTION_LOAD = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.action.CANCEL";
	
	/**
	 * Resource ids of string arrays that an expand request passes to the builder; each defaults to
	 * 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILENAME = "com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager.broadcast.ERROR";
	
	public static final String PREFERENCES_FILE = "com.norsafen.tadarusalquran.Audio105366.PlaylistManager";
	
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
	 */
	static final int PLAYLIST_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	
	public Audio105366_PlaylistManager() {
        super("Audio105366_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns the playlist only when the file loads and is fresh; on every other path it returns
	 * null and the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist newPlaylist = null;
		
		this.playlistIo = new PlaylistFile();
		
		if (this.playlistIo != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				this.playlistIo.load(this, filename);
				
				if (this.playlistIo.isCancelled() || this.playlistIo.hasFailed()) {
					// leave the playlist unset
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					
				} else {
					// Age check example: with the default maxAge of 86,400,000 and a timestamp
					// 90,000,000 ms old, the file is STALE and no playlist is built; a timestamp
					// in the future gives a negative age, which is also STALE.
					long ageMillisecs = now - this.playlistIo.timestamp; 
					
					// A maxAge of zero or less turns off the age check, so any loaded file counts
					// as fresh.
					if (maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);						
					} else {
						newPlaylist = this.playlistIo.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException ex) {
				// Caught ahead of IOException because FileNotFoundException is a subclass of it;
				// in the other order this branch could not be reached.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		
		if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
			// valueOf throws if the stored text is not the name of a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist, then broadcasts PLAYLIST_SAVED with the filename, or sets ERROR_SAVING
	 * and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, null filename or empty filename is rejected before any file is touched.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.playlistIo = new PlaylistFile(playlist);
			if (this.playlistIo != null) {
				try {
					this.playlistIo.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
						
					intent.putExtra(EXTRA_FILENAME, filename);
						
					sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();

					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			} 
			
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPref = this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status held in the field together with whichever of filename and playlistId are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}
	
	/**
	 * The helpers below report what the last committed status says, which may be from an earlier
	 * job if the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While saving, the file task is left to finish; the expander is always cancelled if it is
	 * pending or running.
	 */
	@Override 
    public void onDestroy() {
		// cancel any operation that is in progress
		if (status != PlaylistStatus.SAVING) {
			// file operations are left alone while saving
			if (this.playlistIo != null && (this.playlistIo.isPending() || this.playlistIo.isRunning())) {
				this.playlistIo.state = TaskState.CANCELLED;
			}
		}
			
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
        super.onDestroy();
    }
	
	
	/**
	 * Each intent is handled in order on the worker thread; LOAD and EXPAND set their status first
	 * so the status helpers report the job as soon as it starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
        	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When no max age is given the one-day default applies.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
            	
            	if (filename != null && !"".equals(filename)) {
            		// Two cancellation checks follow: the flag from a cancel request, then the
            		// task states, which catch a cancel that arrived during the load itself.
            		Playlist newPlaylist = this.loadPlaylist(filename, maxAge);
            		
            		// did we cancel?
        			if (cancelled) {
        				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			this.broadcastError(filename, null);
        			} else if ((this.playlistIo != null && this.playlistIo.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
        				// did cancel but late
        				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			this.broadcastError(filename, null);
           			} else {
	            		if (newPlaylist != null) {
	            			if (newPlaylist != null) {
	            				Intent newIntent = new Intent();
	            				newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				
	            				// The static playlist is replaced only on success, before the
	            				// broadcast goes out, so receivers can read it through
	            				// getCurrentPlaylist.
	            				currentPlaylist = newPlaylist;
	            				newIntent.putExtra(EXTRA_FILENAME, filename);
	            				
	            				sendBroadcast(newIntent);
	            			}
	            		} else {
	            			Intent newIntent = new Intent();
	            			newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				
	            			// Here status is STALE, NOT_FOUND or ERROR_LOADING as set by
	            			// loadPlaylist, which tells receivers why nothing was loaded.
	            			newIntent.putExtra(EXTRA_STATUS, status.name());
	            			newIntent.putExtra(EXTRA_FILENAME, filename);
	            			
	            			sendBroadcast(newIntent);
	            		}
	            	}
            			
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist newPlaylist = null;
            	// Read once, so the whole expansion works from the same base playlist even if the
            	// static field changes meanwhile.
            	Playlist basePlaylist = currentPlaylist;
            	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            	String filename;
            	boolean saveAfterExpanding;
            	
            	if (basePlaylist != null) {
            		Resources resources = this.getResources();
            		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		
            		// should we save once expanded?
            		filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes the empty check, so the save flag decides;
            		// savePlaylist then reports ERROR_SAVING for the null name.
            		saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            		
            		// did we cancel before expanding?
        			if (cancelled) {
        				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				// Returns early, so neither the builder nor the save runs.
        				this.broadcastError(null, basePlaylist.getId());
        				return;
        				
        			} else if (basePlaylist != null && resources != null) {
		            	
		            	this.playlistExpander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getFolder());
		            	if (this.playlistExpander != null) {
			            	String[] files = resources.getStringArray(filesResId);
			            	String[] titles = resources.getStringArray(titlesResId);
			            	String[] descriptions = resources.getStringArray(descriptionsResId);
			            	String[] trackTypes = resources.getStringArray(trackTypesResId);
			            	
			            	// The new playlist takes its id, folder, source, owner, modes and
			            	// current index from the base and adds the tracks from the four
			            	// resource arrays.
			            	newPlaylist = this.playlistExpander.setSource(basePlaylist.getSource()).setOwnerClassName(basePlaylist.getOwnerClassName())
			            			.setRepeatMode(basePlaylist.getRepeatMode())
			            			.setPlaylistMode(basePlaylist.getPlaylistMode())
			            			.setCurrentIndex(basePlaylist.getCurrentIndex())
			            			.addTracks(files, titles, descriptions, trackTypes)
			            			.build();
		            	}
            		}
            		
            		// A cancel that arrives during build is caught here even if build has returned
            		// a playlist.
            		if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            			// did cancel but late
        				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				this.broadcastError(null, basePlaylist.getId());
            		} else if (newPlaylist != null) {
            			this.setStatus(PlaylistStatus.EXPANDED);
        				
        				if (newPlaylist != null) {
            				Intent newIntent = new Intent();
            				newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				
            				currentPlaylist = newPlaylist;
                			
            				newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                			sendBroadcast(newIntent);
            			}

            			// The save runs only after the EXPANDED broadcast, so receivers learn of
            			// the expansion even if saving then fails.
            			if (saveAfterExpanding) {
            				this.savePlaylist(newPlaylist, filename);
                		} 
        				
        			} else {
        				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        				this.broadcastError(null, basePlaylist.getId());
            		}
        		} else {
            		// No current playlist to expand, so the error carries neither filename nor
            		// playlist id.
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// Saves whatever playlist is current when this request is handled.
            	this.savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            } 
        }
	}
	
	/**
	 * Runs on the main thread as each request arrives, before it is queued for onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// handled here rather than in onHandleIntent so that the cancel
            	// takes effect before any queued intents are serviced
            	this.cancelled = true;
            	
	            // cancel any operation that is in progress
	        	if (this.playlistIo != null) {
	    			// The state is set directly, which the load path checks through isCancelled
	    			// once the load returns.
	    			this.playlistIo.state = TaskState.CANCELLED;
	    		}
	        	
	        	
	    		if (this.playlistExpander != null) {
	    			this.playlistExpander.cancel();
	    		}

            	// Stops the service, which leads to onDestroy and a further attempt to cancel the
            	// expander.
            	this.stopSelf();
            }
		}
    	
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
