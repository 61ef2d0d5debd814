package com.norsafen.tadarusalquran;

import android.view.View;

final class Audio105015BlinkRunnable implements Runnable {

	final Audio105015 audio;

	Audio105015BlinkRunnable(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		if (audio.timeCurrentView != null) {
			if (audio.blinkVisible) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
