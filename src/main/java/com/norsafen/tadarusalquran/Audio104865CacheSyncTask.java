/*
 * Runs off the UI thread and reconciles the cache entries behind each row of the screen's playlist
 * with the actual storage state and the player service's state. When a player service is bound, it
 * also starts downloads for queued rows and sets the current row to PLAYING, STREAMING or PAUSED,
 * resetting stale ones to STOPPED. Without a player service it only unmarks rows whose cached file
 * can no longer be read. The boolean it returns reaches onPostExecute, which redraws the list on
 * the UI thread only if some row changed.
 */
package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio104865CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

	/**
	 * Must be assigned before execute is called, because doInBackground dereferences it with no
	 * null check and no constructor sets it.
	 */
	Audio104865 audio;
	
	@Override
	protected final void onCancelled() {
	}
	@Override
	protected final Boolean doInBackground(Object ... params) {
		// Set whenever a downloaded flag or a status is written, so onPostExecute can skip a
		// needless redraw.
		boolean listRedrawNeeded = false;
		if ((audio.playlist != null) && (audio.audioCacheService != null)) {
			boolean storageReadable = StorageHelper.isReadable();
			boolean allowDownload = StorageHelper.isWritable();
			int itemCount;
			if (audio.audioService != null) {
				AudioItem item;
				AudioItem currentItem;
				Playlist currentPlaylist = audio.audioService.getPlaylist();
				Playlist playlist = audio.playlist;
				boolean isCurrentPlaylist;
				// If the screen shows a different playlist than the service holds, an empty item
				// stands in as current, so no row can match it.
				if (playlist.isSamePlaylist(currentPlaylist)) {
					currentItem = audio.audioService.getCurrentItem();
					isCurrentPlaylist = true;
				} else {
					currentItem = AudioItem.empty();
					isCurrentPlaylist = false;
				}
				itemCount = playlist.size();
				
				AudioCacheService cacheService = audio.audioCacheService;
				String playUrl;
				CacheItem cacheItem;
				// isCancelled is checked on every pass, so a cancel ends the scan and later rows
				// keep their old state.
				for (int i=0; (i < itemCount) && !isCancelled(); i++) {
					item = playlist.getItem(i);

					if (item == null) {
						continue;
					}
					playUrl = item.getUrl();
					boolean isCurrent = item.isSameAs(currentItem);
					if (cacheService.hasItem(playUrl)) {
						cacheItem = cacheService.getItem(playUrl);
						if (cacheItem.isCached()) {
							// A row marked cached is unmarked when storage is unreadable or
							// Audio104865.isCached no longer finds its file.
							if (!(storageReadable && Audio104865.isCached(this.audio, playUrl))) {
								cacheService.setDownloaded(playUrl, false);
								listRedrawNeeded = true;
							}
						}
						CacheState cacheState = cacheItem.getStatus();
						// A QUEUED row is downloaded only when storage is writable and the item is
						// cacheable and not yet cached; on read-only storage it fails the next
						// test too and stays queued.
						if (allowDownload && (cacheState == CacheState.QUEUED)) {
							if (item.isCacheable() && !cacheItem.isCached()) {
								cacheService.download(item.getUrl(), false, false);
							}
						} else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
							// Example: row 2 shows PLAYING while the service plays row 5, so row 2
							// becomes STOPPED; row 5 is handled below.
							if (!(isCurrentPlaylist && isCurrent)) {
								cacheService.setStatus(playUrl, CacheState.STOPPED);
								listRedrawNeeded = true;
							}
						}
					}
					// Runs after the reset above, so the current row ends with the live state; if
					// the service is neither playing nor paused, its status is left unchanged.
					if (isCurrentPlaylist && isCurrent) {
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								cacheService.setStatus(playUrl, CacheState.STREAMING);
								listRedrawNeeded = true;
							} else {
								cacheService.setStatus(playUrl, CacheState.PLAYING);
								listRedrawNeeded = true;
							}
						} else if (audio.audioService.isPaused()) {
							cacheService.setStatus(playUrl, CacheState.PAUSED);
							listRedrawNeeded = true;
						}
					}
				}
			} else {
				// With no player service bound, statuses and queued downloads are not touched;
				// only cached flags are checked.
				AudioItem item;
				Playlist playlist = audio.playlist;
				itemCount = playlist.size();
				AudioCacheService cacheService = audio.audioCacheService;
				String playUrl;
				for (int i=0; (i < itemCount) && !isCancelled(); i++) {
					item = playlist.getItem(i);
					
					if (item == null) {
						continue;
					}
					playUrl = item.getUrl();
					if (cacheService.hasItem(playUrl) && cacheService.getItem(playUrl).isCached()) {
						if (!(storageReadable && Audio104865.isCached(this.audio, playUrl))) {
							cacheService.setDownloaded(playUrl, false);
							listRedrawNeeded = true;
						}
					}
				}
			}
		}
		return new Boolean(listRedrawNeeded);
	}
	@Override
	protected final void onPostExecute(Boolean result) {
		// A cancelled task never touches the adapter, even if it had already changed rows.
		if (!isCancelled() && result.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
