package com.norsafen.tadarusalquran;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * The target of the icon loading. It is in charge
 * of assigning the drawable to the correct view at UI level.
 * This drawable will be the ending point of the loading operation.
 */
public final class ImageViewTarget implements DrawableCallback
{
	/**
	 * Soft reference so a pending load does not keep the view alive.
	 */
	private final SoftReference<ImageView> imageRef;
	private final int tagValue;

	/** Constructor with the image and tag value. */
	public ImageViewTarget(ImageView image, int tagValue)
	{
		imageRef = new SoftReference<ImageView>(image);
		this.tagValue = tagValue;
	}

	public final void onDrawableLoaded(Drawable drawable)
	{
		ImageView view = imageRef.get();
		if (view != null)
		{
			Object tag = view.getTag();
			// The tag must still equal tagValue, so a view retagged for another item ignores this
			// stale result; clearing the tag turns later deliveries into no-ops.
			if (tag != null && (tag instanceof Integer))
			{
				Integer i = (Integer)tag;
				if (i.intValue() != tagValue) return;
				view.setTag(null);
				view.setImageDrawable(drawable);
			}
		}
	}
}
