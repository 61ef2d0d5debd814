package com.norsafen.tadarusalquran;

/** Track times in milliseconds as m:ss, or h:mm:ss from an hour on. */
final class TimeFormatter
{
	static String formatTime(int millis)
	{
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0)
		{
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
