/*
 * Implements DrawableCache over Picasso's LruCache, keyed by the position as a decimal string. get
 * wraps a stored bitmap in a new BitmapDrawable using the context's resources. put stores a
 * drawable's bitmap, rendering one first if needed.
 */
package com.norsafen.tadarusalquran;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * An LRU-based cache for drawables. Drawables without an intrinsic size are
 * rendered into a bitmap at least 1 pixel wide and high for storage.
 */
public final class LruDrawableCache implements DrawableCache 
{
    private final LruCache lruCache;
	private WeakReference<Context> contextRef;

    public LruDrawableCache(Context ctx) 
	{
		contextRef = null;
        lruCache = new LruCache(ctx);
		contextRef = new WeakReference<Context>(ctx);
    }

    /**
     * Returns null when the bitmap is missing or the weakly held context has been collected, so a
     * stored entry can still read as absent.
     */
    public final Drawable get(int position) 
	{
        Bitmap savedIcon = lruCache.get(Integer.toString(position));
		Resources res = null;
		Context ctx = null;
		if ( contextRef != null 
			&& (ctx = contextRef.get()) != null )
		{
			res = ctx.getResources();
		}
		
		if (savedIcon != null && res != null) 
		{
            return new BitmapDrawable(res, savedIcon);
        }
        return null;
    }

    public final void put(int position, Drawable icon) 
	{
        Bitmap bitmap = null;
        if (icon instanceof BitmapDrawable) 
		{
            bitmap = ((BitmapDrawable)icon).getBitmap();
        } 
		else 
		{
            // Non-bitmap drawables are drawn into an ARGB bitmap of their intrinsic size. A size
            // of -1, meaning no intrinsic size, becomes 1, giving a 1×1 bitmap.
            int width = icon.getIntrinsicWidth();
            if ( width <= 0 ) width = 1;
            int height = icon.getIntrinsicHeight();
            if ( height <= 0 ) height = 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        if (bitmap != null) 
		{
            lruCache.set(Integer.toString(position), bitmap);
        }
    }
	
	public final boolean contains(int position)
	{
		// Unlike get, this does not need the context, so contains can be true while get returns
		// null.
		Bitmap bmp = lruCache.get(Integer.toString(position));
		return bmp != null;
	}
}
