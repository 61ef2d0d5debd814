/*
 * Turns user drags on the Audio125627 seek bar into seeks and time-label updates; touch start and
 * stop are ignored.
 */
package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio125627 activity;

    SeekBarListener2(Audio125627 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code are ignored. A user change updates the label even without an active
        // playlist, but seeks only when one is active.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlaylistActive()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }
}
