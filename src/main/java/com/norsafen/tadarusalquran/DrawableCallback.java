/*
 * Receives an icon once loading finishes, from a runnable posted to the handler.
 */
package com.norsafen.tadarusalquran;

import android.graphics.drawable.Drawable;

public interface DrawableCallback 
{
	public void onDrawableLoaded(Drawable drawable);
}
