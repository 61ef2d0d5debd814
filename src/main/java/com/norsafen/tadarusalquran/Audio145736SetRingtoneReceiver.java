/*
 * Receives the set-ringtone service's result broadcasts for the Audio145736 screen passed to its
 * constructor, and tells success from error by the intent action.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio145736SetRingtoneReceiver extends BroadcastReceiver {

    final Audio145736 activity;

    public Audio145736SetRingtoneReceiver(Audio145736 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction can be null; comparing with the literal first makes a null action match
        // neither branch instead of throwing.
        String action = intent.getAction();
        // neither result updates the screen
        if ("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
