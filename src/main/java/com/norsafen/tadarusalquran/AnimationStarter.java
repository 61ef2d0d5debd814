/*
 * Runnable that starts an animation on a view when run, holding the view weakly so a pending post
 * does not keep it alive; views that are GONE are skipped.
 */
package com.norsafen.tadarusalquran;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable 
{
	private final WeakReference<View> viewRef;
	private final Animation a;
	
	public AnimationStarter(View view, Animation a) 
	{
		viewRef = new WeakReference<View>(view);
		this.a = a;
	}
	
	public final void run() 
	{
		View view = viewRef.get();
		if (view != null && a != null) 
		{
			if (view.getVisibility() != View.GONE) 
			{
				view.startAnimation(a);
			}
		}
	}
}
