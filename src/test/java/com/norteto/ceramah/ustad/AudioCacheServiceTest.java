/*
 * Exercises AudioCacheService under Robolectric the way a screen uses it. Each test binds a new
 * service through its ServiceBinder and sends it command intents by direct calls. run() then
 * handles every service the code starts, on the test thread, so downloads, saves and loads finish
 * before the assertions. A loopback HttpServer on a free port serves a 40000-byte track in one of
 * three ways: whole, with an HTML content type, or half at first with the rest held on the release
 * latch. The receiver records the short names of the local broadcasts in order. tearDown undoes
 * all static state: the receiver, the server and the caches registered under the three file names.
 */
package com.norteto.ceramah.ustad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.norteto.ceramah.ustad.AudioCacheService.Action;
import com.norteto.ceramah.ustad.AudioCacheService.Broadcast;
import com.norteto.ceramah.ustad.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService as a screen uses it (bound, and by its intents), with the services it starts
 * run the way Android would and tracks served over HTTP on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys the service reads; tests append FROM_URI, AUTOPLAY, AUTOPLAY_INTENT
     * and ONLY_IF_CHANGED to it.
     */
    private static final String EXTRA = "com.norteto.ceramah.ustad.extra.";
    /**
     * Every cache file name a test may make current. tearDown clears the static registration under
     * each one so that no cache map carries over into the next test.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio622223_cache.dat", "Audio622646_cache.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Body of every served track, filled with 7 in setUp so a downloaded file can be compared byte
     * for byte; its length is also the declared Content-Length.
     */
    private final byte[] track = new byte[40000];
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so an action ending in broadcast.PROGRESS is
            // recorded as PROGRESS; the assertions compare against these short names.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /**
     * Holds back the second half of the slow response until counted down, either by the cancel
     * test or by tearDown; JUnit creates a new test instance per test, so each test starts with a
     * count of 1.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the latest request; a server thread writes it and the test reads it after
     * run() has returned.
     */
    private String accept;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(track, (byte) 7);
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the calling thread instead of on a pool; its
        // completion still goes through the main looper, which run() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and url() reads it back, so tests never
        // depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> respond(ex, "audio/mpeg", false));
        // The same bytes but labelled as HTML, which htmlPageOrServerErrorEndsInError expects to
        // end in ERROR.
        server.createContext("/page.mp3", ex -> respond(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> respond(ex, "audio/mpeg", true));
        // A cached pool means that a slow request blocked on release does not stop other requests
        // from being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // FileDownloader's own PROGRESS and CANCELLED broadcasts are listened to alongside the
        // service's broadcasts, because the tests check both.
        IntentFilter filter = new IntentFilter("com.norteto.ceramah.ustad.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.norteto.ceramah.ustad.FileDownloader.broadcast.CANCELLED");
        for (String action : new String[] {Broadcast.DOWNLOADING, Broadcast.DOWNLOADED, Broadcast.DELETED,
                Broadcast.LOADED, Broadcast.SAVED, Broadcast.ERROR, Broadcast.ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        // Needed for broadcasts sent with CATEGORY_DEFAULT: an intent matches only if each of its
        // categories is in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Binds before sending START, in the order a screen uses; START then goes straight to
        // onStartCommand.
        bind(Robolectric.buildService(AudioCacheService.class).create());
        command(new Intent(Action.START));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so nothing may stay registered with it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases any slow response still waiting, so its handler does not stay blocked for up to
        // 10 seconds after the server stops.
        release.countDown();
        server.stop(0);
        for (String name : FILES) {
            // registerCache is static, so without this the map of one test would still be
            // registered in the next.
            AudioCacheService.registerCache(name, null);
        }
    }

    /**
     * Records the Accept header and declares the full length, then writes the body in two parts.
     * In slow mode the first part is flushed and the second waits up to 10 seconds on release,
     * which gives the client a partial file that it can cancel. An IOException on the second write
     * means the client has closed the connection.
     */
    private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, track.length);
        OutputStream out = exchange.getResponseBody();
        // For slow mode, half is 20000 of the 40000 bytes; otherwise half is the whole track, and
        // the second write has length 0.
        int half = slow ? track.length / 2 : track.length;
        out.write(track, 0, half);
        out.flush();
        try {
            // A wait of 0 seconds returns at once, so a normal response never blocks here.
            release.await(slow ? 10 : 0, TimeUnit.SECONDS);
            out.write(track, half, track.length - half);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Reaches the service the way a screen does, through onBind and the binder's serviceReference;
     * tests call methods on this instance directly.
     */
    private void bind(ServiceController<AudioCacheService> newController) {
        controller = newController;
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = binder.serviceReference.get();
    }

    private void command(Intent intent) {
        // Calls onStartCommand on the bound instance with start id 1, so the intent is handled at
        // once on this thread.
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs each service started meanwhile on this thread, idling the main looper between. */
    private void run() throws Exception {
        // Idles first, so callbacks already posted to the main looper run before any queued
        // service start is picked up.
        shadowOf(getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so each start is handled once.
        // Idling after each one lets its broadcasts and further starts appear before the next is
        // taken, and the loop ends when none are left.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            handle(next);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void handle(Intent intent) throws Exception {
        // Dispatches by the intent's component. Intents back to AudioCacheService go to the bound
        // instance; any other class is built as an IntentService, and onHandleIntent is invoked on
        // it reflectively on this thread.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            command(intent);
            return;
        }
        @SuppressWarnings("unchecked")
        IntentService worker = Robolectric.buildIntentService((Class<IntentService>) type, intent).get();
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(worker, intent);
    }

    @Test
    public void downloadsTrackThenAnswersAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        // Immutable broadcast PendingIntent for autoplay; the test later expects it as the first
        // broadcast the app sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(new Intent(Action.DOWNLOAD).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        run();
        // containsAll rather than equals, because PROGRESS may arrive any number of times.
        assertTrue(broadcasts.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
        assertEquals("audio/*", accept);
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isDownloaded(uri));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Foreground must have ended once no download is running.
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // Requesting a cached track still returns true, but the only broadcast is
        // ALREADY_IN_CACHE.
        assertTrue(service.downloadFileDefault(uri));
        run();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlPageOrServerErrorEndsInError() throws Exception {
        // HttpServer answers 404 for a path with no context, so both an HTML content type and a
        // server error must end in ERROR with no file left behind.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            broadcasts.clear();
            service.downloadFileDefault(uri);
            run();
            assertEquals(path, CacheStatus.ERROR, service.getItem(uri).status);
            assertTrue(path, broadcasts.contains("ERROR"));
            assertFalse(path, new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancellingRunningDownloadEndsInCancelledAndRemovesPartialFile() throws Exception {
        String uri = url("/slow.mp3");
        service.downloadFileDefault(uri);
        // Takes the FileDownloader request by hand instead of calling run(), so it can run on its
        // own thread and block on the slow response.
        Intent request = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        File partial = new File(service.getTempPath(uri));
        // Polls up to 500 times at 10 ms intervals, about five seconds, until the first 20000
        // bytes reach the temp file.
        for (int i = 0; i < 500 && partial.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(partial.length() > 0);
        // The START the service queued when the download began comes next; it is taken off the
        // queue here, so the following start is the cancel request.
        assertEquals(Action.START, shadowOf(app).getNextStartedService().getAction());
        service.cancelDownload(uri);
        // The cancel reaches the live downloader through onStartCommand with a new start id while
        // onHandleIntent is still busy on the worker thread.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish writing or notice the closed connection, so the worker can return
        // within the 10-second join.
        release.countDown();
        worker.join(10000);
        run();
        downloader.destroy();
        assertTrue(broadcasts.contains("CANCELLED"));
        assertEquals(CacheStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(partial.exists());
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletingCachedTrackRemovesItsFile() throws Exception {
        String uri = url("/track.mp3");
        service.downloadFileDefault(uri);
        run();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        broadcasts.clear();
        command(new Intent(Action.DELETE).putExtra(EXTRA + "FROM_URI", uri));
        run();
        assertFalse(file.exists());
        assertEquals(Arrays.asList("DELETED"), broadcasts);
        assertFalse(service.isDownloaded(uri));
        assertFalse(service.getItem(uri).keepOffline);
    }

    @Test
    public void savedCacheMapLoadsBackInNewService() throws Exception {
        String uri = url("/track.mp3");
        // Asked for by intent before the screen has bound: it counts for the first file set.
        command(new Intent(Action.DOWNLOAD).putExtra(EXTRA + "FROM_URI", uri));
        service.setCurrentFile("audio_cache.dat");
        run();
        assertTrue(shadowOf(service).isForegroundStopped());
        // A size of 7 no download would give, so the reloaded item can be shown to come from the
        // saved file.
        service.setItemSize(uri, 7);
        command(new Intent(Action.SAVE_CACHE));
        run();
        assertTrue(broadcasts.contains("SAVED"));
        CacheItem saved = service.getItem(uri);
        // Destroying the service and clearing the registration leaves only the file on storage for
        // the new service to read.
        controller.destroy();
        run();
        AudioCacheService.registerCache("audio_cache.dat", null);

        bind(Robolectric.buildService(AudioCacheService.class).create());
        broadcasts.clear();
        service.setCurrentFile("audio_cache.dat");
        run();
        command(new Intent(Action.LOAD_CACHE));
        run();
        // setCurrentFile and LOAD_CACHE each end in one LOADED broadcast.
        assertEquals(Arrays.asList("LOADED", "LOADED"), broadcasts);
        CacheItem loaded = service.getItem(uri);
        assertEquals(CacheStatus.DOWNLOADED, loaded.status);
        assertEquals(saved.filePath, loaded.filePath);
        assertTrue(loaded.keepOffline);
        assertEquals(7, loaded.size);
    }

    @Test
    public void changeMadeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        String uri = url("/track.mp3");
        service.setCurrentFile("audio_cache.dat");
        run();
        service.setItemStatus(uri, CacheStatus.PAUSED);
        command(new Intent(Action.SAVE_CACHE));
        // Handles only the saver's start, so the save of PAUSED has run before STOPPED is set; the
        // following run() then delivers the saver's result.
        handle(shadowOf(app).getNextStartedService());
        Thread.sleep(2); // the service stamps changes with the real clock, which must move on
        service.setItemStatus(uri, CacheStatus.STOPPED);
        Thread.sleep(2);
        run();
        broadcasts.clear();
        // ONLY_IF_CHANGED must still save here, because the STOPPED change came after the first
        // save began.
        command(new Intent(Action.SAVE_CACHE).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        run();
        assertEquals(Arrays.asList("SAVED"), broadcasts);
    }

    @Test
    public void loadAndMergeFoldsScreensOldFileIntoCurrentAndDeletesIt() throws Exception {
        String uri = url("/old.mp3");
        // A separate map with the default capacity, written straight to Audio622646_cache.dat for
        // loadAndMerge to fold in.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        old.setStatus(uri, CacheStatus.STOPPED);
        AudioCacheSaver.write(app, "Audio622646_cache.dat", old);
        service.setCurrentFile("audio_cache.dat");
        service.setItemStatus(url("/new.mp3"), CacheStatus.PAUSED);
        run();
        service.loadAndMerge("Audio622646_cache.dat");
        run();
        assertEquals(CacheStatus.STOPPED, service.getItem(uri).status);
        assertEquals(CacheStatus.PAUSED, service.getItem(url("/new.mp3")).status);
        assertFalse(app.getFileStreamPath("Audio622646_cache.dat").exists());
    }

    @Test
    public void downloadEndingAfterFileSwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = url("/track.mp3");
        service.setCurrentFile("Audio622223_cache.dat");
        run();
        service.downloadFileDefault(uri);
        // The request is taken before the switch, so the download finishes only after
        // audio_cache.dat has become current.
        Intent request = shadowOf(app).getNextStartedService();
        service.setCurrentFile("audio_cache.dat");
        run();
        handle(request);
        run();
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The finished download is recorded in the file that was current when it started, not in
        // the current one.
        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing the registration means the item seen next comes from Audio622223_cache.dat as
        // written, not from a map still in memory.
        AudioCacheService.registerCache("Audio622223_cache.dat", null);
        service.setCurrentFile("Audio622223_cache.dat");
        run();
        assertTrue(service.isDownloaded(uri));
        assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }
}
