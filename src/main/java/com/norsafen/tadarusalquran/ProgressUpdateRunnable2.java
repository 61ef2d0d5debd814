/*
 * Updates the seek bar and position text from the service. It posts the owner's progressUpdater
 * again every second while playback continues.
 */
package com.norsafen.tadarusalquran;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio119999 owner;

    ProgressUpdateRunnable2(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int position = this.owner.audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (position != -1) {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setPositionText(TimeFormatter.formatTime(position));
                } else {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setPositionText("0:00");
                }
                // No repost happens once playback stops, so updates end until something posts the
                // updater again.
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.progressUpdater, 1000L);
                }
            }
        }
    }
}
