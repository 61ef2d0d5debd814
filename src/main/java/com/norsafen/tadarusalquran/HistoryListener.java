package com.norsafen.tadarusalquran;

/**
 * Told when an activity is chosen; returns true when it handles the choice itself.
 */
interface HistoryListener {
	boolean onChooseActivity();
}
