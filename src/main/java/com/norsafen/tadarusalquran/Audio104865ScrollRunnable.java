/*
 * Scrolls a track info scroll view back to the vertical position saved in the activity's
 * trackInfoScrollY, with the horizontal position fixed at 0.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class Audio104865ScrollRunnable implements Runnable {

	final Audio104865 audio;
	final ScrollView scrollView;
	
	Audio104865ScrollRunnable(Audio104865 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}
	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
