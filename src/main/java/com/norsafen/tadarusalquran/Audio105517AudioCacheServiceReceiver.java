package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The {@link BroadcastReceiver} member class that listens for status (related
 * to caching) broadcasted by the AudioCacheService service to its clients,
 * such as downloading files.
 */
public class Audio105517AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio105517 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every cache broadcast refreshes the list's cache state, whatever its action; activity
        // must be set before registering.
        activity.refreshListCache();
    }
}
