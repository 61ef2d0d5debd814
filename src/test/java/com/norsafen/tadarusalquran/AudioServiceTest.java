/*
 * Drives AudioService through onStartCommand against the Audio104865 playlist. In that playlist,
 * entry 0 is a bundled asset, entry 1 a remote mp3 that streams, and entry 2 a live stream with no
 * media info. Each test reads the outcome from the STATE_CHANGED and other broadcasts, the
 * service's getters, or the shared playlist's current index. Both playable tracks are registered
 * with ShadowMediaPlayer at DURATION, so advancing the main looper clock past it makes the fake
 * player finish and fire completion. The file also runs SetRingtoneService synchronously, with a
 * fake MediaStore provider, to check setting a track as a notification sound and refusing a live
 * stream.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FOLDER = "Audio104865/playlist_552920_450419_104865";
    /**
     * Length in ms given to every registered track; tests idle DURATION + 10 to get just past the
     * end.
     */
    private static final int DURATION = 5000;

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The asset's data source is its file descriptor and offset: name it by the offset alone
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track_01.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new MediaInfo(DURATION, 0));
        afd.close();
        // Registers the remote URL so entry 1 can be prepared and streamed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/Audio104865/track_02.mp3"),
                new MediaInfo(DURATION, 0));
        // The same Playlist object is handed to the service, so playlist.getCurrentIndex() shows
        // the track the service moved to.
        playlist = new PlaylistBuilder("Audio104865", FOLDER).setTracks(app, R.array.Audio104865_track_files,
                R.array.Audio104865_track_titles, R.array.Audio104865_track_descriptions,
                R.array.Audio104865_track_types).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * A negative index sends no TRACK_INDEX extra. Idling afterwards runs the posted work, so
     * broadcasts are in place before any assert.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans from the newest broadcast back; returns null when none matches, which makes lastState
     * throw.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return lastBroadcast("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED")
                .getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
    }

    @Test
    public void playBroadcastsPlayingForTheAsset() {
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Al-Fatihah", lastBroadcast("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        send(service.getPlayAction(), 0);
        // A second of playing clock moves the fake player's position; resuming must return that
        // same position rather than restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        int position = service.getPosition();
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(position, service.getPosition());
    }

    @Test
    public void stopReleasesTheTrack() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void nextAndPreviousMoveTheTrack() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Entry 1 is the remote track, so it plays by streaming.
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void cachedRemoteTrackPlaysFromItsFile() {
        String url = "http://127.0.0.1:8765/Audio104865/track_02.mp3";
        // A local file path is registered too, so the player accepts the cached copy.
        String path = app.getCacheDir() + "/track_02.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(DURATION, 0));
        // Marking the URL downloaded at this path makes the service play the file, hence
        // isStreaming is false.
        AudioCacheMap cache = new AudioCacheMap();
        cache.setFilePath(url, path);
        cache.setDownloaded(url, true);
        service.setAudioCache(cache);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void trackEndRepeatsOneTrack() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Passing the end with ONE_TRACK restarts entry 1 instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndAdvancesThenStopsPastTheLastTrack() {
        service.setRepeatMode(RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        // With repeat off, the end of entry 0 moves on to entry 1, which keeps playing.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Jumps to entry 2 and calls onCompletion directly with no player; with repeat off the
        // service then reports Stopped.
        playlist.setCurrentIndex(2);
        service.onCompletion(null);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void seekBroadcastsThePosition() {
        send(service.getPlayAction(), 0);
        // seekTo is expected to broadcast POSITION_CHANGED carrying 3000, and the player to report
        // that position.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, lastBroadcast("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED")
                .getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0));
        assertEquals(3000, service.getPosition());
    }

    @Test
    public void unplayableTrackBroadcastsAnError() {
        // The live stream has no media info: the player refuses it
        send(service.getPlayAction(), 2);
        assertNotNull(lastBroadcast("com.norsafen.tadarusalquran.broadcast.ERROR")
                .getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    /**
     * Builds the intent SetRingtoneService reads (item, folder, sound type) and runs handleIntent
     * on this thread.
     */
    private void setAsSound(int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    /** Stands in for the MediaStore's provider: keeps the rows it is given. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows in insert order; insert returns the URI with the row count appended, so the first
         * insert gets id 1. getType answers with the first row's MIME type.
         */
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Test
    public void trackIsSetAsNotificationSound() {
        // Runs the service with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Puts the fake provider under MediaStore's authority, so the service's inserts land in
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        setAsSound(0, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(lastBroadcast("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET"));
        // Success shows up both as a RINGTONE_SET broadcast and as a default notification URI
        // being stored.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A live stream is refused, with the error message built from the alarm sound's name.
        setAsSound(2, RingtoneManager.TYPE_ALARM);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                lastBroadcast("com.norsafen.tadarusalquran.SetRingtoneService.ERROR")
                        .getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE"));
    }
}
