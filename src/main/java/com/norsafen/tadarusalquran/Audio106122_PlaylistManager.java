/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent action and reporting each outcome as a broadcast. A static
 * current playlist links the jobs: load and expand replace it, while expand and save read it, so
 * those two only work once something has set it. Each status change is stored in private
 * SharedPreferences so other components can poll it through the static query helpers. A cancel
 * action is caught in onStartCommand, before it is queued, where it marks the running file or
 * builder task as cancelled and stops the service.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio106122_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * jobs change them on the worker thread; status mirrors the value last written by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * The playlist is static, so it is shared by every instance of the service and outlives any
	 * single instance; it is not volatile.
	 */
	private static Playlist currentPlaylist;

	public Audio106122_PlaylistManager() {
		super("Audio106122_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on every path except a fresh load, and status tells why: NOT_FOUND, STALE or
	 * ERROR_LOADING. The clock is read before loading, so the time spent loading does not count
	 * toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistFile();
		if (playlistStore == null) {
			return playlist;
		}

		try {
			long clockTime = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// With maxAge 86400000 and a timestamp two days old, the age is 172800000, which is
			// over the limit, so the playlist is STALE. A timestamp in the future gives a negative
			// age, which is also STALE. A maxAge of zero or less turns the check off.
			long freshnessAge = clockTime - playlistStore.timestamp;
			if (maxAgeMillisecs > 0 && (freshnessAge < 0 || freshnessAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.norsafen.tadarusalquran.Audio106122.PlaylistManager", MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS")) {
			return s;
		}
		String pls = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		s = PlaylistStatus.valueOf(pls);
		return s;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * An invalid playlist or filename ends in ERROR_SAVING plus an error broadcast. Success ends
	 * in SAVED plus a PLAYLIST_SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new PlaylistFile(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);

		// tell listeners that the playlist has been saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is set before the write so that a following broadcastError reports the new value;
	 * commit writes synchronously, so readStatus sees it right after this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.norsafen.tadarusalquran.Audio106122.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null) {
			return;
		}
		ed.putString("STATUS", s.name());
		ed.commit();
	}

	/**
	 * Sends the current status field, so callers must call setStatus first; null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads the stored status, not the field, so any component can
	 * call it without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A file task is not marked cancelled while a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.action.LOAD".equals(action)) {
			// LOAD defaults to a maximum age of one day when no extra is given.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", // millisecs
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns and outranks the result: a
				// playlist that loaded is dropped and reported as CANCELLED_LOADING.
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedPlaylist != null) {
						// tell listeners that a playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						// send the filename from which we had loaded the playlist
						broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						// tell listeners that we could not load a playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds the reason set by loadPlaylist, which lets receivers
						// tell a stale file from a missing or broken one.
						broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.STATUS", status.name());
						// send the filename from which we had failed to load the playlist
						broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlistToExpand = Audio106122_PlaylistManager.getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			String filename = "";
			String playlistId = null;
			int resId_audioFiles = 0;
			int resId_trackTitles = 0;
			int resId_trackDescs = 0;
			int resId_trackTypes = 0;
			boolean saveAfterExpand = false;

			if (playlistToExpand != null) {
				playlistId = playlistToExpand.getId();
				resId_audioFiles = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", 0);
				resId_trackTitles = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
				resId_trackDescs = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				resId_trackTypes = intent.getIntExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename still reads the flag and is
				// then rejected by savePlaylist.
				saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.getId());
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getFolder());
						if (expander != null) {
							// The four arrays go to addTracks in the same order, so entries at the
							// same index describe one track.
							String[] audioFileNames = resources.getStringArray(resId_audioFiles);
							String[] trackTitles = resources.getStringArray(resId_trackTitles);
							String[] trackDescs = resources.getStringArray(resId_trackDescs);
							String[] trackTypes = resources.getStringArray(resId_trackTypes);
							expandedPlaylist = expander.setSource(playlistToExpand.getSource())
									.setOwnerClassName(playlistToExpand.getOwnerClassName())
									.setRepeatMode(playlistToExpand.getRepeatMode())
									.setPlaylistMode(playlistToExpand.getPlaylistMode())
									.addTracks(audioFileNames, trackTitles, trackDescs, trackTypes)
									.build();
						}
					}
				}
				// Builder cancellation is tested first, so a cancelled build reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						// tell listeners that the playlist has been expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist get the expanded one.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpand) {
						// Saving follows the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error,
						// while status moves on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else {
				// No current playlist exists to expand, so the error broadcast carries neither
				// filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is current; when none is set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent would only see it after every earlier
			// queued job had finished. The intent is still passed to super, where it is queued and
			// does nothing when its turn comes.
			if ("com.norsafen.tadarusalquran.Audio106122.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// check what we are currently doing and attempt to cancel it
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancelled flag is never reset, so a job still running in this instance sees
				// it and reports itself cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
