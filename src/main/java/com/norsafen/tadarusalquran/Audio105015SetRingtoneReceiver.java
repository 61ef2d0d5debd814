/*
 * Listens for the ringtone-setting service's two result broadcasts for the Audio105015 screen. It
 * tells success apart from failure by comparing the intent's action string.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105015SetRingtoneReceiver extends BroadcastReceiver {
    final Audio105015 activity;

    public Audio105015SetRingtoneReceiver(Audio105015 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // equals is called on the constant, so a broadcast whose action is null matches neither
        // branch and does not throw.
        if ("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
