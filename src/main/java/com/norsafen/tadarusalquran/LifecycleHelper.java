package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.widget.LinearLayout;

/** Lifecycle calls of the app's screens, passed on to the ad delegate. */
public final class LifecycleHelper
{
	static AdDelegate adDelegate = new NoOpDelegate();

	/** Called before a screen is launched. */
	public static void prepare()
	{
	}

	/** Runs the starter of a launch. */
	public static void start(Activity activity, Runnable starter)
	{
		starter.run();
	}

	/** A screen was created: its content layout is handed to the ad delegate. */
	public static void onCreate(Activity activity, LinearLayout contentLayout)
	{
		if (adDelegate.shouldShowAd() && adDelegate.canShowAd(activity, activity.getWindow().getDecorView()))
		{
			adDelegate.showAdIn(activity, contentLayout, new AdOptions());
		}
	}

	/** The other lifecycle calls: NoOpDelegate keeps no ad, so there is nothing to pass on. */
	public static void onStart(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onRestart()
	{
	}

	public static void onDestroy(Activity activity)
	{
	}

	public static void onBackPressed(Activity activity)
	{
	}
}
