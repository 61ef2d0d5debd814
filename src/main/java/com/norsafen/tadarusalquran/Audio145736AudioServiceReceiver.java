/*
 * Mirrors the audio service's broadcasts onto the Audio145736 screen while
 * activity.isPlayingPlaylist() is true, and ignores every action otherwise. State changes drive
 * the play/pause buttons, the seek bar, the elapsed-time timer and the track title. Position
 * updates move the seek bar and the time label, text updates set the title, and error broadcasts
 * show their message. Several steps go through static Audio145736 helpers that take the activity
 * as an argument. Fields such as seekBar, statusText and audioService are read straight off the
 * activity and null-checked.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio145736AudioServiceReceiver extends BroadcastReceiver {

    final Audio145736 activity;

    public Audio145736AudioServiceReceiver(Audio145736 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
                int playerType = intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is absent or is not a PlaybackState name.
                PlaybackState playerState = PlaybackState.valueOf(playerStateString);
                switch (playerState) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        Audio145736.stopCurrentTimeTimer(activity);
                        // Preparing zeroes the seek bar and shows 0:00, so the new track starts
                        // from the beginning on screen.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio145736.resetSeekBar(activity);
                        activity.updatePlayPauseButtons(false);
                        Audio145736.stopCurrentTimeTimer(activity);
                        // Blanks the title on stop unless it already reads the no_track string,
                        // which keeps that message in place.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio145736.fixedTrueFlag();
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        Audio145736.stopCurrentTimeTimer(activity);
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // Only the Paused case starts the current-time timer; the Preparing,
                        // Stopped and Playing cases each stop it.
                        Audio145736.startCurrentTimeTimer(activity);
                        break;
                    default:
                        break;
                }
                // Reached after any state case, so list rows are redrawn for every state change.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The same SEEK_POSITION value sets the seek bar progress and, formatted by
                    // Audio145736.formatTime, the time label. It defaults to 0 when the extra is
                    // missing.
                    int currentTime = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(currentTime);
                    activity.setCurrentTime(Audio145736.formatTime(currentTime));
                } else {
                    Audio145736.fixedFalseFlag();
                }

            } else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio145736.secondFixedTrueFlag();
                String message = intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");
                // Example: empty text gives the no_track string. Non-empty text while the service
                // is Stopped and the title is not no_track gives an empty title. Otherwise the
                // text is shown as sent.
                if (message == null || message.length() == 0) {
                    message = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        message = "";
                    }
                }
                activity.setTrackTitle(message);
            } else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes need no handling here
            } else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
