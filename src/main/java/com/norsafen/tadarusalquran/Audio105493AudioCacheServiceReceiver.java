/*
 * Broadcast receiver holding an Audio105493 activity; its onReceive has an empty body, so every
 * broadcast it gets changes nothing.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105493AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio105493 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
