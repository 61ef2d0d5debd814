package com.norsafen.tadarusalquran;

import android.content.res.Resources;
import android.widget.ImageView;

/** Sets a screen's background image from its drawable resource. */
final class ImageLoader
{
	static void loadBackground(ImageView imageView, Resources resources, int resId)
	{
		imageView.setImageDrawable(resources.getDrawable(resId));
	}
}
