/*
 * Updates the seek bar and current-time label from the audio service's position. While audio is
 * playing it reposts itself every 1000 ms, so the loop ends on its own when playback stops.
 */
package com.norsafen.tadarusalquran;

final class ProgressUpdateRunnable4 implements Runnable {
  final Audio145736 activity;

  ProgressUpdateRunnable4(final Audio145736 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    if (activity.audioService != null) {
      if (activity.seekBar != null) {
        final int position = activity.audioService.getPosition();

        // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of a
        // formatted time.
        if (position != -1) {
          activity.seekBar.setProgress(position);
          activity.setCurrentTime(Audio145736.formatTime(position));
        } else {
          activity.seekBar.setProgress(position);
          activity.setCurrentTime("0:00");
        }

        if (activity.audioService.isPlaying()) {
          // This posts activity.progressUpdater rather than this object, so the loop continues
          // only while that field refers to this runnable.
          activity.seekBar.postDelayed(activity.progressUpdater, 1000);
        }
      } else {
        Audio145736.fixedFalseFlag();
      }
    }
  }
}
