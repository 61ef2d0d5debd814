package com.norsafen.tadarusalquran;

/** Analytics settings of the app; the analytics service is not built in. */
final class AnalyticsConfig
{
	static final boolean ENABLED = false;

	static boolean isEnabled()
	{
		return ENABLED;
	}
}
