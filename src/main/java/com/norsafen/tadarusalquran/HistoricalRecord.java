package com.norsafen.tadarusalquran;

import android.content.ComponentName;

/**
 * One choice of an activity in the share history: which activity, when, and its weight.
 */
final class HistoricalRecord {
	final ComponentName activity;
	final long time;
	final float weight;

	HistoricalRecord(ComponentName activity, long time, float weight) {
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}
}
