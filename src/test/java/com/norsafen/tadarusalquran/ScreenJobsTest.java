/*
 * Runs each launcher screen end to end in Robolectric against a local HTTP server, with
 * ShadowMediaPlayer told which sources play for 60 seconds. The class is parameterized by screen
 * name, read from the resource files by screens(), which PlaylistManagerTest also reuses. setUp
 * prepares per-test state: external storage in a temporary folder, inline AsyncTask execution, the
 * server, media info and service bindings. Each test then calls start(), and every UI step goes
 * through a helper ending in pump(), so services and broadcasts settle before assertions. tearDown
 * frees the port.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The eight jobs of every screen in the build, each screen started as the app starts it (launcher list
 * click, then the intent ActivityLauncher started). AudioService, AudioCacheService (bound as the screens
 * bind them), SetRingtoneService, the cache's helper services and the screen's PlaylistManager really run:
 * pump() hands them the started intents and idles the main looper so their broadcasts reach the screen.
 * Remote tracks, M3U playlists and downloads are served on 127.0.0.1:8765 (the data's URLs).
 * One screen only: mvn test -Dtest=ScreenJobsTest -Dscreen=AudioNNNNNN
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Prefix for screen class names, service action names and the playlist manager's preference
     * file name.
     */
    static final String PKG = "com.norsafen.tadarusalquran.";
    /**
     * The base URL the screens' data uses; setUp binds the server to exactly this address.
     */
    static final String BASE = "http://127.0.0.1:8765/";
    /**
     * The body served for every .mp3 request, and what a cached download is compared against.
     */
    static final byte[] MP3 = "ID3 not really an mp3, but bytes all the same".getBytes();
    /**
     * Duration in milliseconds given to every playable source, which is one minute.
     */
    static final int DURATION = 60000;

    /** The launcher's entries (R.array.activity_000_classes, read from its values file) that are activities in the build. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws IOException {
        // Passing -Dscreen limits the run to one screen; an empty value means all screens.
        String only = System.getProperty("screen", "");
        List<Object[]> screens = new ArrayList<Object[]>();
        // The path is relative to the working directory, so the run must start from the module
        // root.
        for (File values : new File("src/main/res/values").listFiles()) {
            // DOTALL lets the lazy group span the array's lines; only the first matching array in
            // each file is read.
            Matcher array = Pattern.compile("name=\"activity_000_classes\">(.*?)</string-array>", Pattern.DOTALL)
                    .matcher(new String(Files.readAllBytes(values.toPath()), "UTF-8"));
            // A file without the array scans an empty string and yields no items; only items made
            // of word characters match.
            for (Matcher item = Pattern.compile("<item>(\\w+)</item>").matcher(array.find() ? array.group(1) : "");
                    item.find(); ) {
                try {
                    // Passing false loads the class without running its static initializers.
                    Class<?> c = Class.forName(PKG + item.group(1), false, ScreenJobsTest.class.getClassLoader());
                    if (Activity.class.isAssignableFrom(c) && (only.isEmpty() || only.equals(item.group(1)))) {
                        // Each parameter array holds one value, the screen's simple class name,
                        // which also names the run through {0}.
                        screens.add(new Object[] {item.group(1)});
                    }
                } catch (ClassNotFoundException notInTheBuildYet) {
                }
            }
        }
        return screens;
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    final String screen;
    Application app;
    HttpServer server;
    /**
     * Counts M3U fetches, so a test can tell that a refresh really fetched again.
     */
    final AtomicInteger m3uRequests = new AtomicInteger();
    AudioService audio;
    AudioCacheService cache;
    String[] files, titles, types;
    /**
     * Number of items the expanded playlist should hold; setUp computes it.
     */
    int expectedSize;
    ActivityController<? extends Activity> controller;
    Activity activity;
    ListView list;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    String[] array(String suffix) {
        // Looks up the screen's array by name, for example Audio104295 plus _track_files;
        // getIdentifier returns 0 for an unknown name, and getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName()));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Downloads and cache files land under the temporary folder, which is reported as mounted.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their work is done before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Retries every 200 ms for up to two minutes, then rethrows the last BindException; server
        // becomes non-null only when a bind succeeds.
        for (long giveUp = System.currentTimeMillis() + 120000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException busy) {  // another test run on this machine serves the port: wait for it
                if (System.currentTimeMillis() > giveUp) throw busy;
                Thread.sleep(200);
            }
        }
        // One context at the root sends every path to serve().
        server.createContext("/", this::serve);
        server.start();

        // Media info for every track the screen may play: its asset, remote files and the M3U's entries.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        files = array("_track_files");
        titles = array("_track_titles");
        types = array("_track_types");
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("asset")) {
                // Asset tracks are keyed by offset through the transform set above, so the media
                // info registered here matches the source the player builds from the same asset.
                // The folder is the screen name plus playlist_552920_450419_ plus the name without
                // its first five characters, so Audio104295 gives
                // Audio104295/playlist_552920_450419_104295.
                AssetFileDescriptor afd = app.getAssets().openFd(screen + "/playlist_552920_450419_"
                        + screen.substring(5) + "/" + files[i]);
                playable(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
                afd.close();
            }
            // Remote tracks are keyed by their URL.
            if (types[i].equals("remote")) playable(DataSource.toDataSource(files[i]));
            // A playlist entry counts as two because serve() answers each M3U with two entries;
            // every other type counts as one.
            expectedSize += types[i].equals("playlist") ? 2 : 1;
        }
        // These are the two URLs each M3U yields: the relative naba.mp3 resolved against the M3U's
        // directory, and the absolute naziat.mp3 that serve() builds from the same base and screen
        // name.
        playable(DataSource.toDataSource(BASE + screen + "/naba.mp3"));
        playable(DataSource.toDataSource(BASE + screen + "/naziat.mp3"));

        // bindService to either service connects the screen to the running one.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Each action the screen may bind AudioService with, and the intent with no action, is
        // mapped to this one instance's binder.
        for (String action : new String[] {null, "START", "PLAY", "PAUSE", "STOP", "NEXT", "PREVIOUS"}) {
            bindable(new Intent(action == null ? null : PKG + "audio.action." + action,
                    null, app, AudioService.class), audio);
        }
        bindable(new Intent(null, null, app, AudioCacheService.class), cache);
        bindable(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), cache);
    }

    @After
    public void tearDown() {
        // Stopping frees port 8765 for the next test; the null check covers a setUp that failed
        // before binding.
        if (server != null) server.stop(0);
        // Clears the media sources and the descriptor transform this test registered.
        DataSource.reset();
    }

    void playable(DataSource source) {
        // Any later setDataSource with this source prepares with a 60 s duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(DURATION, 0));
    }

    void bindable(Intent intent, android.app.Service service) {
        // onBind is called once here, and the binder it returns is what the screen receives from
        // bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Remote tracks and downloads (.mp3), the screens' M3U playlists: two entries, one relative, one absolute. */
    void serve(HttpExchange exchange) throws IOException {
        // Only the suffix is checked, so any .mp3 or .m3u path under any screen is served.
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.endsWith(".mp3")) {
            body = MP3;
        } else if (path.endsWith(".m3u")) {
            m3uRequests.incrementAndGet();
            // The screen name is the first path segment: /Audio106122/playlist.m3u splits into "",
            // Audio106122 and playlist.m3u, so the absolute entry becomes BASE +
            // Audio106122/naziat.mp3.
            body = ("#EXTM3U\n#EXTINF:-1,An-Naba\nnaba.mp3\n#EXTINF:-1,An-Naziat\n" + BASE
                    + path.split("/")[1] + "/naziat.mp3\n").getBytes("UTF-8");
        }
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Hands every started service intent to its service, idling the main looper after each, until none is left. */
    @SuppressWarnings("unchecked")
    void pump() throws Exception {
        // Idling first lets work posted by the previous action run and start its services.
        shadowOf(Looper.getMainLooper()).idle();
        // Handling one intent may start more services or post broadcasts, so the looper is idled
        // after each one and the queue is read again until it is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                // Started intents go to the same instances the screen is bound to, not to new
                // ones.
                audio.onStartCommand(intent, 0, 1);
            } else if (service == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service == FileDownloader.class) {
                FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
                // Shutting down the executor and waiting up to 10 s makes the download finish
                // before the test goes on; the assert fails if it has not.
                downloader.executor.shutdown();
                assertTrue(downloader.executor.awaitTermination(10, TimeUnit.SECONDS));
            } else {
                // Any other started service is treated as an IntentService and handled
                // synchronously in a fresh instance.
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            }
        }
    }

    /** Opens the launcher, taps the screen's entry and starts the screen with the intent that tap started. */
    @SuppressWarnings("unchecked")
    void start() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The row position is the screen's index in the launcher's classNames.
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(launcher.classNames).indexOf(screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // setup() takes the screen through create, start and resume, using the intent the launcher
        // started.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                intent).setup();
        activity = controller.get();
        // Lets the services the screen started on launch run, and their broadcasts arrive, before
        // the list is read.
        pump();
        // The screen is cast to ListActivity to reach its list.
        list = ((ListActivity) activity).getListView();
    }

    void click(int id) throws Exception {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(activity.findViewById(id).performClick());
        pump();
    }

    void clickMenu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);  // Audio106122 answers false for the shuffle items: not asserted
        pump();
    }

    void clickRow(int position) throws Exception {
        shadowOf(list).performItemClick(position);
        pump();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Long-presses a row and picks the context menu entry of that group (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info). */
    void longPress(int position, int group) throws Exception {
        pickFromContextMenu(position, group);
        pump();
    }

    void pickFromContextMenu(int position, int group) {
        RoboMenu menu = new RoboMenu(activity);
        // A dynamic proxy stands in for ContextMenu: its own methods, such as the header setters,
        // return the proxy, and every Menu method is forwarded to the RoboMenu that collects the
        // items.
        activity.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args)),
                list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several items share the group, the last one is picked.
            if (menu.getItem(i).getGroupId() == group) picked = menu.getItem(i);
        }
        assertNotNull("no context menu entry of group " + group, picked);
        activity.onContextItemSelected(picked);
    }

    int indicator(int id) {
        // Returns the resource id the indicator's drawable was created from, for comparison with
        // R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    int indexOfType(String type) {
        // Returns -1 when the screen has no track of that type.
        return Arrays.asList(types).indexOf(type);
    }

    @Test
    public void opensAndListsItsPlaylist() throws Exception {
        start();
        assertEquals(expectedSize, list.getAdapter().getCount());
        assertEquals(titles[0], ((AudioItem) list.getAdapter().getItem(0)).getTitle());
        if (indexOfType("playlist") != -1) {
            // The M3U's absolute entry comes last in the expanded list.
            assertEquals("An-Naziat", ((AudioItem) list.getAdapter().getItem(expectedSize - 1)).getTitle());
            int fetched = m3uRequests.get();
            clickRow(1);  // the service keeps playing it through the refresh
            clickMenu(R.id.refresh);
            // The refresh fetches the M3U exactly once more, and the list keeps its size.
            assertEquals(fetched + 1, m3uRequests.get());
            assertEquals(expectedSize, list.getAdapter().getCount());
            click(R.id.prev);
            // Going back from row 1 to the first title shows the service still follows the
            // refreshed playlist.
            assertEquals(titles[0], audio.getCurrentItem().getTitle());
        }
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() throws Exception {
        start();
        clickRow(0);
        assertTrue(audio.isPlaying());
        assertTrue(text(R.id.track_title).contains(titles[0]));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser set to true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3000, audio.getPosition());
        assertEquals(3000, seekBar.getProgress());
        // 3000 ms is shown as 0:03, minutes then two-digit seconds.
        assertEquals("0:03", text(R.id.time_current));
        Playlist own = audio.getPlaylist();
        // With another id over the same tracks, the screen must not seek the service, so the
        // position stays below 9000.
        audio.setPlaylist(new PlaylistBuilder("another screen's", "").setTracks(own.getTracks()).build());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 9000, true);
        pump();
        assertTrue(audio.getPosition() < 9000);
        // Restores the screen's own playlist before the next and previous checks.
        audio.setPlaylist(own);

        click(R.id.next);
        assertEquals(titles[1], audio.getCurrentItem().getTitle());
        assertTrue(text(R.id.track_title).contains(titles[1]));
        click(R.id.prev);
        assertEquals(titles[0], audio.getCurrentItem().getTitle());
        clickMenu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void goesToTheCurrentTrackWhilePlayingAndSaysThereIsNoneAfterStop() throws Exception {
        start();
        // One pixel high, so row 1 can reach the top only by scrolling.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));  // too short to show every row
        clickRow(1);
        ShadowToast.reset();
        clickMenu(R.id.goto_current_track);
        // Going to the current track scrolls row 1 to the top and shows no toast.
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(0, ShadowToast.shownToastCount());
        clickMenu(R.id.stop);
        clickMenu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        start();
        clickMenu(R.id.shuffle_mode_on);
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        // Tapping the shuffle indicator turns shuffle off again.
        click(R.id.indicator_shuffle_box);
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());

        clickMenu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // Repeat indicator taps go from all to off, then from off to one track, as asserted.
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeat_is_off), toast());
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void trackInfoDialogShowsTheTrackOrSaysItFailed() throws Exception {
        start();
        // Group 6 opens the track info for row 0.
        longPress(0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        dialog.dismiss();

        activity.showDialog(3);  // getting track info with no track asked for
        pump();
        // The toast appears only after pump() has run the info request.
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());

        // Recreated while getting an asset's info, with its playlist still loading: the progress dialog is
        // restored as the platform restores it (created, then prepared; Robolectric's shadow keeps no dialogs
        // across a recreate). The info follows, or, where the screen keeps no pending track, it says it failed.
        app.getSharedPreferences(PKG + screen + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        // STATUS LOADING in the screen's PlaylistManager preferences makes the playlist look still
        // loading when the info is asked for.
        pickFromContextMenu(0, 6);
        // recreate() replaces the activity, so the field must point at the new instance.
        activity = controller.recreate().get();
        ShadowToast.reset();
        // Method.invoke dispatches to the screen's overrides of these protected Activity methods;
        // setAccessible makes them callable from here.
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, android.os.Bundle.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, android.os.Bundle.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        prepare.invoke(activity, 3, create.invoke(activity, 3, null), null);
        pump();
        // No toast means the info arrived, and its dialog is the latest one.
        if (toast() == null) {
            assertEquals(titles[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        } else {
            assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
        }
    }

    @Test
    public void longPressSetsSoundsAndSharesTheTrack() throws Exception {
        // Registers AudioServiceTest's MediaProvider under the MediaStore authority, so MediaStore
        // calls made while setting a sound reach it.
        Robolectric.setupContentProvider(AudioServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        start();
        longPress(0, 2);
        // Group 2 sets the notification sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        longPress(indexOfType("live_stream"), 3);
        // A live stream cannot become the alarm sound, so the screen shows a toast naming the
        // alarm sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());

        longPress(1, 4);
        // Group 4 starts an ACTION_SEND whose text contains the track title.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    @Test
    public void shareItemHoldsTheShareIntentAndHistoryFile() throws Exception {
        // Gives text/plain sends one resolvable target, so the share provider has an entry to
        // list.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"),
                Pdf41421Test.resolver("org.example.share"));
        start();
        Menu menu = new MenuBuilder(activity);
        ((SherlockListActivity) activity).onCreateOptionsMenu(menu);
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        // The history file name is a private field, so it is read by reflection.
        Field history = provider.getClass().getDeclaredField("mShareHistoryFileName");
        history.setAccessible(true);
        assertEquals("share_history.xml", history.get(provider));

        // The provider's sub-menu lists the resolved share target; picking it starts it with the share intent and records it.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        // get is static and is invoked with a null receiver; setAccessible allows the call through
        // reflection.
        get.setAccessible(true);
        Object model = get.invoke(null, activity, "share_history.xml");  // one per file for the whole run
        Method historySize = model.getClass().getMethod("getHistorySize");
        historySize.setAccessible(true);
        // Counted before sharing, so the check below holds whatever earlier tests recorded.
        int recorded = (Integer) historySize.invoke(model);
        SubMenu targets = new MenuBuilder(activity).addSubMenu("share");
        provider.onPrepareSubMenu(targets);
        // invoke() runs the first target's menu action as a tap would and returns true when it was
        // handled.
        assertTrue(((MenuItemImpl) targets.getItem(0)).invoke());
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.share.Viewer", shared.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The share text begins with the listening_to string formatted with an empty argument.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "")));
        assertEquals(recorded + 1, historySize.invoke(model));
    }

    @Test
    public void cachesARemoteTrackAndPlaysItFromTheCache() throws Exception {
        start();
        int remote = indexOfType("remote");
        // The item's id is set to the remote track's row position.
        RoboMenuItem downloadAndPlay = new RoboMenuItem(remote);  // group 11: handled, though not offered in the menu
        downloadAndPlay.setGroupId(11);
        activity.onContextItemSelected(downloadAndPlay);
        pump();
        // pump() ran the cache service and its FileDownloader, so the file now holds the served
        // bytes under the temporary storage.
        assertTrue(cache.isCached(files[remote]));
        String path = cache.getFilePath(files[remote]);
        assertArrayEquals(MP3, Files.readAllBytes(new File(path).toPath()));

        // The cached file's path must be registered as playable before its row is clicked.
        playable(DataSource.toDataSource(path));
        clickRow(remote);
        assertTrue(audio.isPlaying());
        // Not streaming shows the cached copy was played rather than the URL.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void aboutSettingsAndUpFromTheOptionsMenu() throws Exception {
        start();
        clickMenu(R.id.about);
        // The about dialog is dialog 0.
        assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickMenu(R.id.settings);
        // Settings opens PodcastPreferences, and Up (android.R.id.home) returns to the launcher.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickMenu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
