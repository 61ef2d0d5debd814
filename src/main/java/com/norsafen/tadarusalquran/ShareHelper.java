package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** Reads a screen's parent activity (the Up target) from the manifest. */
final class ShareHelper
{
	static String getParentName(Activity activity)
	{
		try
		{
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
			if (info.parentActivityName != null)
			{
				return info.parentActivityName;
			}
			return info.metaData == null ? null : info.metaData.getString("android.support.PARENT_ACTIVITY");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
