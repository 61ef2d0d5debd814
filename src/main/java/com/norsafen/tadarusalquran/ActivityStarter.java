package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.content.Intent;

/** Starts the intent that ActivityLauncher prepared, once LifecycleHelper lets it run. */
final class ActivityStarter implements Runnable
{
	final Activity activity;
	final Intent intent;

	ActivityStarter(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	public final void run()
	{
		activity.startActivity(intent);
	}
}
