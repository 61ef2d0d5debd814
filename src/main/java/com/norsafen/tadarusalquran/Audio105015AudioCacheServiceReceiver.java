/*
 * Passes every broadcast, whatever its action, on to activity.refreshCacheStatus(); the activity
 * field must be set before a broadcast arrives.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105015AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio105015 activity = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refreshCacheStatus();
    }
}
