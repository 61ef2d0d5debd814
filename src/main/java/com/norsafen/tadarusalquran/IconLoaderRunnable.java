/*
 * Drains IconLoader's queue front to back. Each request is served from the cache if present;
 * otherwise the drawable is loaded from the icon TypedArray, cached, and delivered through the
 * handler.
 */
package com.norsafen.tadarusalquran;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoaderRunnable implements Runnable 
{
	final IconLoader owner;

	IconLoaderRunnable(IconLoader owner) 
	{
		this.owner = owner;
	}

	public final void run() 
	{
		synchronized ( this )
		{
			while (owner.queue.size() > 0) 
			{
				final LoadRequest r = owner.queue.remove(0);
				if ( r == null ) continue;
				if ( owner.cache.contains(r.position)
					&& owner.cache.get(r.position) != null )
				{
					owner.handler.post(
						new CachedDrawableDelivery(this, r));
					continue;
				}

				Context ctx = null;
				TypedArray icons = null;
				if ( owner.contextRef != null )
				{
					ctx = owner.contextRef.get();
				}
				if ( owner.iconsRef != null )
				{
					icons = owner.iconsRef.get();
				}
				// If the weakly held array has been collected, it is obtained again from the
				// context's resources.
				if ( icons == null && ctx != null )
				{
					owner.reloadIcons(ctx.getResources());
					if ( owner.iconsRef != null )
					{
						icons = owner.iconsRef.get();
					}
				}
				
				// Requests are dropped without notice when the context or icons are gone, or the
				// position falls outside the array. For example, position 5 with a 3-entry array
				// is skipped.
				if ( ctx == null || icons == null 
					|| r == null 
					|| r.position < 0 || r.position >= 0xFFFFFF 
					|| r.position >= icons.length() )
				{
					continue;
				}
				
				try
				{
					Drawable icon = icons.getDrawable(r.position);
					if ( icon != null )
					{
						owner.cache.put(r.position, icon);
						owner.handler.post(new DrawableDelivery(this, r, icon));
					}
				}
				catch (Resources.NotFoundException e) { }
			}
		}
	}
}
