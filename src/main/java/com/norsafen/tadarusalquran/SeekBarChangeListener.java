/*
 * Applies the user's drags of the seek bar to Audio105366. It seeks the AudioService only while
 * the activity is playing its playlist, and it updates the current-time label whenever
 * audioService is set.
 */
package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio105366 activity;

    SeekBarChangeListener(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is ignored, so updating the bar programmatically never triggers a
        // seek.
        if (fromUser) {
            AudioService audioService = activity.audioService;
            if (audioService != null) {
                if (activity.isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                }
                // The label follows the drag even when no seek was made, as long as audioService
                // is not null.
                activity.setCurrentTime(Audio105366.formatTime(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
