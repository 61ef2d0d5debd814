/*
 * Runnable posted to the loader's handler that hands a freshly loaded drawable to the request's
 * callback. It does nothing if no callback was set.
 */
package com.norsafen.tadarusalquran;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable 
{
	final IconLoaderRunnable loader;
	final LoadRequest request;
	final Drawable drawable;

	DrawableDelivery(IconLoaderRunnable loader, LoadRequest r, 
		Drawable drawable) 
	{
		this.loader = loader;
		this.request = r;
		this.drawable = drawable;
	}

	public final void run() 
	{
		if (request.callback != null) 
		{
			request.callback.onDrawableLoaded(drawable);
		}
	}
}
