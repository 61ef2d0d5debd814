package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Shows ads in a screen's content layout; NoOpDelegate is the one the app runs. */
public abstract class AdDelegate
{
	protected abstract boolean shouldShowAd();

	protected abstract boolean canShowAd(Activity activity, View decor);

	protected abstract int getPriority();

	public abstract boolean showAdIn(Activity activity, ViewGroup group, AdOptions options);
}
