/*
 * Tests the Playlist model and its helpers without the manager service. It covers PlaylistBuilder
 * building from the Audio104295 resource arrays or from plain string arrays, and expansion of a
 * remote M3U entry served by a local HttpServer. It also covers cancellation, navigation under
 * each repeat mode, shuffling, the adapter's highlight of the current row, and Parcel round-trips
 * of AudioItem. Most tests share screenPlaylist, a three-track playlist starting at index 0. Each
 * call returns a new instance, so a test can change one and compare it with another.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Parcel;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The folder includes the subdirectory holding the screen's asset tracks; the repeat and
     * playlist modes are parameters so a test can start from any combination.
     */
    private static Playlist screenPlaylist(final RepeatMode repeatMode, final PlaylistMode playlistMode) {
        return new PlaylistBuilder(RuntimeEnvironment.getApplication())
                .setFolder("Audio104295/playlist_552920_450419_104295")
                .setTracks(RuntimeEnvironment.getApplication(), R.array.Audio104295_track_files,
                        R.array.Audio104295_track_titles, R.array.Audio104295_track_descriptions,
                        R.array.Audio104295_track_types)
                .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(playlistMode).setRepeatMode(repeatMode)
                .setOwnerClassName("com.norsafen.tadarusalquran.Audio104295").build();
    }

    @Test
    public void buildsScreenPlaylistFromItsArrays() throws Exception {
        // These arrays hold no entry that needs fetching, so building them needs no server.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio104295_track_types, R.array.Audio104295_track_files));
        final Playlist playlist = screenPlaylist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        // The playlist id is the owner class name.
        assertEquals("com.norsafen.tadarusalquran.Audio104295", playlist.getId());
        assertEquals(3, playlist.size());
        final AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        // the bundled track is in the screen's asset folder
        RuntimeEnvironment.getApplication().getAssets()
                .open(playlist.getFolder() + "/" + asset.getUrl()).close();
        // The second track can be cached; the third, a live stream, cannot.
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(2).getTrackType().isLiveStream());
        assertFalse(playlist.getItem(2).isCacheable());
    }

    @Test
    public void expandsRemotePlaylistEntry() throws Exception {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio125627_track_types, R.array.Audio125627_track_files));
        // Port 0 lets the system choose a free port, so this test does not compete for 8765.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio125627/playlist.m3u", exchange -> {
            // One relative entry with an #EXTINF title, then one absolute entry on another path
            // with no #EXTINF line.
            final byte[] body = "#EXTM3U\n#EXTINF:-1,An-Naba\nnaba.mp3\nhttp://127.0.0.1/other/abasa.mp3\n"
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            // the data names port 8765; this test serves it on a free port
            final String[] files = res.getStringArray(R.array.Audio125627_track_files);
            for (int i = 0; i < files.length; i++) {
                // Swaps ":8765/" in each file entry for the chosen port, so requests reach this
                // server and the relative entry resolves to the same port.
                files[i] = files[i].replace(":8765/", ":" + server.getAddress().getPort() + "/");
            }
            // This constructor takes no Context, and addTracks takes plain arrays, so the
            // rewritten files array is used instead of the resource.
            final PlaylistBuilder expander = new PlaylistBuilder("com.norsafen.tadarusalquran.Audio125627",
                    "Audio125627/playlist_552920_450419_125627");
            final Playlist playlist = expander.addTracks(files, res.getStringArray(R.array.Audio125627_track_titles),
                    res.getStringArray(R.array.Audio125627_track_descriptions),
                    res.getStringArray(R.array.Audio125627_track_types)).build();
            assertEquals(5, playlist.size());
            // The fetched naba.mp3 resolves against the M3U's directory on the chosen port and
            // lands at index 3, after the array's earlier entries.
            assertEquals("An-Naba", playlist.getItem(3).getTitle());
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/Audio125627/naba.mp3",
                    playlist.getItem(3).getUrl());
            assertEquals("Juz Amma 2", playlist.getItem(4).getTitle());
            // build() has returned, so the builder no longer reports running.
            assertFalse(expander.isRunning());

            // an entry that cannot be read makes the expansion fail
            files[3] = files[3].replace("playlist.m3u", "missing.m3u");
            // The fourth file entry now names a path no context matches, so HttpServer answers 404
            // and build() returns null rather than a partial playlist.
            assertNull(new PlaylistBuilder("id", "folder").addTracks(files,
                    res.getStringArray(R.array.Audio125627_track_titles),
                    res.getStringArray(R.array.Audio125627_track_descriptions),
                    res.getStringArray(R.array.Audio125627_track_types)).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelledBuilderBuildsNothing() {
        final PlaylistBuilder builder = new PlaylistBuilder("id", "folder");
        // Cancelling before build() is enough to make build() return null.
        builder.cancel();
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        final Playlist playlist = screenPlaylist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        // With repeat OFF from index 0, previous fails, two advances reach index 2, and a manual
        // next from the last track fails.
        assertFalse(playlist.moveToPrevious());
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertTrue(playlist.moveToNext(AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(AdvanceReason.MANUAL));

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertTrue(playlist.moveToNext(AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 2 when the track completes, but a manual next from the last track
        // still fails.
        assertTrue(playlist.moveToNext(AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        final Playlist playlist = screenPlaylist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        final Playlist other = screenPlaylist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        assertTrue(playlist.hasSameOrder(other));
        playlist.setCurrentIndex(1);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        // Shuffling starts at index 1. The do-while records that index before the first advance,
        // then each index reached until moveToNext fails under repeat OFF; all three must appear.
        playlist.shuffle();
        final Set<Integer> played = new HashSet<Integer>();
        do {
            played.add(playlist.getCurrentIndex());
        } while (playlist.moveToNext(AdvanceReason.TRACK_COMPLETED));
        assertEquals(3, played.size());
        // Shuffling changes the play order, but the playlist still counts as the same one.
        assertTrue(playlist.isSamePlaylist(other));

        playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        // Switching back to SEQUENTIAL restores the original order.
        assertTrue(playlist.hasSameOrder(other));
    }

    @Test
    public void adapterMarksCurrentTrack() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final Playlist playlist = screenPlaylist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        playlist.setCurrentIndex(1);
        final PlaylistAdapter adapter = new PlaylistAdapter(activity, playlist, R.layout.audio_list_row_audio104295);
        final FrameLayout parent = new FrameLayout(activity);
        // Row 1 is the current index set above, so its title must be bold and row 0's must not.
        final TextView current = (TextView) adapter.getView(1, null, parent).findViewById(R.id.row_title);
        final TextView other = (TextView) adapter.getView(0, null, parent).findViewById(R.id.row_title);
        assertEquals("Al-Baqarah", current.getText().toString());
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
        // A row whose typeface was never set has a null typeface, which also counts as not bold.
        assertFalse(other.getTypeface() != null && other.getTypeface().isBold());
    }

    @Test
    public void audioItemSurvivesParcel() {
        final AudioItem item = screenPlaylist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL).getItem(1);
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise createFromParcel would begin at the end
        // of the written data.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals(item.getTitle(), copy.getTitle());
        // The item's index is written to the parcel too, so the copy keeps 1.
        assertEquals(1, copy.getIndex());
    }
}
