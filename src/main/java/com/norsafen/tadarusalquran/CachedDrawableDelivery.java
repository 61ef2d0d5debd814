/*
 * Runnable posted to the loader's handler that delivers an already cached icon. It reads the cache
 * again when it runs and skips the callback if the entry has gone.
 */
package com.norsafen.tadarusalquran;

import android.graphics.drawable.Drawable;

final class CachedDrawableDelivery implements Runnable 
{
	final IconLoaderRunnable loader;
	final LoadRequest request;

	CachedDrawableDelivery(IconLoaderRunnable loader, LoadRequest r) 
	{
		this.loader = loader;
		this.request = r;
	}

	public final void run() 
	{
		if ( request.callback != null )
		{
			Drawable drawable = loader.owner.cache.get(request.position);
			if ( drawable != null  )
			{
				request.callback.onDrawableLoaded(drawable);
			}
		}
	}
}
