package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio105015CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

	Audio105015 audio;
	
	@Override
	protected final void onCancelled() {
	}
	@Override
	protected final Boolean doInBackground(Object ... params) {
		boolean listRedrawNeeded = false;
		if ((audio.playlist != null) && (audio.cacheService != null)) {
			boolean isOnline = NetworkUtil.isOnline();
			boolean allowDownload = NetworkUtil.isDownloadAllowed();
			int itemCount;
			if (audio.audioService != null) {
				AudioItem item;
				AudioItem currentItem;
				Playlist currentPlaylist = audio.audioService.getPlaylist();
				Playlist playlist = audio.playlist;
				boolean isCached;
				if (playlist.sameAs(currentPlaylist)) {
					currentItem = audio.audioService.getCurrentItem();
					isCached = true;
				} else {
					currentItem = AudioItem.empty();
					isCached = false;
				}
				itemCount = playlist.size();
				
				AudioCacheService cacheService = audio.cacheService;
				String playUrl;
				CacheItem cacheItem;
				for (int i=0; (i < itemCount) && !isCancelled(); i++) {
					item = playlist.get(i);

					if (item == null) {
						continue;
					}
					playUrl = item.getUrl();
					boolean isCacheItem = item.matches(currentItem);
					if (cacheService.contains(playUrl)) {
						cacheItem = cacheService.get(playUrl);
						if (cacheItem.isCached()) {
							if (!(isOnline && this.audio.isCached(playUrl))) {
								cacheService.setCached(playUrl, false);
								listRedrawNeeded = true;
							}
						}
						CacheState cacheState = cacheItem.getState();
						if (allowDownload && (cacheState == CacheState.QUEUED)) {
							if (item.isDownloadable() && !item.getCacheInfo().isComplete()) {
								cacheService.download(item.getUrl(), false, false);
							}
						} else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
							if (!(isCached && isCacheItem)) {
								cacheService.setState(playUrl, CacheState.STOPPED);
								listRedrawNeeded = true;
							}
						}
					}
					if (isCached && isCacheItem) {
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								cacheService.setState(playUrl, CacheState.STREAMING);
								listRedrawNeeded = true;
							} else {
								cacheService.setState(playUrl, CacheState.PLAYING);
								listRedrawNeeded = true;
							}
						} else if (audio.audioService.isPaused()) {
							cacheService.setState(playUrl, CacheState.PAUSED);
							listRedrawNeeded = true;
						}
					}
				}
			} else {
				AudioItem item;
				Playlist playlist = audio.playlist;
				itemCount = playlist.size();
				AudioCacheService cacheService = audio.cacheService;
				String playUrl;
				for (int i=0; (i < itemCount) && !isCancelled(); i++) {
					item = playlist.get(i);
					
					if (item == null) {
						continue;
					}
					playUrl = item.getUrl();
					if (cacheService.contains(playUrl) && cacheService.get(playUrl).isCached()) {
						if (!(isOnline && this.audio.isCached(playUrl))) {
							cacheService.setCached(playUrl, false);
							listRedrawNeeded = true;
						}
					}
				}
			}
		} else {
			if ((audio.playlist != null) && (audio.cacheService == null)) {
			}
			
		}
		return new Boolean(listRedrawNeeded);
	}
	@Override
	protected final void onPostExecute(Boolean result) {
		Boolean listRedrawNeeded = result;
		if (!isCancelled() && listRedrawNeeded.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
