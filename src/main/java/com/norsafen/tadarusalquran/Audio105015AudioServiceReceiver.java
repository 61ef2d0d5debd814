/*
 * Mirrors audio service broadcasts onto the Audio105015 screen while isPlayingThisPlaylist()
 * holds. State changes set the play/pause buttons, the blinking, the seek bar and the title, then
 * refresh the list. Position changes move the seek bar, or refresh all controls when there is no
 * seek bar. Text and error broadcasts set the title.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio105015AudioServiceReceiver extends BroadcastReceiver {
    final Audio105015 activity;

    public Audio105015AudioServiceReceiver(Audio105015 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (activity.isPlayingThisPlaylist()) {
            if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant exactly; null or unknown text
                // throws from valueOf.
                PlaybackState playbackState = PlaybackState.valueOf(intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE"));
                intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);

                switch (playbackState) {
                    // Playing reloads the controls through refreshControls before switching the
                    // buttons. startBlinking is called only for Paused, and every other handled
                    // state stops the blinking.
                    case Playing:
                        activity.refreshControls();
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();
                        break;

                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startBlinking();
                        break;

                    case Stopped:
                        // Stopping resets the seek bar and blanks the title unless the label
                        // already reads no_track.
                        activity.resetSeekBar();

                        activity.updatePlayPauseButtons(false);
                        activity.stopBlinking();

                        if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // With no bound service the title is left as it is, while the buttons, the
                        // seek bar and the 0:00 time are still reset.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;

                    default:
                        break;
                }

                //
                // Update the listview to reflect any changes
                // related to playback.
                //
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
                // A SEEK_POSITION of 0 and a missing extra both move the bar to 0; the time text
                // comes from Audio105015.formatTime.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(Audio105015.formatTime(position));
                } else {
                    activity.refreshControls();
                }
            } else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String strStatus = intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Non-empty text that arrives while the
                // service is Stopped becomes an empty string, unless the label already reads
                // no_track or is null, in which case the new text is shown.
                if ((strStatus == null) || (strStatus.length() == 0)) {
                    strStatus = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) && (activity.audioService.getPlaybackState() == PlaybackState.Stopped)) {
                    if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                        strStatus = "";
                    }
                }

                activity.setTrackTitle(strStatus);
            } else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
                String strError = intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");

                // A missing error message leaves the title unchanged.
                if (strError != null) {
                    activity.setTrackTitle(strError);
                }
            }
        }
    }
}
