/*
 * Walks Audio145736's playlist off the UI thread. It checks each item's cache record against
 * storage through Audio145736.isCached and against the audio service's current state, then returns
 * whether anything changed so onPostExecute can redraw the list. With a bound service it also
 * starts downloads for queued items, stops stale PLAYING or STREAMING marks, and stamps the
 * current item as streaming, playing or paused. Without one, only the existence check runs.
 * activity has to be assigned before execute.
 */
package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * A simple asynchronous task that checks the state of each item in the list its
 * cache status and initiates downloads where necessary.
 */
final class RefreshListTaskV2 extends AsyncTask {
  Audio145736 activity;

  @Override
  protected final Object doInBackground(final Object[] params) {
    // Any setDownloaded or setStatus call sets this to true, and the returned value decides
    // whether the adapter is notified.
    boolean changed = false;

    // If either the playlist or the cache service is null, no item is touched and false is
    // returned.
    if (activity.playlist != null && activity.cacheService != null) {
      // Both storage flags are sampled once and reused for every item.
      final boolean storageReadable = StorageHelper.isReadable();
      final boolean storageWritable = StorageHelper.isWritable();

      if (activity.audioService != null) {
        // For a foreign playlist, current is AudioItem.empty(), and the !differentPlaylist guards
        // below keep every item from being treated as current.
        final boolean differentPlaylist = !activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        final AudioItem current = differentPlaylist ? AudioItem.empty() : activity.audioService
            .getCurrentItem();
        final int size = activity.playlist.size();

        // Cancellation is polled for each item, so the walk stops early and earlier updates are
        // kept.
        for (int i = 0; i < size && !isCancelled(); i++) {
          final AudioItem loopItem = activity.playlist.getItem(i);

          if (loopItem != null) {
            final String id = loopItem.getUrl();
            final boolean currentItem = loopItem.isSameAs(current);

            if (activity.cacheService.hasItem(id)) {
              final CacheItem cacheItem = activity.cacheService.getItem(id);

              // if marked as downloaded, does it actually exist?
              if (cacheItem.isCached()
                  && !(storageReadable && Audio145736.isCached(activity, id))) {
                // Example: with storage unreadable, storageReadable is false, so a record marked
                // cached is reset to not downloaded without the file being checked.
                activity.cacheService.setDownloaded(id, false);
                changed = true;
              }

              final CacheState state = cacheItem.getStatus();

              // A QUEUED item on read-only storage fails this test and the PLAYING/STREAMING test,
              // so it is left as it is.
              if (storageWritable && state == CacheState.QUEUED) {
                // initiate download if necessary
                if (loopItem.isCacheable() && !cacheItem.isCached()) {
                  activity.cacheService.download(loopItem.getUrl(), false, false);
                }
              } else if (state == CacheState.PLAYING
                  || state == CacheState.STREAMING) {
                // mark as stopped if different playlist or different currently playing item
                if (differentPlaylist || !currentItem) {
                  // Example: an item still marked PLAYING after the service switches tracks
                  // becomes STOPPED and is not re-stamped below.
                  activity.cacheService.setStatus(id, CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The current item's status follows the service even without a cache record. Streaming
            // wins over playing, paused maps to PAUSED, and a stopped service changes nothing.
            if (!differentPlaylist && currentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(id, CacheState.STREAMING);
                  changed = true;
                } else {
                  activity.cacheService.setStatus(id, CacheState.PLAYING);
                  changed = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(id, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // No service means no current item, so only stale cached flags are corrected.
        final int size = activity.playlist.size();

        for (int i = 0; i < size && !isCancelled(); i++) {
          final AudioItem loopItem = activity.playlist.getItem(i);

          if (loopItem != null) {
            final String id = loopItem.getUrl();

            if (activity.cacheService.hasItem(id)) {
              final CacheItem cacheItem = activity.cacheService.getItem(id);

              // if marked as downloaded, does it actually exist?
              if (cacheItem.isCached()
                  && !(storageReadable && Audio145736.isCached(activity, id))) {
                activity.cacheService.setDownloaded(id, false);
                changed = true;
              }
            }
          }
        }
      }
    }

    // The flag is boxed to pass through the raw AsyncTask's Object result.
    return new Boolean(changed);
  }

  @Override
  protected final void onPostExecute(final Object result) {
    final Boolean changed = (Boolean) result;

    // The redraw is skipped after a cancel or when nothing changed. getListAdapter must return a
    // BaseAdapter.
    if (!isCancelled() && changed.booleanValue()) {
      final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * No cleanup is needed here, because changes already written to the cache service stay in place.
   */
  @Override
  protected final void onCancelled() {
  }
}
