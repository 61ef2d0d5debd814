/*
 * Handles the user dragging the seek bar. Audio is seeked only while the activity's playlist is
 * the one playing, but the time label follows the drag in every case.
 */
package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
  final Audio145736 activity;

  SeekBarListener3(final Audio145736 activity) {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(final SeekBar seekBar, final int progress,
      final boolean fromUser) {
    // setProgress calls from code, such as those in ProgressUpdateRunnable4, arrive with fromUser
    // false and are ignored, so updates do not trigger seeks.
    if (fromUser && activity.audioService != null) {
      if (activity.isPlayingPlaylist()) {
        activity.audioService.seekTo(progress);
      }
      activity.setCurrentTime(Audio145736.formatTime(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(final SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(final SeekBar seekBar) {
  }
}
