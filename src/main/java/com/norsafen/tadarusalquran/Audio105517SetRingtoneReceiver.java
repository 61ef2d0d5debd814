package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The {@link BroadcastReceiver} member class that listens for status broadcasted by
 * the SetRingtoneService service to its clients, such as setting or failing to set a ringtone.
 */
public class Audio105517SetRingtoneReceiver extends BroadcastReceiver {
    final Audio105517 activity;

    public Audio105517SetRingtoneReceiver(Audio105517 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both ringtone outcomes are matched here and leave the screen as it is.
        if ("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
