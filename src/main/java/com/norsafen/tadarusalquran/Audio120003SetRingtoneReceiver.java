/*
 * Receives the set-ringtone service's broadcasts for the Audio120003 activity passed in through
 * the constructor. onReceive matches the action against RINGTONE_SET and ERROR, and neither
 * branch, nor any other action, changes the activity or shows anything.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio120003SetRingtoneReceiver
	extends BroadcastReceiver
{
	final Audio120003 activity;
	
	public Audio120003SetRingtoneReceiver(Audio120003 activity)
	{
		this.activity = activity;
	}
	
	@Override
    public void onReceive(
    		Context context, 
    		Intent intent) 
    {
		final String action = intent.getAction();

		if ("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        	// Nothing to do once the ringtone is set
        }
        else if ("com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action))
        {
        	// Errors are not reported here
        }
    }
}
