/*
 * Background pass that brings the cache service's per-item state in line with storage and the
 * playback service. For each playlist item it clears the downloaded flag of cache entries whose
 * file can no longer be read, and starts queued downloads when storage is writable. It also stops
 * PLAYING or STREAMING states left on items that are not current, and marks the current item
 * PLAYING, STREAMING or PAUSED. When audioService is null, only the downloaded-flag check runs.
 * The Boolean result reaches onPostExecute, which refreshes the list adapter if anything changed.
 */
package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshListStateTask extends AsyncTask {
    Audio104295 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        boolean changed;
        // With no playlist or no cache service, nothing is checked and the result is false.
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            // Storage state is read once per pass, not once per item.
            boolean storageReadable = StorageHelper.isReadable();
            boolean storageWritable = StorageHelper.isWritable();
            if (this.activity.audioService != null) {
                // True when the activity's playlist matches the service's; otherwise no item is
                // treated as current.
                boolean isCurrentItemInList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrentItemInList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = this.activity.playlist.size();
                changed = false;
                // isCancelled is checked before each item, so a cancelled pass stops early.
                for (int j = 0; j < itemCount && !isCancelled(); j++) {
                    AudioItem listItem = this.activity.playlist.getItem(j);
                    if (listItem != null) {
                        String url = listItem.getUrl();
                        boolean isCurrentItem = listItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            // A downloaded entry whose cached file can no longer be used is reset
                            if (cacheItem.isCached() && !(storageReadable && Audio104295.isCached(this.activity, url))) {
                                this.activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getStatus();
                            // A queued entry is downloaded only if the item is cacheable and not
                            // yet cached; on storage that is not writable it simply stays queued.
                            if (storageWritable && cacheState == CacheState.QUEUED) {
                                if (listItem.isCacheable() && !cacheItem.isCached()) {
                                    this.activity.audioCacheService.download(listItem.getUrl(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentItemInList || !isCurrentItem)) {
                                this.activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is set after the checks above. A current item
                        // that is neither playing nor paused is left as it was.
                        if (isCurrentItemInList && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                int itemCount = this.activity.playlist.size();
                changed = false;
                for (int j = 0; j < itemCount && !isCancelled(); j++) {
                    AudioItem listItem = this.activity.playlist.getItem(j);
                    if (listItem != null) {
                        String url = listItem.getUrl();
                        if (this.activity.audioCacheService.hasItem(url) && this.activity.audioCacheService.getItem(url).isCached()
                                && !(storageReadable && Audio104295.isCached(this.activity, url))) {
                            this.activity.audioCacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task or an unchanged pass leaves the list alone.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
