package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class AudioPlayerCacheTask extends AsyncTask {
    Audio119999 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        if ((this.owner.playlist != null) && (this.owner.cacheService != null)) {
            boolean storageReadable = StorageHelper.isReadable();
            boolean storageWritable = StorageHelper.isWritable();
            if (this.owner.audioService != null) {
                boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.owner.playlist.size();
                changed = false;
                int i = 0;
                while ((i < count) && (!this.isCancelled())) {
                    AudioItem item = this.owner.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUrl();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.owner.cacheService.contains(url)) {
                            CacheItem cacheItem = this.owner.cacheService.get(url);
                            // Clear the cached flag when storage is unreadable or the cached file is gone
                            if ((cacheItem.isCached()) && ((!storageReadable) || (!Audio119999.access$3400(this.owner, url)))) {
                                this.owner.cacheService.setCached(url, false);
                                changed = true;
                            }
                            TrackStatus status = cacheItem.getStatus();
                            if ((storageWritable) && (status == TrackStatus.QUEUED)) {
                                if ((item.isCacheable()) && (!item.getSource().isLocal())) {
                                    this.owner.cacheService.enqueue(item.getUrl(), false, false);
                                }
                            } else if ((status == TrackStatus.PLAYING || status == TrackStatus.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                this.owner.cacheService.setStatus(url, TrackStatus.STOPPED);
                                changed = true;
                            }
                        }
                        if ((isCurrentPlaylist) && (isCurrent)) {
                            if ((this.owner.audioService.isPlaying())) {
                                if ((this.owner.audioService.isStreaming())) {
                                    this.owner.cacheService.setStatus(url, TrackStatus.STREAMING);
                                    changed = true;
                                } else {
                                    this.owner.cacheService.setStatus(url, TrackStatus.PLAYING);
                                    changed = true;
                                }
                            } else if ((this.owner.audioService.isPaused())) {
                                this.owner.cacheService.setStatus(url, TrackStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    ++i;
                }
            } else {
                int count = this.owner.playlist.size();
                changed = false;
                int i = 0;
                while ((i < count) && (!this.isCancelled())) {
                    AudioItem item = this.owner.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUrl();
                        if ((this.owner.cacheService.contains(url)) && (this.owner.cacheService.get(url).isCached()) && ((!storageReadable) || (!Audio119999.access$3400(this.owner, url)))) {
                            this.owner.cacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                    ++i;
                }
            }
        } else {
            if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = ((Boolean) result);
        if ((!this.isCancelled()) && (changed.booleanValue())) {
            BaseAdapter listAdapter = ((BaseAdapter) this.owner.getListAdapter());
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
