package com.norsafen.tadarusalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the player.
final class CacheRefreshTask
  extends AsyncTask
{
  Audio105517 activity;
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean wasUpdated;
    
    if (activity.playlist != null && activity.cacheService != null)
    {

      boolean storageReadable = StorageHelper.isReadable();
      boolean storageWritable = StorageHelper.isWritable();
      
      if (activity.audioService != null)
      {
        boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        
        AudioItem ai = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        
        int count = activity.playlist.size();
        wasUpdated = false;
        
        for (int i = 0; (i < count) && 
          (!isCancelled()); i++)
        {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          
          String hit = item.getUrl();
          
          boolean isPlaying = item.isSameAs(ai);
          
          if (activity.cacheService.hasItem(hit))
          {
            CacheItem ci = activity.cacheService.getItem(hit);
            
            if (ci.isCached() && !(storageReadable && Audio105517.isItemActive(activity, hit)))
            {
              activity.cacheService.setDownloaded(hit, false);
              
              wasUpdated = true;
            }
            CacheState state = ci.getStatus();
            if (storageWritable && state == CacheState.QUEUED)
            {
              if ((item.isCacheable()) && (!ci.isCached()))
                activity.cacheService.download(item.getUrl(), false, false);
            }
            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && 
              ((!isCurrentPlaylist) || (!isPlaying)))
            {
              activity.cacheService.setStatus(hit, CacheState.STOPPED);
              
              wasUpdated = true;
            }
          }
          
          if ((!isCurrentPlaylist) || (!isPlaying)) {
            continue;
          }
          if (activity.audioService.isPlaying()) {
            if (!activity.audioService.isStreaming())
            {
              activity.cacheService.setStatus(hit, CacheState.PLAYING);
              
              wasUpdated = true;
            }
            else
            {
              activity.cacheService.setStatus(hit, CacheState.STREAMING);
              
              wasUpdated = true; }
          } else {
            if (!activity.audioService.isPaused())
              continue;
            activity.cacheService.setStatus(hit, CacheState.PAUSED);
            
            wasUpdated = true;
          }
        }
      }
      else
      {
        int count = activity.playlist.size();
        wasUpdated = false;
        
        for (int i = 0; (i < count) && 
          (!isCancelled()); i++)
        {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null)
          {
            String http = item.getUrl();
            
            if (activity.cacheService.hasItem(http))
            {
              CacheItem cacheitem = activity.cacheService.getItem(http);
              
              if (cacheitem.isCached())
              {
                if ((!storageReadable) || (!Audio105517.isItemActive(activity, http)))
                {
                  activity.cacheService.setDownloaded(http, false);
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
    Boolean obj = (Boolean)result;
    
    if ((!isCancelled()) && (obj.booleanValue()))
    {
      BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
