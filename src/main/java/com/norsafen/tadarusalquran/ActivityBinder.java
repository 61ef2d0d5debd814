package com.norsafen.tadarusalquran;

import android.app.Activity;

/** Binds a screen to the analytics session; analytics are not built in (AnalyticsConfig), so nothing is bound. */
final class ActivityBinder
{
	static void bindActivity(Activity activity)
	{
	}
}
