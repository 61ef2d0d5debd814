package com.norsafen.tadarusalquran;

/**
 * Updates the seek bar and the current time label from the player service's position. While the
 * service is playing, it reposts the activity's seekUpdater one second later.
 */
final class Audio105015ProgressRunnable implements Runnable {

	final Audio105015 audio;
	
	Audio105015ProgressRunnable(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		AudioService audioService = audio.audioService;
		int progress;

		if (audioService != null) {
			if (audio.seekBar != null) {
				progress = audioService.getPosition();
				// A position of -1 is still handed to the seek bar, but the label shows "0:00" and
				// is not formatted.
				if (progress != -1) {
					audio.seekBar.setProgress(progress);
					audio.setTimeCurrent(Audio105015.formatTime(progress));
				} else {
					audio.seekBar.setProgress(progress);
					audio.setTimeCurrent("0:00");
				}
				// When playback stops or pauses, no further update is posted until something posts
				// it again.
				if (audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
				}
			}
		}
	}
}
