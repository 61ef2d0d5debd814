/*
 * Receives the ringtone service's result broadcasts for the Audio104865 screen; the success and
 * error actions are both matched, and neither updates the screen or reports anything.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio104865SetRingtoneReceiver extends BroadcastReceiver {
        final Audio104865 activity;

        public Audio104865SetRingtoneReceiver(final Audio104865 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any other action falls through both checks.
            final String action = intent.getAction();
            if ("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to show once the ringtone is set
            }
            else if ("com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action)) {
                // Errors are ignored
            }
        }
    }
