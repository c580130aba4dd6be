package com.norteto.ceramah.ustad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio622223 started from its launcher intent and used as a person would: taps, menu items and
 * row context menus. The services it binds or starts are the app's own, run as Android would run
 * them; the tracks are served on loopback at the addresses its arrays name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio622223Test {
    private static final String TONE_B = "http://127.0.0.1:8089/tone_b.wav";
    private static final String LIVE = "http://127.0.0.1:8000/stream";
    private static final int LENGTH = 5000;
    private static final int PREPARING = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> tasks = Collections.synchronizedList(new ArrayList<Runnable>());
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> delivered = new ArrayList<>();
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile String statusPage;
    private volatile CountDownLatch gate;
    private HttpServer files;
    private HttpServer stream;
    private ActivityController<Audio622223> controller;
    private Audio622223 activity;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks wait until pump() runs them, as a busy background thread would.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING);
        });
        // Each openFd gives a new descriptor; the offset tells the asset apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/tone_b.wav"));
        files = server(8089);
        files.createContext("/tone_b.wav", ex -> send(ex, "audio/wav", tone));
        stream = liveServer();
        for (Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class)) {
            String action = type == AudioService.class ? "audio.action.START" : "AudioCache.action.START";
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.norteto.ceramah.ustad." + action, null, app, type),
                    new ComponentName(app, type), service(type).onBind(null));
        }
    }

    @After
    public void tearDown() {
        if (files != null) {
            files.stop(0);
        }
        if (stream != null) {
            stream.stop(0);
        }
        if (gate != null) {
            gate.countDown();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio622223_cache.dat", null);
        DataSource.reset();
    }

    @Test
    public void opensWithTitleListAndControlsAndRefreshExpandsAgain() {
        start(new Intent());
        assertEquals("Lectures 1", toolbar().getTitle().toString());
        assertEquals(Arrays.asList("Tone A", "Tone B", "Live radio"), rowTitles());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(delivered.contains("Audio622223.PlaylistManager.action.EXPAND"));
        waitFor(() -> app.getFileStreamPath("Audio622223_playlist.json").exists());

        delivered.clear();
        MenuItem refresh = toolbar().getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        waitFor(() -> !refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Audio622223.PlaylistManager.action.EXPAND"), delivered);
        assertEquals(3, rowTitles().size());
    }

    @Test
    public void tappingRowPlaysItThenPausePlayNextPreviousSeekAndStop() {
        start(new Intent());
        row(1).performClick();
        idle(PREPARING);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.next);
        idle(PREPARING);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        idle(PREPARING);
        assertEquals("Tone B", text(R.id.track_title));

        // A drag reaches the bar's listener as a change from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3000, audio().getPosition());
        assertEquals("0:03", text(R.id.time_current));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        pump();
        assertTrue(audio().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // With the service on another list, previous moves this list's own selection: play then
        // starts from there.
        audio().setPlaylist(new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] {TONE_B},
                new String[] {"Other"}, new String[] {""}, new String[] {"REMOTE"}).build());
        click(R.id.prev);
        assertTrue(audio().isStopped());
        click(R.id.play);
        idle(PREPARING);
        assertEquals("Tone A", audio().getTrackTitle());
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuShowOnIconsAndLastAcrossRestart() {
        start(new Intent());
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, resId(repeat.getDrawable()));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(repeat.getColorFilter(), ((ImageView) view(R.id.play)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, resId(repeat.getDrawable()));

        restart();
        assertTrue(delivered.contains("Audio622223.PlaylistManager.action.LOAD"));
        assertFalse(delivered.contains("Audio622223.PlaylistManager.action.EXPAND"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, resId(((ImageView) view(R.id.indicator_repeat)).getDrawable()));
        assertEquals(R.drawable.ic_shuffle_black_24dp, resId(((ImageView) view(R.id.indicator_shuffle)).getDrawable()));
        android.view.Menu menu = toolbar().getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
    }

    @Test
    public void shareFromMenuAndRowSendsNowPlayingText() {
        start(new Intent());
        row(1).performClick();
        idle(PREPARING);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Tone B " + TONE_B, sharedText());
        choose(0, 4);
        assertEquals("Listening to Tone A", sharedText());
    }

    @Test
    public void launchIntentWithAutoPlayTrackPlaysThatTrack() {
        start(new Intent().putExtra("AutoPlayTrack", 2));
        idle(PREPARING);
        assertTrue(audio().isPlaying());
        assertEquals("Live radio", text(R.id.track_title));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughPermissionStepsAndRefusesLiveStream() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(new Intent());
        choose(0, 1);
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "Tone A is now the ringtone".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose(1, 2);
        waitFor(() -> "Tone B is now the notification sound".equals(ShadowToast.getTextOfLatestToast()));
        choose(0, 3);
        waitFor(() -> "Tone A is now the alarm sound".equals(ShadowToast.getTextOfLatestToast()));
        choose(2, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rotatingKeepsTheSavedState() {
        start(new Intent());
        row(1).performClick();
        idle(PREPARING);
        controller.recreate();
        activity = controller.get();
        waitFor(() -> rowTitles().size() == 3);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void liveItemInfoShowsTheStatusPageOrTheTitleAloneAndRemembersAnotherAnswer() throws IOException {
        statusPage = "<html><body>3,1,5,32,2,128,Tone A4 (440 Hz)</body></html>";
        start(new Intent());
        choose(2, 6);
        assertEquals("Live radio\n\nTone A4 (440 Hz)", infoText(R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));
        assertEquals("The live stream", infoText(R.id.description_text));
        clickDialogButton(Dialog.BUTTON_POSITIVE);

        stream.stop(0);
        choose(2, 6);
        assertTitleAlone("Live radio");
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        // Back, but answering with audio instead of the status page: remembered, not asked again.
        statusPage = null;
        stream = liveServer();
        choose(2, 6);
        assertTitleAlone("Live radio");
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        assertEquals(2, statusRequests.get());
        select(2, 6);
        assertTitleAlone("Live radio");
        assertEquals(2, statusRequests.get());
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void assetAndRemoteFileInfoShowArtistAlbumAndYear() throws IOException {
        tagAssetAndRemoteFile();
        start(new Intent());
        choose(0, 6);
        assertInfo("Tone A", "Ustad A", "Talks", "2019");
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        choose(1, 6);
        assertInfo("Tone B", "Ustad B", "Lectures", "2021");
        assertEquals("A short tone fetched over HTTP", infoText(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookupAndRotatingShowsTheInfoAgain() throws IOException {
        tagAssetAndRemoteFile();
        start(new Intent());
        select(0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        pump();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());

        choose(0, 6);
        controller.recreate();
        activity = controller.get();
        pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertInfo("Tone A", "Ustad A", "Talks", "2019");
    }

    @Test
    public void cachesATrackForOfflineThenDeletesTheCopy() throws IOException {
        start(new Intent());
        choose(1, 12);
        waitFor(() -> cache().isDownloaded(TONE_B));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getItem(TONE_B).status);
        File copy = new File(cache().getFilePath(TONE_B));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tone_b.wav")), Files.readAllBytes(copy.toPath()));

        choose(1, 19);
        waitFor(() -> !copy.exists());
        assertFalse(cache().isDownloaded(TONE_B));
    }

    @Test
    public void cancelsARunningDownload() {
        gate = new CountDownLatch(1);
        start(new Intent());
        choose(1, 12);
        waitFor(() -> cache().getItem(TONE_B).status == CacheItem.CacheStatus.DOWNLOADING);
        choose(1, 13);
        gate.countDown();
        waitFor(() -> cache().getItem(TONE_B).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache().isDownloaded(TONE_B));
        assertFalse(new File(cache().getFilePath(TONE_B)).exists());
        assertFalse(new File(cache().getTempPath(TONE_B)).exists());
    }

    @Test
    public void streamAndCachePlaysTheLocalCopyOnceDownloadedAlsoAfterTheScreenClosed() {
        start(new Intent());
        choose(1, 11);
        waitFor(() -> audio().hasTrack());
        idle(PREPARING);
        assertPlayingLocalCopy();

        choose(1, 17);
        choose(1, 19);
        waitFor(() -> !cache().isDownloaded(TONE_B));
        select(1, 11);
        controller.pause().stop().destroy();
        controller = null;
        // Nothing binds the services now, so Android ends those not started: AudioService, which
        // stopped itself. The cache service started itself for its download and stays. The PLAY
        // the download then sends starts a new AudioService, which has the manager load the list.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> classOf(i) == AudioCacheService.class));
        services.remove(AudioService.class).destroy();
        waitFor(() -> services.containsKey(AudioService.class) && audio().hasTrack());
        idle(PREPARING);
        assertPlayingLocalCopy();
        assertTrue(delivered.contains("Audio622223.PlaylistManager.action.LOAD"));
    }

    @Test
    public void playStreamPauseStopAndResetFromTheRowMenuActOnItsTrack() {
        start(new Intent());
        choose(1, 14);
        idle(PREPARING);
        assertEquals("Tone B", audio().getTrackTitle());
        assertNull(contextItem(0, 16));
        choose(1, 16);
        assertTrue(audio().isPaused());
        choose(0, 15);
        idle(PREPARING);
        assertTrue(audio().isPlaying());
        assertEquals("Tone A", audio().getTrackTitle());
        choose(0, 17);
        assertTrue(audio().isStopped());

        choose(1, 14);
        idle(PREPARING + 2000);
        cache().setItemSize(TONE_B, 7);
        choose(1, 18);
        assertEquals(0, audio().getPosition());
        assertEquals(0, cache().getItem(TONE_B).size);
    }

    @Test
    public void reopeningBringsEachRowsCacheStateInLineWithTheFilesAndThePlayer() {
        start(new Intent());
        choose(1, 12);
        waitFor(() -> cache().isDownloaded(TONE_B));
        choose(0, 14);
        idle(PREPARING);
        controller.pause().stop();
        // Meanwhile the copy went from disk and a live row was left marked as playing.
        assertTrue(new File(cache().getFilePath(TONE_B)).delete());
        cache().setItemStatus(LIVE, CacheItem.CacheStatus.PLAYING);
        controller.restart().resume();
        waitFor(() -> cache().getItem(LIVE).status == CacheItem.CacheStatus.STOPPED);
        assertFalse(cache().isDownloaded(TONE_B));
        assertEquals(CacheItem.CacheStatus.PLAYING, cache().getItem("tone_a.wav").status);
    }

    // ---- the host: servers, services, looper ----

    private static HttpServer server(int port) throws IOException {
        // The arrays name fixed ports: one still taken after a minute fails the test, loudly.
        HttpServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw new IOException("port " + port + " is taken", e);
                }
                sleep(100);
            }
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private HttpServer liveServer() throws IOException {
        HttpServer server = server(8000);
        server.createContext("/7.html", ex -> {
            statusRequests.incrementAndGet();
            String page = statusPage;
            send(ex, page != null ? "text/html" : "audio/mpeg", (page != null ? page : "ID3").getBytes());
        });
        return server;
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        CountDownLatch wait = gate;
        out.write(body, 0, wait != null ? body.length / 2 : body.length);
        try {
            if (wait != null) {
                out.flush();
                wait.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private Service service(Class<?> type) {
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService((Class<Service>) type).create();
            services.put(type, service);
        }
        return service.get();
    }

    private AudioService audio() {
        return (AudioService) service(AudioService.class);
    }

    private AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class);
    }

    /** Runs the main looper, the AsyncTasks and the services started meanwhile until all is quiet. */
    private void pump() {
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                delivered.add(String.valueOf(next.getAction()).replace("com.norteto.ceramah.ustad.", ""));
                service(classOf(next)).onStartCommand(next, 0, delivered.size());
                continue;
            }
            Runnable task = tasks.isEmpty() ? null : tasks.remove(0);
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Pumps until the condition holds; IntentServices do their work on their own threads. */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            pump();
            sleep(10);
        }
        pump();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void idle(int ms) {
        pump();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    // ---- the screen as a person sees and uses it ----

    private void start(Intent extras) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio622223.class).putExtras(extras);
        assertEquals(Audio622223.class.getName(), launch.resolveActivity(app.getPackageManager()).getClassName());
        controller = Robolectric.buildActivity(Audio622223.class, launch).setup();
        activity = controller.get();
        waitFor(() -> rowTitles().size() == 3);
    }

    private void restart() {
        controller.pause().stop().destroy();
        delivered.clear();
        start(new Intent());
    }

    private Toolbar toolbar() {
        return (Toolbar) view(R.id.toolbar);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        pump();
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = recycler();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row: the entry of the group in the context menu the screen fills, or null. */
    private MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the entry; only the main looper runs, background work waits. */
    private void select(int position, int group) {
        MenuItem chosen = contextItem(position, group);
        assertNotNull("no entry " + group, chosen);
        assertTrue(activity.onContextItemSelected(chosen));
        shadowOf(getMainLooper()).idle();
    }

    private void choose(int position, int group) {
        select(position, group);
        pump();
    }

    private void clickDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        pump();
    }

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void tagAssetAndRemoteFile() throws IOException {
        AssetFileDescriptor asset = app.getAssets().openFd("tone_a.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        String[][] tags = {{"Ustad A", "Talks", "2019"}, {"Ustad B", "Lectures", "2021"}};
        DataSource[] sources = {source, DataSource.toDataSource(TONE_B)};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < sources.length; i++) {
            for (int k = 0; k < keys.length; k++) {
                ShadowMediaMetadataRetriever.addMetadata(sources[i], keys[k], tags[i][k]);
            }
        }
    }

    private String infoText(int id) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void assertTitleAlone(String title) {
        assertEquals(title, infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
        assertNull(infoText(R.id.artist_text));
    }

    private void assertInfo(String title, String artist, String album, String year) {
        assertEquals(Arrays.asList(title, artist, album, year), Arrays.asList(infoText(R.id.title_text),
                infoText(R.id.artist_text), infoText(R.id.album_text), infoText(R.id.year_text)));
        assertNull(infoText(R.id.shoutcast_text));
    }

    private void assertPlayingLocalCopy() {
        assertTrue(audio().isPlaying());
        assertEquals("Tone B", audio().getTrackTitle());
        assertFalse(audio().isStreaming());
        assertEquals(DataSource.toDataSource(cache().getFilePath(TONE_B)), played.get(played.size() - 1));
    }
}
