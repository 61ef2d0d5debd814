package com.norsafen.tadarusalquran;

import android.app.Activity;

/** Lifecycle calls of the app's screens, passed on to the ad delegate. */
public final class LifecycleHelper
{
	/** Called before a screen is launched. */
	public static void prepare()
	{
	}

	/** Runs the starter of a launch. */
	public static void start(Activity activity, Runnable starter)
	{
		starter.run();
	}
}
