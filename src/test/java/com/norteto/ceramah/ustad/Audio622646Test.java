package com.norteto.ceramah.ustad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.norteto.ceramah.ustad.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio622646 started from its launcher entry and used as a person would: taps, menu items and
 * row context menus. The services it starts and binds run as Android would run them; its remote
 * file and live stream are served on loopback at the addresses its track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio622646Test {
    private static final String REMOTE = "http://127.0.0.1:8089/tone_b.wav";
    private static final String LIVE = "http://127.0.0.1:8000/stream";
    private static final String CANCEL = "com.norteto.ceramah.ustad.FileDownloader.action.CANCEL";
    private static final int LENGTH = 5000;
    private static final int PREPARING = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> handled = new ArrayList<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final List<AutoCloseable> ports = new ArrayList<>();
    private final List<Runnable> deferred = new ArrayList<>();
    private boolean deferTasks;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private IntentServiceController<FileDownloader> downloader;
    private ActivityController<Audio622646> screen;
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (deferTasks) deferred.add(task); else task.run();
        });
        // Robolectric plays no real file: the host names each data source's length. An asset's
        // descriptor is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String copy = new AudioCacheMap(1, null).createFilePath(REMOTE);
        for (DataSource source : new DataSource[] {asset(), DataSource.toDataSource(REMOTE),
                DataSource.toDataSource(LIVE), DataSource.toDataSource(copy)}) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING));
        }
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(cache, "com.norteto.ceramah.ustad.AudioCache.action.START");
        newAudioService();
    }

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable port : ports) {
            port.close();
        }
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        if (downloader != null) {
            downloader.destroy();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio622646_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensWithItsTitleTrackListAndControlsLoadedOrExpanded() throws Exception {
        Audio622646 activity = open(null);
        assertEquals("Lectures 3", activity.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Tone A", "Live radio", "Tone B"), rows());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(handled.toString(), handled.contains("Audio622646_PlaylistManager EXPAND"));

        // Opened again, the list comes from the file the expansion saved.
        screen.pause().stop().destroy();
        handled.clear();
        open(null);
        assertEquals(List.of("Tone A", "Live radio", "Tone B"), rows());
        assertTrue(handled.contains("Audio622646_PlaylistManager LOAD"));
        assertFalse(handled.contains("Audio622646_PlaylistManager EXPAND"));

        option(R.id.refresh);
        assertTrue(handled.contains("Audio622646_PlaylistManager EXPAND"));
        assertEquals(List.of("Tone A", "Live radio", "Tone B"), rows());
    }

    @Test
    public void tappingRowPlaysItAndTheControlsDriveTheService() throws Exception {
        Audio622646 activity = open(null);
        row(0).performClick();
        run();
        idle(PREPARING);
        assertPlaying("Tone A");
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying("Tone A");

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        run();
        assertEquals(3000, audio.get().getPosition());
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.next);
        idle(PREPARING);
        assertPlaying("Live radio");
        click(R.id.prev);
        idle(PREPARING);
        assertPlaying("Tone A");
        option(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));

        // While the service plays another list, next and previous move this list's own selection,
        // which play then starts.
        audio.get().setPlaylist(new Playlist.PlaylistBuilder("other", null).build());
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.play);
        idle(PREPARING);
        assertPlaying("Live radio");
    }

    @Test
    public void shuffleAndRepeatShowOnTheIconsAndOutlastARestart() throws Exception {
        Audio622646 activity = open(null);
        PorterDuffColorFilter active = (PorterDuffColorFilter) ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, icon(R.id.indicator_shuffle).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(icon(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        assertEquals(active, icon(R.id.indicator_repeat).getColorFilter());
        option(R.id.shuffle_mode_off);
        assertFalse(active.equals(icon(R.id.indicator_shuffle).getColorFilter()));
        option(R.id.shuffle_mode_on);

        screen.pause().stop().destroy();
        activity = open(null);
        assertEquals(active, icon(R.id.indicator_shuffle).getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(icon(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        Menu menu = menu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaybackOrder());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTextFromTheMenuAndARow() throws Exception {
        open(null);
        row(0).performClick();
        run();
        idle(PREPARING);
        option(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
        choose(2, "Share");
        assertEquals("Listening to Tone B " + REMOTE, sharedText());
    }

    @Test
    public void launchIntentWithAutoPlayTrackPlaysThatTrack() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        idle(PREPARING);
        assertPlaying("Live radio");
    }

    @Test
    public void setsATrackAsRingtoneOrAlarmThroughThePermissionStepsButNoLiveStream() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio622646 activity = open(null);
        choose(0, "Set as ringtone");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals("Tone A is now the ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose(0, "Set as alarm sound");
        assertEquals("Tone A is now the alarm sound", ShadowToast.getTextOfLatestToast());
        choose(1, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(2, handled.stream().filter(s -> s.startsWith("SetRingtoneService")).count());
    }

    @Test
    public void rotatingKeepsWhatTheScreenShows() throws Exception {
        open(null);
        row(0).performClick();
        run();
        idle(PREPARING);
        screen.recreate();
        run();
        assertEquals(List.of("Tone A", "Live radio", "Tone B"), rows());
        assertPlaying("Tone A");
    }

    @Test
    public void liveItemInfoShowsTheStreamServersStatus() throws Exception {
        serve(8000, "/7.html", "text/html", "<html><body>3,1,7,50,5,128,Kuliah Subuh, Bagian 2</body></html>");
        open(null);
        choose(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live radio\n\nKuliah Subuh, Bagian 2", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveItemInfoShowsTheTitleAloneWithoutAStatusPage() throws Exception {
        open(null);
        // The stream's server cannot be reached (it drops each connection): the title alone, and
        // the next request asks again.
        ServerSocket dropping = new ServerSocket();
        bind(8000, dropping::bind);
        ports.add(dropping);
        new Thread(() -> {
            try {
                for (Socket connection; (connection = dropping.accept()) != null; ) {
                    connection.setSoLinger(true, 0);
                    connection.close();
                }
            } catch (IOException closed) {
                // the test is done with it
            }
        }).start();
        assertTitleAlone();
        dropping.close();
        serve(8000, "/7.html", "text/html", "<html><body>Not here</body></html>");
        assertTitleAlone();
        assertTitleAlone();
        assertEquals(1, (int) hits.get("/7.html"));
    }

    @Test
    public void fileInfoShowsArtistAlbumAndYearFromTheTags() throws Exception {
        tag(asset(), "Ustad A", "Kuliah", "2019");
        tag(DataSource.toDataSource(REMOTE), "Ustad B", "Ceramah", "2021");
        open(null);
        choose(0, "Track info");
        assertInfo("Tone A", "Ustad A", "Kuliah", "2019");
        choose(2, "Track info");
        assertInfo("Tone B", "Ustad B", "Ceramah", "2021");
    }

    @Test
    public void cancellingTheLookupStopsItAndRotatingKeepsTheInfoShown() throws Exception {
        serve(8000, "/7.html", "text/html", "<html><body>3,1,7,50,5,128,Kuliah</body></html>");
        open(null);
        deferTasks = true;
        choose(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        run();
        deferTasks = false;
        deferred.forEach(Runnable::run);
        run();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(null, hits.get("/7.html"));

        tag(asset(), "Ustad A", "Kuliah", "2019");
        choose(0, "Track info");
        screen.recreate();
        run();
        assertSame(screen.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertInfo("Tone A", "Ustad A", "Kuliah", "2019");
    }

    @Test
    public void cachesATrackForOfflineDeletesItsCopyAndCancelsADownload() throws Exception {
        byte[] track = serveTrack();
        open(null);
        choose(2, "Save offline");
        File copy = new File(cache.get().getFilePath(REMOTE));
        assertTrue(cache.get().isDownloaded(REMOTE));
        assertEquals(CacheStatus.DOWNLOADED, cache.get().getItem(REMOTE).status);
        assertArrayEquals(track, Files.readAllBytes(copy.toPath()));

        choose(2, "Delete offline copy");
        assertFalse(copy.exists());
        assertFalse(cache.get().isDownloaded(REMOTE));

        // Cancelled while it waits for the downloader: it never reaches the server.
        MenuItem save = contextMenu(2).get("Save offline");
        screen.get().onContextItemSelected(save);
        choose(2, "Cancel download");
        assertEquals(CacheStatus.CANCELLED, cache.get().getItem(REMOTE).status);
        assertFalse(copy.exists());
        assertEquals(1, (int) hits.get("/tone_b.wav"));
    }

    @Test
    public void streamAndCachePlaysTheLocalCopyAlsoAfterTheScreenClosed() throws Exception {
        serveTrack();
        open(null);
        choose(2, "Play and save offline");
        idle(PREPARING);
        assertPlaying("Tone B");
        assertFalse(audio.get().isStreaming());

        // The copy is gone and the screen closes before the new download ends; the service,
        // stopped and unbound, is gone too: the new one has the manager load the list first.
        option(R.id.stop);
        assertTrue(new File(cache.get().getFilePath(REMOTE)).delete());
        screen.get().onContextItemSelected(contextMenu(2).get("Play and save offline"));
        screen.pause().stop().destroy();
        audio.destroy();
        newAudioService();
        handled.clear();
        run();
        idle(PREPARING);
        assertTrue(handled.contains("Audio622646_PlaylistManager LOAD"));
        assertEquals("Tone B", audio.get().getTrackTitle());
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());
    }

    @Test
    public void playStreamPauseResetAndStopFromTheContextMenuActOnTheRowsTrack() throws Exception {
        open(null);
        choose(0, "Play");
        idle(PREPARING);
        assertPlaying("Tone A");
        choose(2, "Stream");
        idle(PREPARING);
        assertPlaying("Tone B");
        assertFalse(contextMenu(0).containsKey("Pause"));
        idle(2000);
        choose(2, "Pause");
        assertTrue(audio.get().isPaused());
        choose(2, "Reset");
        assertEquals(0, audio.get().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        choose(2, "Stop");
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void reopeningBringsEachRowsCacheStateInLineWithDiskAndPlayer() throws Exception {
        serveTrack();
        open(null);
        choose(2, "Save offline");
        row(2).performClick();
        run();
        idle(PREPARING);
        reopen();
        assertEquals(CacheStatus.PLAYING, cache.get().getItem(REMOTE).status);

        // Another track plays now and the copy is lost from the disk.
        row(0).performClick();
        run();
        idle(PREPARING);
        assertTrue(new File(cache.get().getFilePath(REMOTE)).delete());
        reopen();
        assertEquals(CacheStatus.STOPPED, cache.get().getItem(REMOTE).status);
        assertFalse(cache.get().isDownloaded(REMOTE));
        assertEquals(CacheStatus.PLAYING, cache.get().getItem("tone_a.wav").status);
    }

    // ---- the host's part and the person's moves ----

    private DataSource asset() throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd("tone_a.wav")) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Serves a page or file on loopback at the port the tracks name (see bind). */
    private void serve(int port, String path, String type, byte[] body) throws Exception {
        HttpServer server = HttpServer.create();
        bind(port, address -> server.bind(address, 0));
        server.createContext(path, exchange -> {
            hits.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ports.add(() -> server.stop(0));
    }

    /**
     * Takes the port; while another test run on this machine holds it, waits up to 60 s, then
     * fails with the BindException.
     */
    private static void bind(int port, Binder binder) throws Exception {
        for (int wait = 0; ; wait += 100) {
            try {
                binder.bind(new InetSocketAddress("127.0.0.1", port));
                return;
            } catch (BindException busy) {
                if (wait >= 60000) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    private interface Binder {
        void bind(InetSocketAddress address) throws IOException;
    }

    private void serve(int port, String path, String type, String page) throws Exception {
        serve(port, path, type, page.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] serveTrack() throws Exception {
        try (InputStream in = app.getAssets().open("tone_b.wav")) {
            byte[] track = in.readAllBytes();
            serve(8089, "/tone_b.wav", "audio/wav", track);
            return track;
        }
    }

    /** The user's switch for this app in the system's "modify system settings" screen. */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void bindable(ServiceController<?> service, String action) {
        Intent intent = new Intent(action, null, app, service.get().getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.get().getClass()), service.get().onBind(intent));
    }

    private void newAudioService() {
        audio = Robolectric.buildService(AudioService.class).create();
        bindable(audio, "com.norteto.ceramah.ustad.audio.action.START");
    }

    /** Launches the screen through its launcher entry and lets it settle. */
    private Audio622646 open(Intent extras) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = null;
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            name = info.activityInfo.name.endsWith("Audio622646") ? info.activityInfo.name : name;
        }
        assertEquals(Audio622646.class.getName(), name);
        launch.setClassName(app, name);
        if (extras != null) {
            launch.putExtras(extras);
        }
        screen = Robolectric.buildActivity(Audio622646.class, launch).setup();
        run();
        return screen.get();
    }

    /** Leaves the screen and comes back to it. */
    private void reopen() throws Exception {
        screen.pause().stop();
        run();
        screen.restart().resume();
        run();
    }

    /**
     * Idles the main looper and runs each service started meanwhile as Android would: the bound
     * services take their intents, the intent services handle theirs. A downloader takes a
     * cancel when it arrives, ahead of the requests it waits with.
     */
    private void run() throws Exception {
        shadowOf(getMainLooper()).idle();
        for (List<Intent> batch = started(); !batch.isEmpty(); batch = started()) {
            batch.sort(Comparator.comparing(intent -> !CANCEL.equals(intent.getAction())));
            for (Intent next : batch) {
                String type = next.getComponent().getClassName();
                String action = next.getAction();
                handled.add(type.substring(type.lastIndexOf('.') + 1) + " " + (action != null ? action.substring(action.lastIndexOf('.') + 1) : ""));
                if (type.equals(AudioService.class.getName())) {
                    audio.withIntent(next).startCommand(0, ++startId);
                } else if (type.equals(AudioCacheService.class.getName())) {
                    cache.withIntent(next).startCommand(0, ++startId);
                } else if (type.equals(FileDownloader.class.getName())) {
                    if (downloader == null) {
                        downloader = Robolectric.buildIntentService(FileDownloader.class).create();
                    }
                    if (CANCEL.equals(action)) {
                        downloader.get().onStartCommand(next, 0, ++startId);
                    } else {
                        downloader.get().onHandleIntent(next);
                    }
                } else {
                    Class<?> worker = Class.forName(type);
                    @SuppressWarnings("unchecked")
                    IntentService service = Robolectric.buildIntentService((Class<IntentService>) worker, next).create().get();
                    worker.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, next);
                }
                shadowOf(getMainLooper()).idle();
            }
        }
    }

    private List<Intent> started() {
        List<Intent> batch = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            batch.add(next);
        }
        return batch;
    }

    private void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(int index) {
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> rows() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(int id) throws Exception {
        screen.get().findViewById(id).performClick();
        run();
    }

    private ImageView icon(int id) {
        return screen.get().findViewById(id);
    }

    private Menu menu() {
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) throws Exception {
        screen.get().onOptionsItemSelected(menu().findItem(id));
        run();
    }

    /** Long-presses a row and reads the context menu it opens, entries by title. */
    private Map<String, MenuItem> contextMenu(int index) {
        row(index).performLongClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = dialog.getListView().getAdapter();
        Map<String, MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItem(i);
            items.put(item.getTitle().toString(), item);
        }
        dialog.dismiss();
        return items;
    }

    private void choose(int index, String entry) throws Exception {
        MenuItem item = contextMenu(index).get(entry);
        assertNotNull(entry, item);
        screen.get().onContextItemSelected(item);
        run();
    }

    private void clickDialogButton(int which) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String sharedText() {
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertPlaying(String title) {
        assertTrue(audio.get().isPlaying());
        assertEquals(title, audio.get().getTrackTitle());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.play).getVisibility());
    }

    private void assertInfo(String title, String artist, String album, String year) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
        info.dismiss();
    }

    private void assertTitleAlone() throws Exception {
        choose(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        info.dismiss();
    }
}
