/*
 * Handles user drags on the player seek bar and updates the position text.
 */
package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    final Audio119999 owner;

    SeekBarProgressListener(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic progress updates are ignored, so the progress updater's setProgress calls
        // do not trigger a seek.
        if ((fromUser) && (this.owner.audioService != null)) {
            if (this.owner.isPlaylistActive()) {
                this.owner.audioService.seekTo(progress);
            }
            // The text follows the drag even when the playlist is not active and no seek happens.
            this.owner.setPositionText(TimeFormatter.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
