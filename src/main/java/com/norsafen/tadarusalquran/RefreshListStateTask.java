package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshListStateTask extends AsyncTask {
    Audio104295 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        boolean flag;
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean storageReadable = StorageHelper.isReadable();
            boolean storageWritable = StorageHelper.isWritable();
            if (this.activity.audioService != null) {
                boolean isCurrentItemInList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrentItemInList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = this.activity.playlist.size();
                flag = false;
                for (int j = 0; j < itemCount && !isCancelled(); j++) {
                    AudioItem listItem = this.activity.playlist.getItem(j);
                    if (listItem != null) {
                        String currentId = listItem.getUrl();
                        boolean isCurrentItem = listItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasItem(currentId)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(currentId);
                            // A downloaded entry whose cached file can no longer be used is reset
                            if (cacheItem.isCached() && !(storageReadable && Audio104295.isCached(this.activity, currentId))) {
                                this.activity.audioCacheService.setDownloaded(currentId, false);
                                flag = true;
                            }
                            CacheState cacheState = cacheItem.getStatus();
                            if (storageWritable && cacheState == CacheState.QUEUED) {
                                if (listItem.isCacheable() && !cacheItem.isCached()) {
                                    this.activity.audioCacheService.download(listItem.getUrl(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentItemInList || !isCurrentItem)) {
                                this.activity.audioCacheService.setStatus(currentId, CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        if (isCurrentItemInList && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(currentId, CacheState.STREAMING);
                                    flag = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(currentId, CacheState.PLAYING);
                                    flag = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(currentId, CacheState.PAUSED);
                                flag = true;
                            }
                        }
                    }
                }
            } else {
                int itemCount = this.activity.playlist.size();
                flag = false;
                for (int j = 0; j < itemCount && !isCancelled(); j++) {
                    AudioItem listItem = this.activity.playlist.getItem(j);
                    if (listItem != null) {
                        String currentId = listItem.getUrl();
                        if (this.activity.audioCacheService.hasItem(currentId) && this.activity.audioCacheService.getItem(currentId).isCached()
                                && !(storageReadable && Audio104295.isCached(this.activity, currentId))) {
                            this.activity.audioCacheService.setDownloaded(currentId, false);
                            flag = true;
                        }
                    }
                }
            }
        } else {
            flag = false;
        }
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
