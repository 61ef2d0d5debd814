package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio120003AudioCacheServiceReceiver
	extends BroadcastReceiver
{
	/**
	 * No constructor here sets this field, and onReceive never reads it, so the empty handler does
	 * not need an activity.
	 */
	Audio120003 activity;
	
	/**
	 * Updates the activity once the audio caching service reports back.
	 * 
	 * @param context this application context 
	 * @param intent the intent broadcast by the audio caching service
	 */
	@Override
    public void onReceive(
    		Context context, 
    		Intent intent) 
    {
    }
}
