/*
 * Exercises AudioCacheService against a local HTTP server and a receiver that records its
 * broadcasts. The tests cover a download queued and run through FileDownloader, a cache hit that
 * starts nothing, deletion, a 404 reported as ERROR, and a cache saved to a file and loaded back
 * by a fresh service. Worker services are never run by the framework: each started FileDownloader,
 * AudioCacheSaver or AudioCacheLoader intent is taken from the shadow and run by hand. The main
 * looper is then idled so the broadcasts reach the receiver. External storage points at a
 * temporary folder, so downloaded files land there and go away after each test.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Served as the body of /001.mp3; its content only matters for the byte-for-byte comparison
	 * with the saved file.
	 */
	static final byte[] TRACK = "ID3 not really an mp3, but bytes all the same".getBytes();
	/**
	 * Action suffixes, each registered below under the AudioCache broadcast prefix.
	 */
	static final String[] BROADCASTS = { "SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED", "CANCELLED",
		"ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR" };

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	HttpServer server;
	String base;
	/**
	 * Every broadcast caught, in delivery order; last() scans it.
	 */
	final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() throws IOException
	{
		ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
		// Port 0 lets the system pick a free port; base is built from the port actually bound once
		// the server starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// Only /001.mp3 exists; any other path gets a 404 with no body, since a length of
				// -1 tells HttpExchange there is none.
				if (exchange.getRequestURI().getPath().equals("/001.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					exchange.sendResponseHeaders(200, TRACK.length);
					OutputStream out = exchange.getResponseBody();
					out.write(TRACK);
					out.close();
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// What the screens' AudioNNNNNNAudioCacheServiceReceiver are registered for.
		IntentFilter filter = new IntentFilter();
		for (String b : BROADCASTS) {
			filter.addAction("com.norsafen.tadarusalquran.AudioCache.broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** Runs the FileDownloader the service started until its download is over, then delivers the broadcasts. */
	void runDownloader(AudioCacheService service) throws InterruptedException
	{
		// download only queues an intent; this takes the first one started, fails unless it
		// targets FileDownloader, and runs that service with it.
		Intent started = shadowOf(service).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1).get();
		// shutdown lets queued work finish while refusing new tasks; awaitTermination waits up to
		// 10 s for the download to end and the test fails on timeout. The idle then delivers what
		// the downloader posted.
		downloader.executor.shutdown();
		assertTrue(downloader.executor.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent last(String broadcast)
	{
		// Keeps overwriting on each match, so it returns the latest broadcast of that kind, and
		// fails when none was received.
		Intent found = null;
		for (Intent i : received) {
			if (i.getAction().equals("com.norsafen.tadarusalquran.AudioCache.broadcast." + broadcast)) {
				found = i;
			}
		}
		assertNotNull("no " + broadcast + " broadcast", found);
		return found;
	}

	@Test
	public void downloadsTrackThenFindsItCachedAndDeletesIt() throws Exception
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/001.mp3";

		// The item is QUEUED as soon as download returns, before any fetching happens.
		assertTrue(service.download(url, false, false));
		assertEquals(CacheState.QUEUED, service.getStatus(url));
		runDownloader(service);

		String path = service.getFilePath(url);
		assertEquals(path, last("DOWNLOADING").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		Intent downloaded = last("DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
		// The cache file lies under the temporary external-storage root set in setUp.
		assertTrue(path.startsWith(storage.getRoot().getPath()));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertTrue(service.getItem(url).isCached());

		// Asked again, the track is found in the cache and not fetched.
		assertTrue(service.download(url, false, true));
		shadowOf(Looper.getMainLooper()).idle();
		Intent already = last("ALREADY_IN_CACHE");
		assertEquals(path, already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(already.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// A cache hit starts no FileDownloader.
		assertEquals(null, shadowOf(service).getNextStartedService());

		// Runs any AsyncTask at once on the calling thread, so the deletion deleteItem starts is
		// over before the looper is idled for DELETED.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command)
			{
				command.run();
			}
		});
		assertTrue(service.deleteItem(url));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void failedDownloadIsReported() throws Exception
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/missing.mp3";

		assertTrue(service.download(url, false, false));
		runDownloader(service);

		// A 404 leaves the item in ERROR with a message naming the status code, and no file at its
		// cache path.
		assertEquals(CacheState.ERROR, service.getStatus(url));
		assertFalse(service.isCached(url));
		assertEquals(url, last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void cacheIsSavedToItsFileAndLoadedByTheNextService() throws Exception
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/001.mp3";
		service.download(url, false, false);
		runDownloader(service);

		// Saving makes the service start AudioCacheSaver; its onHandleIntent is called directly on
		// this thread, and the idle delivers SAVED.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "Audio104865_cache.dat"), 0, 1);
		Intent save = shadowOf(service).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Audio104865_cache.dat", last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// A new service begins with an empty map, so the URL is not cached until requestCache's
		// AudioCacheLoader has run.
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(next.isCached(url));
		next.requestCache("Audio104865_cache.dat");
		Intent load = shadowOf(next).getNextStartedService();
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Audio104865_cache.dat", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(next.isCached(url));
		// The loaded entry keeps the file path the first service gave it.
		assertEquals(service.getFilePath(url), next.getFilePath(url));
		// setStatus alone is expected to send STATUS_CHANGE, carrying the state's name.
		next.setStatus(url, CacheState.PLAYING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PLAYING", last("STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
	}
}
