/*
 * Runs in the background to bring the cache service's state for each playlist track in line with
 * storage and with what the audio service is playing. It returns whether anything changed, and
 * onPostExecute uses that to redraw the list. The owner's playlist, cacheService and audioService
 * are read directly. A missing playlist or cache service makes the task do nothing and return
 * false.
 */
package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class AudioListCacheTask extends AsyncTask {
    /**
     * Not assigned anywhere in this class, so the creator must set it before calling execute.
     */
    Audio106122 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        if ((this.owner.playlist != null) && (this.owner.cacheService != null)) {
            boolean storageReadable = StorageHelper.isReadable();
            boolean storageWritable = StorageHelper.isWritable();
            if (this.owner.audioService != null) {
                // A current item only counts when the service is playing this same playlist.
                // Otherwise an empty item stands in, so no entry matches as current.
                boolean isCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.owner.playlist.size();
                changed = false;
                int i = 0;
                // Cancelling stops the walk at the next item, so changed then covers only the
                // items already visited.
                while ((i < count) && (!this.isCancelled())) {
                    AudioItem item = this.owner.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUrl();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.owner.cacheService.hasItem(url)) {
                            CacheItem cacheItem = this.owner.cacheService.getItem(url);
                            // Clear the cached flag when storage is unreadable or the cached file is gone
                            if ((cacheItem.isCached()) && ((!storageReadable) || (!this.owner.isCached(url)))) {
                                this.owner.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                            CacheState status = cacheItem.getStatus();
                            // A download starts only for a queued entry that is cacheable and not
                            // yet cached, and only while storage is writable. Starting a download
                            // does not set changed.
                            if ((storageWritable) && (status == CacheState.QUEUED)) {
                                if ((item.isCacheable()) && (!cacheItem.isCached())) {
                                    this.owner.cacheService.download(item.getUrl(), false, false);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                this.owner.cacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current entry's status follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused, and unchanged otherwise. This
                        // step runs even when the cache service has no entry for the URL.
                        if ((isCurrentPlaylist) && (isCurrent)) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.cacheService.setStatus(url, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.owner.cacheService.setStatus(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.cacheService.setStatus(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    ++i;
                }
            } else {
                // With no audio service bound, only stale cached flags are cleared. Statuses are
                // left alone and no downloads start.
                int count = this.owner.playlist.size();
                changed = false;
                int i = 0;
                while ((i < count) && (!this.isCancelled())) {
                    AudioItem item = this.owner.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUrl();
                        if ((this.owner.cacheService.hasItem(url)) && (this.owner.cacheService.getItem(url).isCached()) && ((!storageReadable) || (!this.owner.isCached(url)))) {
                            this.owner.cacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    }
                    ++i;
                }
            }
        } else {
            changed = false;
        }
        // The result is boxed because the raw AsyncTask returns Object; onPostExecute casts it
        // back to Boolean.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = ((Boolean) result);
        // The list is redrawn only when some entry changed and the task was not cancelled.
        if ((!this.isCancelled()) && (changed.booleanValue())) {
            BaseAdapter listAdapter = ((BaseAdapter) this.owner.getListAdapter());
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
