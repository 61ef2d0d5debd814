/*
 * Refreshes the Audio120003 seek bar and current-time label from the service position, and reposts
 * progressUpdater after one second while playing.
 */
package com.norsafen.tadarusalquran;

final class ProgressUpdateRunnable3 implements Runnable {
    final Audio120003 activity;

    ProgressUpdateRunnable3(Audio120003 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int pos;
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                pos = activity.audioService.getPosition();
                // For -1 the bar still receives -1, and the label reads 0:00 rather than a
                // formatted time.
                if (pos != -1) {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(Audio120003.formatTime(pos));
                } else {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                // With no seek bar, showProgressIndicator is called instead and nothing is
                // rescheduled.
                activity.showProgressIndicator();
            }
        }
    }
}
