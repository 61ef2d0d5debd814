package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio104865AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * No constructor sets it, so it must be assigned before the first broadcast or onReceive
         * throws NullPointerException.
         */
        Audio104865 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the list whenever the cache reports a change
            activity.notifyAdapterChanged();
        }

    }
