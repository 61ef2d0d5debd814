package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are PREFIX plus "action." or "broadcast."; extras use the
     * separate EXTRA prefix, which has no screen name in it.
     */
    private static final String PREFIX = "com.norsafen.tadarusalquran.Audio106122.PlaylistManager.";
    private static final String EXTRA = "com.norsafen.tadarusalquran.PlaylistManager.extra.";
    /**
     * LOAD, EXPAND and the cancel check all use this file name in the app's private files
     * directory.
     */
    private static final String FILENAME = "Audio106122_playlist.json";

    private Application context;
    private Audio106122_PlaylistManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate and get() returns the instance, so tests can call
        // onHandleIntent themselves on the test thread, where it runs to completion before
        // returning.
        manager = Robolectric.buildService(Audio106122_PlaylistManager.class).create().get();
        // The current playlist is static and outlives the service instance, so it is cleared here;
        // otherwise a playlist set or loaded by an earlier test would carry into the next.
        Audio106122_PlaylistManager.setCurrentPlaylist(null);
    }

    private Playlist screenPlaylist() {
        return new PlaylistBuilder(context).setFolder("Audio104295")
                .setTracks(context, R.array.Audio104295_track_files, R.array.Audio104295_track_titles,
                        R.array.Audio104295_track_descriptions, R.array.Audio104295_track_types)
                .setOwnerClassName("com.norsafen.tadarusalquran.Audio106122").setRepeatMode(RepeatMode.ALL_TRACKS).build();
    }

    private Intent lastBroadcast() {
        final List<Intent> intents = shadowOf(context).getBroadcastIntents();
        // Returns the most recent broadcast; with none recorded the index is -1 and get throws
        // IndexOutOfBoundsException.
        return intents.get(intents.size() - 1);
    }

    /**
     * Handles a LOAD synchronously and returns what the manager broadcast last; maxAge is in
     * milliseconds, so 86400000 is one day.
     */
    private Intent load(final long maxAge) {
        final Intent intent = new Intent(PREFIX + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        manager.onHandleIntent(intent);
        return lastBroadcast();
    }

    /**
     * Builds, without sending, an EXPAND that names the Audio106122 arrays and asks the manager to
     * save the result to FILENAME afterwards.
     */
    private Intent expand() {
        final Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio106122_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio106122_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio106122_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio106122_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        final Playlist playlist = screenPlaylist();
        new PlaylistFile(playlist).save(context, "saved.json");

        final PlaylistFile file = new PlaylistFile();
        file.load(context, "saved.json");
        final Playlist loaded = file.toPlaylist(context);

        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals("Audio104295", loaded.getFolder());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals("com.norsafen.tadarusalquran.Audio106122", loaded.getOwnerClassName());
        assertEquals(playlist.getItem(1).getTitle(), loaded.getItem(1).getTitle());
    }

    @Test
    public void loadReportsMissingCorruptStaleAndFreshFiles() throws Exception {
        // No file exists yet, so the manager reports NOT_FOUND.
        Intent broadcast = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
        assertEquals("NOT_FOUND", broadcast.getStringExtra(EXTRA + "STATUS"));

        final OutputStream corrupt = context.openFileOutput(FILENAME, 0);
        // A truncated JSON array makes the file unreadable, so the load fails and the current
        // playlist stays null.
        corrupt.write("{\"tracks\": [".getBytes("UTF-8"));
        corrupt.close();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", load(86400000L).getAction());
        assertEquals(null, Audio106122_PlaylistManager.getCurrentPlaylist());

        final Playlist playlist = screenPlaylist();
        new PlaylistFile(playlist).save(context, FILENAME);
        // Backdates the file two days against a one-day limit: an age of 172800000 ms exceeds
        // 86400000, so the load reports STALE instead of loading.
        context.getFileStreamPath(FILENAME).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        broadcast = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
        assertEquals("STALE", broadcast.getStringExtra(EXTRA + "STATUS"));

        // Touching the file makes it fresh, so the same load now succeeds and readStatus records
        // FRESH.
        context.getFileStreamPath(FILENAME).setLastModified(System.currentTimeMillis());
        broadcast = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcast.getAction());
        assertEquals(FILENAME, broadcast.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(Audio106122_PlaylistManager.getCurrentPlaylist().isSamePlaylist(playlist));
        assertEquals(PlaylistStatus.FRESH, Audio106122_PlaylistManager.readStatus(context));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyManagerReportsAnUnreadableFileAsALoadError() throws Exception {
        // Each launcher screen has its own manager class and action prefix, both built from the
        // screen name; this LOAD carries no MAX_AGE extra.
        for (final Object[] screen : ScreenJobsTest.screens()) {
            final String prefix = "com.norsafen.tadarusalquran." + screen[0] + ".PlaylistManager.";
            final OutputStream corrupt = context.openFileOutput(screen[0] + "_playlist.json", 0);
            corrupt.write("{\"tracks\": [".getBytes("UTF-8"));
            corrupt.close();
            final Intent intent = new Intent(prefix + "action.LOAD");
            intent.putExtra(EXTRA + "FILENAME", screen[0] + "_playlist.json");
            // handleIntent runs that manager's onHandleIntent with the intent on the test thread.
            Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(
                    "com.norsafen.tadarusalquran." + screen[0] + "_PlaylistManager"), intent).create().handleIntent();
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
            assertEquals(screen[0] + " status", "ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandReplacesRemotePlaylistAndSavesIt() throws Exception {
        // Uses the fixed port 8765, which the Audio106122 arrays name; creation throws
        // BindException if the port is already taken.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/Audio106122/playlist.m3u", exchange -> {
            final byte[] body = "#EXTM3U\n#EXTINF:60,An-Naba\nnaba.mp3\n#EXTINF:60,An-Naziat\nnaziat.mp3\n"
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            // Expansion starts from a current playlist that has a folder and an owner but no
            // tracks; the tracks come from the EXPAND's arrays.
            Audio106122_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(context).setFolder("Audio106122")
                    .setOwnerClassName("com.norsafen.tadarusalquran.Audio106122").build());
            manager.onHandleIntent(expand());
        } finally {
            // Stopped in finally so the port is released even when the expansion throws.
            server.stop(0);
        }

        final List<Intent> intents = shadowOf(context).getBroadcastIntents();
        // EXPANDED is second to last and SAVED is last, because SAVE_AFTER_EXPANDING makes the
        // manager save after expanding.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", intents.get(intents.size() - 2).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        final Playlist expanded = Audio106122_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("An-Naziat", expanded.getItem(4).getTitle());
        assertEquals("http://127.0.0.1:8765/Audio106122/naziat.mp3", expanded.getItem(4).getUrl());

        final PlaylistFile file = new PlaylistFile();
        file.load(context, FILENAME);
        // Reloading the saved file must give back the same playlist as the expanded one in memory.
        assertTrue(file.toPlaylist(context).isSamePlaylist(expanded));
    }

    @Test
    public void cancelStopsTheExpansion() {
        Audio106122_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        // CANCEL arrives through onStartCommand before the EXPAND is handled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // Broadcasts recorded before the expansion are skipped; only those from the expansion are
        // checked.
        final int sent = shadowOf(context).getBroadcastIntents().size();
        manager.onHandleIntent(expand());

        final List<Intent> intents = shadowOf(context).getBroadcastIntents();
        for (final Intent intent : intents.subList(sent, intents.size())) {
            assertEquals(PREFIX + "broadcast.ERROR", intent.getAction());
        }
        final Intent broadcast = intents.get(sent);
        assertEquals("CANCELLED_EXPANDING", broadcast.getStringExtra(EXTRA + "STATUS"));
        assertNotNull(broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A cancelled expansion leaves no playlist file behind.
        assertTrue(!new File(context.getFilesDir(), FILENAME).exists());
    }
}
