/*
 * Broadcast receiver that reads nothing from the intent and, for any broadcast it gets, only calls
 * Audio145736.secondFixedFalseFlag().
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio145736AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio145736 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio145736.secondFixedFalseFlag();
    }
}
