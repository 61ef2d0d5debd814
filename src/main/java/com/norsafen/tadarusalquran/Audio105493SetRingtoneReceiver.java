/*
 * Receiver built with an Audio105493 activity for the ringtone service's RINGTONE_SET and ERROR
 * actions; neither branch of onReceive touches the activity, so these broadcasts cause no UI
 * change.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio105493SetRingtoneReceiver extends BroadcastReceiver
{
  public Audio105493SetRingtoneReceiver(Audio105493 activity)
  {
    this.activity = activity;
  }
  final Audio105493 activity;
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action));
    else if ("com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action)) {
      // errors need no handling here
    }
  }
}
