package com.norsafen.tadarusalquran;

import android.graphics.Color;

/** Colours written as "#rrggbb" / "#aarrggbb". */
final class ColorParser
{
	static int parseColor(String color)
	{
		return Color.parseColor(color);
	}
}
