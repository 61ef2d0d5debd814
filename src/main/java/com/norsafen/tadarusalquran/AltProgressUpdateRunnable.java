/*
 * Updates the Audio125627 seek bar and time label from the service position, and reposts
 * progressUpdater one second later while playback continues.
 */
package com.norsafen.tadarusalquran;

final class AltProgressUpdateRunnable implements Runnable {
    final Audio125627 activity;

    AltProgressUpdateRunnable(Audio125627 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int pos;
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                pos = activity.audioService.getPosition();
                // A position of -1 is still written to the bar, but the label shows 0:00 instead
                // of a formatted time.
                if (pos != -1) {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
    }
}
