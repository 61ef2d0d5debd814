package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to manage loading, expanding and saving of playlists. Requests are handled one at 
 * a time and the outcome of each operation is broadcast. The most recent status is kept in the 
 * shared preferences.
 */
public class Audio119999_PlaylistManager extends IntentService
{
	/**
	 * Static so the last loaded or expanded playlist outlives each service instance;
	 * getCurrentPlaylist() and setCurrentPlaylist() read and replace it directly.
	 */
	private static Playlist currentPlaylist;		// last loaded or expanded playlist
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() reads them on the worker thread.
	 */
	private volatile PlaylistFile fileLoader;		// reads or writes the playlist file
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistBuilder expander;		// expands the playlist with its resources

	/**
	 * Stays true for the rest of this service instance once a cancel action has arrived.
	 */
	private volatile boolean cancelled;				// set when a cancel action arrives

	/**
	 * Constructor.
	 */
	public Audio119999_PlaylistManager() 
	{
        super("Audio119999_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
        super.onCreate();
	}

    //===================================================================================
    //								Thread Service Management
    //===================================================================================

	/**
	 * The <code>IntentService</code> queues the intents and calls this method for each of them in 
	 * sequence.
	 * 
	 * @param intent the instance holding the action to be conducted and its extras
	 */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no maximum age.
				final long cacheDuration = intent.getLongExtra(
						"com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				
				// Sanity check: no filename means nothing can be loaded
				if (filename != null && !"".equals(filename))
				{
					Playlist loaded = loadPlaylist(filename, cacheDuration);
					
					// Any of the three cancel sources counts, including an expander left over from
					// an earlier request to this instance.
					if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && 
							(expander == null || !expander.isCancelled()))
					{
						if (loaded != null)
						{
							if (loaded != null)
							{
								// Broadcast successful file loading
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(
										"com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only by a successful,
								// uncancelled load.
								currentPlaylist = loaded;
								loadedIntent.putExtra(
										"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", 
										filename);
								sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// Broadcast that no playlist could be loaded, as either there is no 
							// playlist to be loaded or it could not be read
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(
									"com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist() tells receivers why loading failed:
							// STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(
									"com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", 
									status.name());
							notLoadedIntent.putExtra(
									"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				// Sanity check: playlist cannot be expanded if null
				if (playlist != null)
				{
					final String originalPlaylistId = playlist.getId();
					// All four resource ids are expected; 0 is only the default for a missing
					// extra and is not a valid resource id.
					final int filesResId = intent.getIntExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 
							0);
					final int titlesResId = intent.getIntExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					final int descriptionsResId = intent.getIntExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					final int trackTypesResId = intent.getIntExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					final String filename = intent.getStringExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist() then reports it as a saving
					// error.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
									"com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false);
					
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();
						
						if (resources != null)
						{
							// The new playlist keeps the id and folder of the current one, and the
							// chained setters below carry over its source, owner, modes and
							// current index.
							expander = new PlaylistBuilder(
									playlist.getId(), 
									playlist.getFolder());
							
							if (expander != null)
							{
								final String[] filesArray = 
										resources.getStringArray(filesResId);
								final String[] titlesArray = 
										resources.getStringArray(titlesResId);
								final String[] descriptionsArray = 
										resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = 
										resources.getStringArray(trackTypesResId);
		
								playlist = expander.setSource(playlist.getSource()).setOwnerClassName(playlist.getOwnerClassName()).
										setRepeatMode(playlist.getRepeatMode()).
										setPlaylistMode(playlist.getPlaylistMode()).
										setCurrentIndex(playlist.getCurrentIndex()).
										addTracks(filesArray, 
												titlesArray, 
												descriptionsArray, 
												trackTypesArray).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					
					// Broadcast error or success depending on result
					if (expander != null && expander.isCancelled())
					{
						// Cancellation is checked before the result, so a playlist built while a
						// cancel arrived is discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							// Broadcast that a new playlist has been expanded
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(
									"com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(
									"com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.getId());
							sendBroadcast(expandedIntent);
						}
						
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
				
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            // A cancel is acted on here, on the main thread, as soon as it arrives; waiting for
            // onHandleIntent() would queue it behind the work it is meant to stop.
            if ("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.action.CANCEL".equals(action))
            {
            	cancelled = true;
            	
            	if (fileLoader != null)
            		fileLoader.state = TaskState.CANCELLED;

            	if (expander != null)
            		expander.cancel();
            	
                stopSelf();
            }
        }

        // The cancel intent is still queued, so it also reaches onHandleIntent(), where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() 
	{
		// A running save is left alone so that a file being written is not cut off; the expander
		// is always cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null && 
				(fileLoader.isRunning() || fileLoader.isPending()))
		{
			fileLoader.state = TaskState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

    //===================================================================================
    //							Playlist Loading/Expanding Management
    //===================================================================================

	/**
	 * Loads a previously saved playlist file into a {@link Playlist} object.
	 * 
	 * @param filename the name of the file to be loaded
	 * @param maxAgeMillisecs the maximum age of the file before it is reported as "stale", in 
	 * milliseconds; a value of zero or less disables this check
	 * 
	 * @return the loaded playlist, or null if loading was cancelled, the file is stale, missing or 
	 * could not be read
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		
		fileLoader = new PlaylistFile();
		
		// Sanity check 
		if (fileLoader != null)
		{
			try 
			{
				// Time is taken before reading, so the time spent loading is not added to the
				// file's age.
				long currentTime = System.currentTimeMillis();
				fileLoader.load(this, filename);

				if (fileLoader.isCancelled() || fileLoader.hasFailed())
				{
					// Loading was interrupted: nothing is returned
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Mark as "stale" if the file is dated in the future or is older than the 
					// maximum age, unless no maximum age is given
					long fileAge = currentTime - fileLoader.timestamp;
					
					// With the one-day default of 86,400,000 ms, a file written 90,000,000 ms ago
					// is stale and null is returned; a timestamp in the future gives a negative
					// age and is also stale.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// This handler must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Broadcasts an error together with the current status and, if given, the file name and the 
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// The status is read when the broadcast is built, so callers set it with setStatus()
		// first.
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", 
				status.name());
		
		if (filename != null)
			errorIntent.putExtra(
				"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", 
				filename);
		
		if (playlistId != null)
			errorIntent.putExtra(
					"com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		
		sendBroadcast(errorIntent);
	}

	/**
	 * Writes the playlist to the given file and broadcasts that it was saved. A null playlist or an 
	 * empty file name is reported as a saving error.
	 */
	private void savePlaylist(
			Playlist playlist, 
			String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new PlaylistFile(playlist);
			
			// Sanity check 
			if (fileLoader == null)
			{
				return;
			}
			
			try 
			{
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that playlist could be saved
				final Intent savedIntent = new Intent();
				savedIntent.setAction(
						"com.norsafen.tadarusalquran.Audio119999.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				savedIntent.putExtra(
						"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", 
						filename);
				sendBroadcast(savedIntent);
				
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//===================================================================================
	//							Playlist Preferences Management
	//===================================================================================

	/**
	 * Sets and saves the current playlist status. If the preferences or their editor are null, 
	 * the status is not saved.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;

		final SharedPreferences preferences = this.
				getSharedPreferences(
						"com.norsafen.tadarusalquran.Audio119999.PlaylistManager", 
						MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() called from elsewhere sees the
				// new status at once; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * @return the saved status of the current playlist, or {@link PlaylistStatus#UNKNOWN} if none 
	 * was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Restore status preference
		final SharedPreferences preferences = contextWrapper.
				getSharedPreferences(
						"com.norsafen.tadarusalquran.Audio119999.PlaylistManager", 
						MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS"))
		{
			// Statuses are stored by enum name, so renaming a PlaylistStatus constant makes
			// previously saved values unreadable by valueOf().
			status = PlaylistStatus.valueOf(
					preferences.
					getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name())); 
		}
		
		return status;
	}

	/**
	 * @return whether the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the current playlist object handled by the {@link Audio119999_PlaylistManager}.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist object handled by the {@link Audio119999_PlaylistManager}.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
}
