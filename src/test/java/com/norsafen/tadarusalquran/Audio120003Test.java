/*
 * Checks that Audio120003's current-time view is hidden while playback is paused and shown again
 * once play resumes. It sets up a 60000 ms fake asset track, builds the audio and cache services,
 * and binds them to their start intents so the activity talks to these instances. The test taps
 * the first entry, passes the started AudioService intents to onStartCommand by hand, then sends
 * pause and play directly. It advances the main looper clock after each step so the screen's timed
 * updates run.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Audio120003's rule the screen jobs do not reach: the current time blinks while paused, and shows again on play. */
@RunWith(RobolectricTestRunner.class)
public class Audio120003Test {
    @After
    public void tearDown() {
        DataSource.reset();
    }

    @Test
    public void currentTimeBlinksWhilePausedAndShowsAgainOnPlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Keys descriptor data sources by offset only, so the player's own open of the asset finds
        // the media info registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio120003/playlist_552920_450419_120003/track_01.wav");
        // Without this 60000 ms media info the fake player would not accept the asset track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new MediaInfo(60000, 0));
        afd.close();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.norsafen.tadarusalquran.audio.action.START", null, app, AudioService.class);
        // Makes the activity's bindService land on these built services rather than on fresh ones.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), audio.onBind(start));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cacheStart = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(), cache.onBind(cacheStart));
        Audio120003 activity = Robolectric.setupActivity(Audio120003.class);

        // The tap starts services only as queued intents; each AudioService intent is delivered by
        // hand, and any other is dropped.
        shadowOf(activity.getListView()).performItemClick(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        View time = activity.findViewById(R.id.time_current);
        audio.onStartCommand(new Intent(audio.getPauseAction(), null, app, AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Half a second of paused clock is enough for the view to be expected invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Resuming with the play action must bring the view back: after a second of clock it is
        // visible again.
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
