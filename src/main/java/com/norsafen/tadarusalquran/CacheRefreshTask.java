/*
 * Walks every item of the activity's playlist in the background, correcting the cache service's
 * records. It returns whether any record changed, which onPostExecute uses to refresh the list.
 * With the audio service connected, it clears stale downloaded flags, starts queued downloads,
 * resets PLAYING or STREAMING entries that are not the player's current item, and stamps the
 * current item with the player's real state. Without the audio service, only the downloaded flags
 * are checked. Both loops stop early once the task is cancelled.
 */
package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the player.
final class CacheRefreshTask
  extends AsyncTask
{
  /**
   * Has to be set before execute, because doInBackground dereferences it off the UI thread.
   */
  Audio105517 activity;
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean wasUpdated;
    
    // Without a playlist or a cache service, nothing is examined and the result is false.
    if (activity.playlist != null && activity.cacheService != null)
    {

      boolean storageReadable = StorageHelper.isReadable();
      boolean storageWritable = StorageHelper.isWritable();
      
      if (activity.audioService != null)
      {
        boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        
        // The player's current item is used only when the player holds this same playlist;
        // otherwise AudioItem.empty() is compared against each item instead.
        AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        
        int count = activity.playlist.size();
        wasUpdated = false;
        
        for (int i = 0; (i < count) && 
          (!isCancelled()); i++)
        {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          
          String url = item.getUrl();
          
          boolean isCurrent = item.isSameAs(currentItem);
          
          if (activity.cacheService.hasItem(url))
          {
            CacheItem cacheItem = activity.cacheService.getItem(url);
            
            // A cached entry is marked not downloaded when storage is unreadable or isItemActive
            // reports false for its url.
            if (cacheItem.isCached() && !(storageReadable && Audio105517.isItemActive(activity, url)))
            {
              activity.cacheService.setDownloaded(url, false);
              
              wasUpdated = true;
            }
            CacheState state = cacheItem.getStatus();
            // A QUEUED entry starts a download only when storage is writable, the item is
            // cacheable and the entry is not cached yet. When storage is not writable, a QUEUED
            // entry falls through to the stop check below, which does not match it.
            if (storageWritable && state == CacheState.QUEUED)
            {
              if ((item.isCacheable()) && (!cacheItem.isCached()))
                activity.cacheService.download(item.getUrl(), false, false);
            }
            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && 
              ((!isCurrentPlaylist) || (!isCurrent)))
            {
              // An entry still marked PLAYING or STREAMING for an item that is not the player's
              // current one is set back to STOPPED.
              activity.cacheService.setStatus(url, CacheState.STOPPED);
              
              wasUpdated = true;
            }
          }
          
          // From here on, only the player's current item continues, even if the cache service has
          // no entry for its url. It becomes STREAMING when the player streams, PLAYING when it
          // plays locally, PAUSED when it is paused, and is otherwise left untouched.
          if ((!isCurrentPlaylist) || (!isCurrent)) {
            continue;
          }
          if (activity.audioService.isPlaying()) {
            if (!activity.audioService.isStreaming())
            {
              activity.cacheService.setStatus(url, CacheState.PLAYING);
              
              wasUpdated = true;
            }
            else
            {
              activity.cacheService.setStatus(url, CacheState.STREAMING);
              
              wasUpdated = true; }
          } else {
            if (!activity.audioService.isPaused())
              continue;
            activity.cacheService.setStatus(url, CacheState.PAUSED);
            
            wasUpdated = true;
          }
        }
      }
      else
      {
        // With no audio service, only downloaded flags are corrected, using the same
        // readable-storage and isItemActive test.
        int count = activity.playlist.size();
        wasUpdated = false;
        
        for (int i = 0; (i < count) && 
          (!isCancelled()); i++)
        {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUrl();
            
            if (activity.cacheService.hasItem(url))
            {
              CacheItem cacheitem = activity.cacheService.getItem(url);
              
              if (cacheitem.isCached())
              {
                if ((!storageReadable) || (!Audio105517.isItemActive(activity, url)))
                {
                  activity.cacheService.setDownloaded(url, false);
                  wasUpdated = true;
                }
              }
            }
          }
        }
      }
    }
    else
    {
      wasUpdated = false;
    }
    return new Boolean(wasUpdated);
  }
  
  @Override
  protected final void onCancelled() {}
  
  @Override
  protected final void onPostExecute(Object result)
  {
    Boolean changed = (Boolean)result;
    
    // The adapter is refreshed only when the task was not cancelled and at least one record
    // changed.
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
