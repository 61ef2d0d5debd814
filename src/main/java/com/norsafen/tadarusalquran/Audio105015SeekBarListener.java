package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

/**
 * Turns user drags of the seek bar into seeks on the player service.
 */
final class Audio105015SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final Audio105015 audio;
	
	Audio105015SeekBarListener(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Programmatic updates, such as those from the progress runnable, are ignored so they
		// don't loop back into a seek.
		if (fromTouch) {
			AudioService audioService = audio.audioService;
			if (audioService != null) {
				// The seek only applies while this playlist is playing, but the time label follows
				// the thumb whenever the service is bound.
				if (audio.isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				audio.setTimeCurrent(Audio105015.formatTime(progress));
			}
		}
	}
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
