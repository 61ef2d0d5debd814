/*
 * Holds the state shared with IconLoaderRunnable: a LoadRequest queue, a drawable cache, a handler
 * for posting results back, and a weakly held TypedArray of icons. The runnable drains the queue
 * on loaderThread, which the constructor creates but does not start.
 */
package com.norsafen.tadarusalquran;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader 
{
    final DrawableCache cache;
	WeakReference<Context> contextRef;
	WeakReference<TypedArray> iconsRef;
	final ArrayList<LoadRequest> queue;
	Thread loaderThread;
	final Handler handler;
	final IconLoaderRunnable loaderRunnable;
	private int iconsResId;
    
	IconLoader(DrawableCache c, Context ctx) 
	{
        // Handler binds to the constructing thread's Looper, so the constructor must run on a
        // thread that has one; delivery runnables are posted there.
        handler = new Handler();
		loaderRunnable = new IconLoaderRunnable(this);
		contextRef = null;
		iconsRef = null;
		iconsResId = 0;
        cache = c;
        queue = new ArrayList<LoadRequest>();
		iconsResId = R.array.activity_000_icons;
		contextRef = new WeakReference<Context>(ctx);
		Resources res = ctx.getResources();
		if ( res != null )
		{
			iconsRef = new WeakReference<TypedArray>(
				res.obtainTypedArray(R.array.activity_000_icons));
		}
		loaderThread = new Thread(loaderRunnable);
    }
	
	public final void recycleIcons()
	{
		if ( iconsRef != null )
		{
			TypedArray icons = iconsRef.get();
			if ( icons != null ) icons.recycle();
		}
	}
	
	public final void reloadIcons(Resources res)
	{
		// The old array is recycled before a replacement is obtained from the given resources.
		recycleIcons();
		if ( res != null )
		{
			iconsRef = new WeakReference<TypedArray>(
				res.obtainTypedArray(iconsResId));
		}
	}
}
