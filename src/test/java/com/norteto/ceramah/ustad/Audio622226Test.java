package com.norteto.ceramah.ustad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio622226 started from its launcher entry and used through its views, menus and row context
 * menu. The host's part: AudioService and AudioCacheService handed over when the screen binds,
 * started services run as Android would, the track files on 127.0.0.1:8089 and a live stream
 * server with its 7.html status page on 127.0.0.1:8000, media info and tags for the players.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio622226Test {
    private static final String REMOTE = "http://127.0.0.1:8089/tone_a.wav";
    private static final int LENGTH = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> background = new ArrayList<>();
    private final Map<Class<?>, IntentService> workers = new HashMap<>();
    private final List<String> statusHits = new CopyOnWriteArrayList<>();
    private final List<String> managerActions = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private String statusPage = "<html><body>3,1,7,50,2,128,Kuliah Subuh</body></html>";
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio622226> screen;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        // Asset tracks reach the players as file descriptors: their media info and tags go by "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server(8089).createContext("/", this::serveFile);
        server(8000).createContext("/7.html", this::serveStatus);
        startAudioService();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        offer(new Intent("com.norteto.ceramah.ustad.AudioCache.action.START", null, app, AudioCacheService.class), cache.get());
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        for (IntentService worker : workers.values()) {
            worker.onDestroy();
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio622226_PlaylistManager.setCurrentPlaylist(null);
        DataSource.reset();
    }

    // ---- issue 5: the screen and its controls ----

    @Test
    public void opensWithItsListThenReloadsItAndRefreshExpandsIt() throws Exception {
        Audio622226 activity = open();
        assertEquals("Lectures 2", activity.getSupportActionBar().getTitle());
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Tone A", title(row(1)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
        assertTrue(app.getFileStreamPath("Audio622226_playlist.json").exists());

        close();
        managerActions();
        open();
        assertEquals(List.of("LOAD", "SAVE"), managerActions());
        assertEquals("Live radio", title(row(2)));
        menu(R.id.refresh);
        assertEquals(List.of("EXPAND"), managerActions());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowIt() throws Exception {
        Audio622226 activity = open();
        row(1).performClick();
        idle(100);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(LENGTH, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        drag((SeekBar) activity.findViewById(R.id.seekbar));
        assertEquals(LENGTH / 2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
        assertEquals(LENGTH / 2, audio.get().getPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        idle(100);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        idle(100);
        assertEquals("Tone A", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));

        // Another screen's list in the service: next and previous move this list's selection.
        Playlist mine = audio.get().getPlaylist();
        audio.get().setPlaylist(new Playlist.PlaylistBuilder("Audio622223", "other")
                .addTracks(new String[] {REMOTE}, new String[] {"X"}, new String[] {""}, new String[] {"REMOTE"}).build());
        click(R.id.next);
        assertEquals(2, mine.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreShownAndKept() throws Exception {
        Audio622226 activity = open();
        ColorFilter off = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaybackOrder());
        ColorFilter on = filter(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.get().getPlaybackOrder());
        assertEquals(off, filter(R.id.indicator_shuffle));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));
        assertEquals(on, filter(R.id.indicator_repeat));

        close();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(on, filter(R.id.indicator_repeat));
        assertEquals(off, filter(R.id.indicator_shuffle));
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesTheNowPlayingTextFromMenuAndRow() throws Exception {
        open();
        row(1).performClick();
        idle(100);
        menu(R.id.share);
        assertEquals("Listening to Tone A " + REMOTE, shared());
        assertTrue(contextItem(0, 4));
        assertEquals("Listening to Tone B", shared());
    }

    @Test
    public void launchIntentWithAutoPlayTrackPlaysIt() throws Exception {
        open(launcher().putExtra("AutoPlayTrack", 1));
        idle(100);
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void setsSoundsThroughThePermissionStepsAndRefusesALiveStream() throws Exception {
        Audio622226 activity = open();
        // The host's part: writing settings is not allowed until the user allows it there.
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(contextItem(0, 1));
        clickPositive();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals("Tone B is now the ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        assertTrue(contextItem(1, 3));
        run();
        assertEquals("Tone A is now the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(contextItem(2, 2));
        run();
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rotatingWhilePlayingKeepsListTitleAndControls() throws Exception {
        open();
        row(1).performClick();
        idle(100);
        screen.recreate();
        run();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        assertNotNull(menuItem(R.id.refresh));
    }

    // ---- issue 6: track info ----

    @Test
    public void liveItemShowsItsServersStatus() throws Exception {
        info(2);
        assertEquals("Live radio\n\nKuliah Subuh", infoText(R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));
        assertEquals(List.of("/7.html"), statusHits);
    }

    @Test
    public void otherAnswerOrNoServerShowsTheTitleAlone() throws Exception {
        servers.get(1).stop(0);
        info(2);
        assertEquals("Live radio", infoText(R.id.title_text));
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());

        statusPage = "<html><body>Not a status page</body></html>";
        server(8000).createContext("/7.html", this::serveStatus);
        info(2);
        assertEquals("Live radio", infoText(R.id.title_text));
        assertEquals(1, statusHits.size());
        contextItem(2, 6);
        assertTrue(background.isEmpty());
        run();
        assertEquals("Live radio", infoText(R.id.title_text));
        assertEquals(1, statusHits.size());
    }

    @Test
    public void assetAndRemoteFileShowArtistAlbumAndYear() throws Exception {
        tags(DataSource.toDataSource("asset"), "Ustad B", "Kajian", "2019");
        tags(DataSource.toDataSource(REMOTE), "Ustad A", "Ceramah", "2021");
        info(0);
        assertEquals("Tone B", infoText(R.id.title_text));
        assertEquals(List.of("Ustad B", "Kajian", "2019"), List.of(infoText(R.id.artist_text), infoText(R.id.album_text), infoText(R.id.year_text)));
        clickPositive();
        info(1);
        assertEquals("Tone A", infoText(R.id.title_text));
        assertEquals(List.of("Ustad A", "Ceramah", "2021"), List.of(infoText(R.id.artist_text), infoText(R.id.album_text), infoText(R.id.year_text)));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        open();
        assertTrue(contextItem(2, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertTrue(statusHits.isEmpty());
    }

    @Test
    public void rotatingWithTheDialogOpenShowsItAgain() throws Exception {
        tags(DataSource.toDataSource("asset"), "Ustad B", "Kajian", "2019");
        info(0);
        screen.recreate();
        run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone B", infoText(R.id.title_text));
        assertEquals("Ustad B", infoText(R.id.artist_text));
    }

    // ---- issue 8: the offline cache from the row context menu ----

    @Test
    public void cachesATrackForOffline() throws Exception {
        open();
        assertFalse(contextItem(2, 12));
        assertTrue(contextItem(1, 12));
        run();
        assertTrue(cache.get().isDownloaded(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.get().getItem(REMOTE).status);
        assertTrue(new File(cache.get().getFilePath(REMOTE)).length() > 0);
    }

    @Test
    public void streamAndCachePlaysTheLocalCopyAlsoAfterTheScreenClosed() throws Exception {
        open();
        assertTrue(contextItem(1, 11));
        idle(100);
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());
        menu(R.id.stop);
        File copy = new File(cache.get().getFilePath(REMOTE));
        assertTrue(contextItem(1, 19));
        run();
        assertFalse(copy.exists());
        assertFalse(cache.get().isDownloaded(REMOTE));

        // The screen closes and the player ends before the download is done.
        assertTrue(contextItem(1, 11));
        screen.pause().stop().destroy();
        screen = null;
        audio.destroy();
        startAudioService();
        idle(100);
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone A", audio.get().getTrackTitle());
        assertFalse(audio.get().isStreaming());
    }

    @Test
    public void cancelsADownload() throws Exception {
        open();
        assertTrue(contextItem(1, 12));
        assertTrue(contextItem(1, 13));
        run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.get().getItem(REMOTE).status);
        assertFalse(new File(cache.get().getFilePath(REMOTE)).exists());
    }

    @Test
    public void playStreamPauseResetAndStopActOnTheRowsTrack() throws Exception {
        open();
        assertTrue(contextItem(0, 14));
        idle(100);
        assertEquals("Tone B", audio.get().getTrackTitle());
        assertFalse(contextItem(1, 16));
        assertTrue(contextItem(0, 16));
        run();
        assertTrue(audio.get().isPaused());
        assertTrue(contextItem(1, 15));
        idle(1100);
        assertEquals("Tone A", audio.get().getTrackTitle());
        assertTrue(contextItem(1, 18));
        run();
        assertEquals(0, audio.get().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(contextItem(1, 17));
        run();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void reopeningBringsRowsCacheStateInLine() throws Exception {
        open();
        contextItem(1, 12);
        run();
        row(1).performClick();
        idle(100);
        reopen();
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.get().getItem(REMOTE).status);
        menu(R.id.stop);
        reopen();
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.get().getItem(REMOTE).status);
        assertTrue(cache.get().isDownloaded(REMOTE));
        assertTrue(new File(cache.get().getFilePath(REMOTE)).delete());
        reopen();
        assertFalse(cache.get().isDownloaded(REMOTE));
    }

    // ---- the host's part and helpers ----

    private HttpServer server(int port) throws IOException {
        HttpServer server = null;
        // The other screens' tests may hold the port a moment; a port that stays busy fails.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (tries == 100) {
                    throw new IOException("port " + port + " stays busy", e);
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
        server.start();
        servers.add(server);
        return server;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] body = app.getAssets().open("tone_a.wav").readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        statusHits.add(exchange.getRequestURI().getPath());
        byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void startAudioService() {
        audio = Robolectric.buildService(AudioService.class).create();
        for (String action : new String[] {"START", "PLAY"}) {
            offer(new Intent("com.norteto.ceramah.ustad.audio.action." + action, null, app, AudioService.class), audio.get());
        }
    }

    /** What Android does when the screen binds with this intent: hands over the service's binder. */
    private void offer(Intent intent, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio622226.class);
    }

    private Audio622226 open() throws Exception {
        return open(launcher());
    }

    private Audio622226 open(Intent launch) throws Exception {
        screen = Robolectric.buildActivity(Audio622226.class, launch).setup();
        run();
        return screen.get();
    }

    private void close() throws Exception {
        screen.pause().stop().destroy();
        screen = null;
        run();
    }

    /** The user leaves the screen and comes back to it. */
    private void reopen() throws Exception {
        screen.pause().stop();
        run();
        screen.restart().resume();
        run();
    }

    /** The playlist manager's actions started since the last call. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>(managerActions);
        managerActions.clear();
        return actions;
    }

    /**
     * Runs what is pending as Android would: the main looper, background tasks, and each service
     * started meanwhile (onStartCommand at once; an IntentService's onHandleIntent after that).
     */
    private void run() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(getMainLooper()).idle();
            List<Runnable> tasks = new ArrayList<>(background);
            background.clear();
            tasks.forEach(Runnable::run);
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(next);
            }
            if (tasks.isEmpty() && started.isEmpty()) {
                return;
            }
            List<Intent> queued = new ArrayList<>();
            for (Intent intent : started) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == Audio622226_PlaylistManager.class) {
                    managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
                if (type == AudioService.class) {
                    audio.withIntent(intent).startCommand(0, ++startId);
                } else if (type == AudioCacheService.class) {
                    cache.get().onStartCommand(intent, 0, ++startId);
                } else if (type == FileDownloader.class && intent.getAction() != null) {
                    worker(type).onStartCommand(intent, 0, ++startId);
                } else {
                    queued.add(intent);
                }
            }
            shadowOf(getMainLooper()).idle();
            for (Intent intent : queued) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(worker(type), intent);
            }
        }
        throw new AssertionError("still busy");
    }

    private IntentService worker(Class<?> type) {
        return workers.computeIfAbsent(type, t -> Robolectric.buildIntentService(
                t.asSubclass(IntentService.class), new Intent(app, t)).create().get());
    }

    private void idle(int ms) throws Exception {
        run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    private RecyclerView recycler() {
        return screen.get().findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = recycler();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry of the given group from the menu the screen fills. */
    private boolean contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return screen.get().onContextItemSelected(item);
            }
        }
        return false;
    }

    private MenuItem menuItem(int id) {
        MenuBuilder menu = new MenuBuilder(screen.get());
        screen.get().onCreateOptionsMenu(menu);
        screen.get().onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void menu(int id) throws Exception {
        screen.get().onOptionsItemSelected(menuItem(id));
        run();
    }

    private void click(int id) throws Exception {
        assertTrue(screen.get().findViewById(id).performClick());
        run();
    }

    /** Drags the seek bar's thumb to its middle. */
    private void drag(SeekBar bar) throws Exception {
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 40);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 200, 20, 0));
        }
        run();
    }

    private ColorFilter filter(int id) {
        return ((ImageView) screen.get().findViewById(id)).getColorFilter();
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) screen.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String shared() {
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void clickPositive() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    /** Picks "track info" from the row's context menu and waits for the lookup. */
    private void info(int position) throws Exception {
        if (screen == null) {
            open();
        }
        assertTrue(contextItem(position, 6));
        run();
    }

    private View infoView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private String infoText(int id) {
        return ((TextView) infoView(id)).getText().toString();
    }

    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
