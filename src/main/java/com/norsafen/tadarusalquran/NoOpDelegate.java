/*
 * An AdDelegate that never shows ads: each check returns false, the priority is 0, and showAdIn
 * reports failure without touching the group.
 */
package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Dummy no-operation delegate. */
public final class NoOpDelegate extends AdDelegate 
{
	@Override
	protected boolean shouldShowAd() 
	{ 
		return false; 
	}
	
	@Override
	protected boolean canShowAd(Activity activity, View decor) 
	{ 
		return false; 
	}
	
	@Override
	protected int getPriority() 
	{ 
		return 0; 
	}
	
	@Override
	public boolean showAdIn(Activity activity, ViewGroup group, 
			AdOptions options) 
	{ 
		return false; 
	}
}
