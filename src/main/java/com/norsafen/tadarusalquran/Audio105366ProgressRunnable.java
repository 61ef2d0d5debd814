/*
 * Seek bar ticker of the Audio105366 screen: each run copies the service's position into the seek
 * bar and time label, then posts itself again one second later while audio plays.
 */
package com.norsafen.tadarusalquran;

final class Audio105366ProgressRunnable implements Runnable {
    final Audio105366 activity;

    Audio105366ProgressRunnable(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AudioService audioService = activity.audioService;
        if (audioService != null && activity.seekBar != null) {
            int progress = audioService.getPosition();
            // A position of -1 from the service resets the display to 0:00.
            if (progress != -1) {
                activity.seekBar.setProgress(progress);
                activity.setCurrentTime(Audio105366.formatTime(progress));
            } else {
                activity.seekBar.setProgress(0);
                activity.setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Posting activity.progressRunnable instead of this relies on that field holding
                // this runnable; once playback stops, the loop ends until something posts it
                // again.
                activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            }
        }
    }
}
