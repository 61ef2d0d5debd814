/*
 * Runs playlist loading, expansion and saving as queued background jobs. It reports progress
 * through a status kept both in a field and in private SharedPreferences, and reports results
 * through broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time in onHandleIntent,
 * while CANCEL is caught earlier in onStartCommand so it can set flags the running job sees. The
 * static currentPlaylist is the shared state: LOAD fills it, EXPAND reads and replaces it, and
 * SAVE writes it out. EXPAND and SAVE therefore need a prior load or a setCurrentPlaylist call.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio120003_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance and other components can read it
	 * through getCurrentPlaylist after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;

	public Audio120003_PlaylistManager() {
		super("Audio120003_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is young
	 * enough; otherwise it returns null and the status records why. For example, with the default
	 * one-day limit, a file stamped 25 hours ago gives STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns the age check off, and a timestamp in
					// the future (negative age) also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					// A cancelled load is first marked ERROR_LOADING here; onHandleIntent then
					// checks cancellation and overrides this with CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// File doesn't exist, so no need to dump another stack
				// trace
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Lets other components query progress without binding; gives UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.norsafen.tadarusalquran.Audio120003.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			theStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return theStatus;
	}

	/**
	 * Every failure path ends at ERROR_SAVING with an error broadcast: a null playlist, a null or
	 * empty filename, or an IOException. The return after the success broadcast is what skips that
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The commit is synchronous, so the new status is on disk before the next step or broadcast,
	 * and readStatus callers see it at once.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences preferences = getSharedPreferences("com.norsafen.tadarusalquran.Audio120003.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", theStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus before this to send the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the file being written is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = TaskState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, so only one of these actions is in progress at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, even a playlist that loaded.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting so receivers can fetch it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra says why there is no playlist, for example STALE,
						// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
						broadcast.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever LOAD or setCurrentPlaylist left here; if that is
				// null, it goes to ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				Playlist output = null;
				if (playlist != null) {
					String playlistId = playlist.getId();
					int filesResId = intent.getIntExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks saving here; a null filename with the flag set
					// still tries to save, and savePlaylist turns that into ERROR_SAVING.
					boolean shouldSave = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// A CANCEL received before this job started stops it before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(
									playlist.getId(), playlist.getFolder());
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The builder copies the current playlist's settings and tracks,
								// then appends tracks from the four resource arrays, which are
								// matched by position.
								output = expander
										.setTracks(playlist.getTracks()).setSource(playlist.getSource()).setOwnerClassName(playlist.getOwnerClassName())
										.setRepeatMode(playlist.getRepeatMode())
										.setPlaylistMode(playlist.getPlaylistMode())
										.setCurrentIndex(playlist.getCurrentIndex())
										.addTracks(files, titles,
												descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived while build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (output != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (output != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers read the new version.
							currentPlaylist = output;
							broadcast.putExtra(
									"com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID",
									output.getId());
							sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(output, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the current playlist as it is, whether it came from LOAD, EXPAND or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME"));
			} else if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.norsafen.tadarusalquran.Audio120003.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}
}
