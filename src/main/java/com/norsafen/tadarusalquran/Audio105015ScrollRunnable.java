/*
 * Scrolls the track info scroll view back to the saved trackInfoScrollY position, with the
 * horizontal position fixed at 0.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class Audio105015ScrollRunnable implements Runnable {

	final Audio105015 audio;
	final ScrollView scrollView;
	
	Audio105015ScrollRunnable(Audio105015 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}
	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
