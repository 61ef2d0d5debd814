/*
 * Stores icon drawables keyed by their position in the icon list.
 */
package com.norsafen.tadarusalquran;

import android.graphics.drawable.Drawable;

public interface DrawableCache 
{
    Drawable get(int position);
	void put(int position, Drawable icon);
	boolean contains(int position);
}
