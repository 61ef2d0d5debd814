/*
 * Receives audio cache service broadcasts and answers each one only by calling the static
 * Audio105366.isCacheEnabled.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105366AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio105366 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) { 
        Audio105366.isCacheEnabled(); 
    } 
}
