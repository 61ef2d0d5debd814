/*
 * Handles user drags on the Audio120003 seek bar.
 */
package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

final class TrackSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio120003 owner;

    TrackSeekBarListener(Audio120003 audio) {
        this.owner = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes act, and only when a service is bound. A seek happens only while the
        // playlist is active.
        if ((fromUser) && (this.owner.audioService != null)) {
            if (this.owner.isPlaylistActive()) {
                this.owner.audioService.seekTo(progress);
            }
            // The current-time text is updated on every drag, whether or not a seek happened.
            this.owner.setCurrentTime(Audio120003.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
