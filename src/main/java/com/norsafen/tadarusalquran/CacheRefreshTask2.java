/*
 * Brings each playlist item's cache entry in line with storage availability and with the audio
 * service's current playback, and reports whether any entry changed. doInBackground reads the
 * activity's playlist, cacheService and audioService and stops early once cancelled. onPostExecute
 * then asks the list adapter to redraw, but only when something changed.
 */
package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask<Object, Object, Object> {
    /**
     * Must be assigned before execute, because both callbacks dereference it without a check.
     */
    Audio120003 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        if (activity.playlist != null && activity.cacheService != null) {
            boolean storageReadable = StorageHelper.isReadable();
            boolean storageWritable = StorageHelper.isWritable();
            if (activity.audioService != null) {
                // serviceHasPlaylist holds only when the service plays this same playlist.
                // Otherwise serviceTrack is an empty item, so no row counts as current.
                boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem serviceTrack = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String key = item.getUrl();
                    boolean isCurrent = item.isSameAs(serviceTrack);
                    if (activity.cacheService.hasItem(key)) {
                        CacheItem ci = activity.cacheService.getItem(key);
                        // A cached entry is marked not downloaded when storage is unreadable or
                        // when isNewHtml rejects its URL.
                        if (ci.isCached() && (!storageReadable || !activity.isNewHtml(key))) {
                            activity.cacheService.setDownloaded(key, false);
                            changed = true;
                        }
                        CacheState state = ci.getStatus();
                        // With writable storage, a queued entry that is cacheable and not yet
                        // cached is sent to download. Otherwise, an entry still marked playing or
                        // streaming that is not the service's current track is set to stopped.
                        if (storageWritable && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !ci.isCached()) {
                                activity.cacheService.download(item.getUrl(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                && (!serviceHasPlaylist || !isCurrent)) {
                            activity.cacheService.setStatus(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current track's status follows the service: streaming or playing while
                    // it plays, paused while paused, and unchanged in any other state.
                    if (serviceHasPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(key, CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.cacheService.setStatus(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the storage check runs, and playback statuses are
                // left as they are.
                int count = activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String key = item.getUrl();
                    if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).isCached()
                            && (!storageReadable || !activity.isNewHtml(key))) {
                        activity.cacheService.setDownloaded(key, false);
                        changed = true;
                    }
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean changed = ((Boolean) result).booleanValue();
        // A cancelled task never redraws, even if it already changed some entries.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
