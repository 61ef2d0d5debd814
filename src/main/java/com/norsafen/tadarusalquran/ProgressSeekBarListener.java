/*
 * Turns seek-bar drags into seeks on the playback service and keeps the time label in step.
 */
package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    ProgressSeekBarListener(Audio104865 activity)
    {
      this.activity=activity;
    }

    final Audio104865 activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
      // Progress changes set in code, such as those from ProgressUpdateTask, have fromUser false,
      // so they never feed back into seekTo.
      if ((fromUser) && (activity.audioService != null))
      {
        // When the playlist is not playing, a drag only updates the time label and the service
        // position stays as it was.
        if (activity.isPlaylistPlaying()) {
          activity.audioService.seekTo(progress);
        }
        activity.setTimeCurrent(Audio104865.formatTime(progress));
      }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
  }
