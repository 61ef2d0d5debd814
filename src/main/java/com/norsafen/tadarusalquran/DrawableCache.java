package com.norsafen.tadarusalquran;

import android.graphics.drawable.Drawable;

public interface DrawableCache 
{
    Drawable get(int packageId);
	void put(int packageId, Drawable icon);
	boolean contains(int packageId);
}
