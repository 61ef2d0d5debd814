/*
 * Tests two background tasks under Robolectric: FileInfoTask, which reads tags through the
 * shadowed media retriever, and MetadataFetchTask, which reads a stream server's status page over
 * HTTP. Each test starts a task and blocks on get() until the background work ends. It then idles
 * the main looper so the callback runs before any assertion. The HTTP cases serve a fixed page
 * from a local HttpServer on a free port and stop it in finally.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/** Records what a MetadataFetchTask hands its callback. */
	static final class StreamCallback implements PlaybackCallback
	{
		/**
		 * Stays null until onMetadata runs; the error tests expect StreamMetadata.empty() here, so
		 * on failure the callback also gets an empty result alongside the error.
		 */
		StreamMetadata metadata;
		final List<String> errors = new ArrayList<String>();

		@Override
		public void onMetadata(StreamMetadata metadata)
		{
			this.metadata = metadata;
		}

		@Override
		public void onError(String url, int errorCode)
		{
			errors.add(errorCode + " " + url);
		}
	}

	static HttpServer serve(final String page) throws Exception
	{
		// Port 0 lets the system pick a free port, which the tests read back with
		// getAddress().getPort(); a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, yet the success test fetches "/;stream.mp3" on this host and
		// port, so it passes only if the task requests this path instead of the stream path.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			// The declared length equals the byte count, so closing the body after writing it ends
			// the exchange.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	static StreamCallback fetch(String url) throws Exception
	{
		StreamCallback callback = new StreamCallback();
		MetadataFetchTask task = new MetadataFetchTask(callback);
		// get() waits only for the background step; the callback is posted to the main looper,
		// which Robolectric leaves paused until it is idled.
		task.execute(url).get();
		ShadowLooper.idleMainLooper();
		return callback;
	}

	/** The tags of a file reach the callback; a missing artist falls back to the album artist. */
	@Test
	public void fileTagsReachTheCallback() throws Exception
	{
		String path = "/sdcard/Quran/001.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Mishary Alafasy");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2005");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Recitation");
		// A one-element array lets the anonymous callback store its result, since captured locals
		// must be effectively final.
		final TrackInfo[] delivered = new TrackInfo[1];
		FileInfoTask task = new FileInfoTask(new MetadataCallback()
		{
			@Override
			public void onTrackInfo(TrackInfo info)
			{
				delivered[0] = info;
			}
		});
		task.execute(path).get();
		ShadowLooper.idleMainLooper();
		assertEquals("Mishary Alafasy", delivered[0].getArtist());
		assertEquals("Juz Amma", delivered[0].getAlbum());
		assertEquals("2005", delivered[0].getYear());
		assertEquals("Recitation", delivered[0].getGenre());
	}

	/** The Shoutcast status page of the stream's server is read, a song title with commas kept whole. */
	@Test
	public void streamStatusIsReadFromTheStatusPage() throws Exception
	{
		// Traced against the assertions, the body splits into 12 current, 1 status, 40 peak, 100
		// max, 9 unique and 128 bitrate listeners, then a title that keeps its own comma, so the
		// parse may split into at most seven fields.
		HttpServer server = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
			+ "<body>12,1,40,100,9,128,Mishary Alafasy - Al-Fatiha, verse 1</body></html>");
		try
		{
			StreamCallback callback = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
			assertEquals(0, callback.errors.size());
			StreamMetadata metadata = callback.metadata;
			assertEquals(12, metadata.getCurrentListeners());
			assertEquals(1, metadata.getStreamStatus());
			assertEquals(40, metadata.getPeakListeners());
			assertEquals(100, metadata.getMaxListeners());
			assertEquals(9, metadata.getUniqueListeners());
			assertEquals(128, metadata.getBitrate());
			assertEquals("Mishary Alafasy - Al-Fatiha, verse 1", metadata.getSongTitle());
		}
		finally
		{
			server.stop(0);
		}
	}

	/** A page that is not a status page is reported as such (the screens then skip that URL) and gives no status. */
	@Test
	public void pageThatIsNotAStatusPageIsAnError() throws Exception
	{
		// The body holds no comma-separated fields.
		HttpServer server = serve("<html><body>It works!</body></html>");
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			StreamCallback callback = fetch(url);
			assertEquals("[" + MetadataFetchTask.ERROR_NOT_STATUS_PAGE + " " + url + "]", callback.errors.toString());
			// assertSame needs empty() to return one shared instance, not a fresh object.
			assertSame(StreamMetadata.empty(), callback.metadata);
		}
		finally
		{
			server.stop(0);
		}
	}

	/** An unreachable server ends in the connection error and no status. */
	@Test
	public void unreachableStreamEndsInTheErrorPath() throws Exception
	{
		// Binding to port 0 and closing again yields a port with no listener, so the connect is
		// refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String url = "http://127.0.0.1:" + port + "/stream";
		StreamCallback callback = fetch(url);
		assertEquals("[" + MetadataFetchTask.ERROR_CONNECTION + " " + url + "]", callback.errors.toString());
		assertSame(StreamMetadata.empty(), callback.metadata);
	}
}
