/*
 * Runs Android components synchronously on the test thread, so a screen test can act and then
 * check a settled state. startHost creates the two audio services and registers their binders, and
 * it queues every AsyncTask in tasks. After each user action, a test calls run(), which repeats
 * pump() until no service start, main-looper message or queued task is left and every
 * IntentService has stopped itself. Services live in the services map and are shared by
 * everything; service() recreates one on demand and destroy() drops it. stopHost first releases
 * gated servers and ports, then closes the screen, then destroys the services, and finally resets
 * the static hooks.
 */
package com.norteto.ceramah.ustad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host a screen (type A) runs in under the screen tests and StartApp, doing what
 * Android would: the screen starts from its launcher entry; AudioService and AudioCacheService are
 * handed over when it binds; each service it starts gets onStartCommand (an IntentService then
 * works on its own thread, as on a device, and ends once it has done all it was given); AsyncTasks
 * wait until the host runs them; servers on loopback stand in at the addresses the track arrays
 * name. The helpers use the screen as a person would: taps, menu items, row context menus and
 * dialogs, each followed by run().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public abstract class ScreenHost<A extends Activity> {
    /**
     * Ends in a dot so that an action suffix such as "audio.action.START" can be appended straight
     * to it.
     */
    private static final String PACKAGE = "com.norteto.ceramah.ustad.";
    /**
     * The full action string pump compares against, so that cancels are moved ahead.
     */
    private static final String CANCEL_DOWNLOAD = PACKAGE + "FileDownloader.action.CANCEL";

    protected final Application app = RuntimeEnvironment.getApplication();
    /** AsyncTasks started and not run yet. */
    protected final List<Runnable> tasks = Collections.synchronizedList(new ArrayList<Runnable>());
    /** The services running now, by class. */
    protected final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Each intent a service was started with, as "Class ACTION" (the action's last part). */
    protected final List<String> started = new ArrayList<>();
    /** Requests the servers answered, by path. */
    protected final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** While set, the servers send half of each body and the rest once it opens. */
    protected volatile CountDownLatch gate;
    /**
     * The controller of the screen now open; null once close() has ended it.
     */
    protected ActivityController<A> screen;
    /**
     * The startId last given to each service instance; run() compares it with the id the service
     * last stopped itself with.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Closers run in stopHost: every server started through server() and whatever closeAtEnd adds.
     */
    private final List<AutoCloseable> ports = new ArrayList<>();
    /**
     * One counter for all services, raised before each onStartCommand; run() reads it before and
     * after a pump to see whether anything was started.
     */
    private int startId;

    @Before
    public void startHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks only land in tasks, so none runs until pump takes one, one per quiet round.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // An asset reaches a player as a descriptor; its offset in the package tells it apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Created before any screen opens, so their bind intents are registered when the screen
        // binds.
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    @After
    public void stopHost() throws Exception {
        // Opening the gate frees any server thread still waiting in serve, so the servers can
        // stop.
        if (gate != null) {
            gate.countDown();
        }
        for (AutoCloseable port : ports) {
            port.close();
        }
        // The screen is closed after the ports, so the run() inside close() finds no server to
        // talk to.
        close();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // The registration is held in a static, so it is undone here to keep it from carrying over
        // into the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Drops the descriptor transform set in startHost.
        DataSource.reset();
    }

    // ---- services, background work and the main looper ----

    /** The running service of this class; a new one (bound as Android would bind it) if none runs. */
    protected <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate, as Android does before the first bind or start.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            // The intents each service is bound with; only these get the service's binder, and
            // other service types get none and can only be started.
            String[] binds = type == AudioService.class ? new String[] {"audio.action.START", "audio.action.PLAY"}
                    : type == AudioCacheService.class ? new String[] {"AudioCache.action.START"} : new String[0];
            for (String action : binds) {
                Intent intent = new Intent(PACKAGE + action, null, app, type);
                // Whenever the screen binds with an equal intent, it receives this component and
                // the binder from onBind.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), controller.get().onBind(intent));
            }
        }
        return type.cast(controller.get());
    }

    protected AudioService audio() {
        return service(AudioService.class);
    }

    protected AudioCacheService cache() {
        return service(AudioCacheService.class);
    }

    /** Android ends the service: the next start or bind gets a new one. */
    protected void destroy(Class<? extends Service> type) {
        // The service must be running, since its controller is taken from the map; the next
        // service() call builds a fresh one.
        services.remove(type).destroy();
    }

    /**
     * Runs the main looper, then each service started meanwhile, then one AsyncTask, until none is
     * left; it does not wait for the IntentServices' threads. A FileDownloader CANCEL is taken
     * ahead of the requests started with it, as it is when those still wait in the queue.
     */
    protected void pump() {
        // The bound of 1000 rounds turns an endless chain of starts or tasks into the failure
        // below.
        for (int round = 0; round < 1000; round++) {
            // Idling first runs what earlier steps posted, which may start services.
            shadowOf(getMainLooper()).idle();
            List<Intent> batch = new ArrayList<>();
            // Takes every start queued so far, so the cancel can be moved ahead of the requests
            // queued with it.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                batch.add(next);
            }
            // The key is false for a cancel and true otherwise, and false sorts first; the sort is
            // stable, so [download A, CANCEL, download B] becomes [CANCEL, download A, download
            // B].
            batch.sort(Comparator.comparing(intent -> !CANCEL_DOWNLOAD.equals(intent.getAction())));
            for (Intent intent : batch) {
                String action = String.valueOf(intent.getAction());
                Service service = service(classOf(intent));
                // The action's last dot-separated part, for example "FileDownloader CANCEL"; an
                // intent without an action is noted as "null".
                started.add(service.getClass().getSimpleName() + " " + action.substring(action.lastIndexOf('.') + 1));
                service.onStartCommand(intent, 0, ++startId);
                lastStartIds.put(service, startId);
                // Each start's posts are handled before the next start, as the main thread would
                // handle them on a device.
                shadowOf(getMainLooper()).idle();
            }
            // A task runs only in a round where no service was started, and only one at a time, so
            // the starts it causes are handled before the next task.
            if (batch.isEmpty()) {
                if (tasks.isEmpty()) {
                    return;
                }
                // Tasks run in the order they were started; the list is synchronized because other
                // threads can add to it.
                tasks.remove(0).run();
            }
        }
        throw new AssertionError("still busy");
    }

    /** Pumps until all is quiet, the IntentServices having done all they were given. */
    protected void run() {
        // 2000 tries with 5 ms sleeps bounds the wait on slow IntentService threads to about ten
        // seconds of sleeping.
        for (int i = 0; i < 2000; i++) {
            // What an IntentService sent before it stopped is in the main looper for this pump.
            boolean busy = false;
            for (Map.Entry<Service, Integer> last : lastStartIds.entrySet()) {
                // An IntentService stops itself with the id of each intent it has handled.
                busy |= last.getKey() instanceof IntentService && shadowOf(last.getKey()).getStopSelfId() != last.getValue();
            }
            // A stop id that changes during the pump is caught on the next try, because busy is
            // read before pump().
            int before = startId;
            pump();
            // Quiet only when no IntentService is still working and the pump started nothing new.
            if (!busy && startId == before) {
                // Each IntentService stops itself once it has handled all it was given: it ends.
                for (Service service : lastStartIds.keySet()) {
                    if (service instanceof IntentService) {
                        // Removed from services, so the next start of that class creates a new
                        // instance, as on a device.
                        destroy(service.getClass());
                    }
                }
                // Drops the ended instances, so later tries don't check stop ids on services that
                // are already gone.
                lastStartIds.keySet().removeIf(service -> service instanceof IntentService);
                return;
            }
            // Sleeps only while a worker thread is still busy; otherwise it loops again at once.
            sleep(busy ? 5 : 0);
        }
        throw new AssertionError("an IntentService is still busy");
    }

    /** Pumps until the condition holds, without waiting on the IntentServices' threads. */
    protected void waitFor(BooleanSupplier condition) {
        // Up to 1000 tries, about ten seconds of sleep; the condition is checked before each pump.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            pump();
            sleep(10);
        }
        // One last pump, so work posted right as the condition turned true has settled before the
        // assertion.
        pump();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets this much time pass on the main looper, with all that is due run before and after. */
    protected void idle(int ms) {
        run();
        // Advances the paused looper's clock and runs each delayed message as it comes due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected static Class<? extends Service> classOf(Intent intent) {
        try {
            // The intent must name its component, as every start counted here does; the class is
            // loaded by that name.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // ---- servers on loopback and the tracks' data ----

    /** Serves body at path on 127.0.0.1:port, counting the requests in hits, until the test ends. */
    protected HttpServer serve(int port, String path, String type, byte[] body) {
        HttpServer server = server(port);
        server.createContext(path, exchange -> {
            // Counted on the server's thread, before the reply is sent, so a request is counted
            // even if the client goes away.
            hits.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // Read once per request: a request already past this line when the gate is set still
            // gets its whole body.
            CountDownLatch wait = gate;
            // For example, a 1001-byte body sends 500 bytes, waits on the gate, then sends the
            // other 501.
            int first = wait != null ? body.length / 2 : body.length;
            try {
                out.write(body, 0, first);
                if (wait != null) {
                    // Flushed so the client already holds the first half while the reply is
                    // stalled.
                    out.flush();
                    wait.await();
                    out.write(body, first, body.length - first);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            // Ends the exchange whether or not the body went out in full.
            exchange.close();
        });
        return server;
    }

    protected HttpServer serve(int port, String path, String type, String page) {
        // The page is sent as UTF-8 bytes, and its length is counted in bytes, not characters.
        return serve(port, path, type, page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Serves the asset as the remote file of that name on 127.0.0.1:8089; returns its bytes. */
    protected byte[] serveAsset(String name) {
        byte[] body = asset(name);
        // Every asset is served as audio/wav.
        serve(8089, "/" + name, "audio/wav", body);
        return body;
    }

    protected HttpServer server(int port) {
        try {
            // Created unbound so that bind() can retry the port without making a new server each
            // time.
            HttpServer server = HttpServer.create();
            bind(port, address -> server.bind(address, 0));
            server.start();
            // Stopped in stopHost, with a delay of 0 so the port is freed at once.
            ports.add(() -> server.stop(0));
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Closes the port when the test ends. */
    protected void closeAtEnd(AutoCloseable port) {
        ports.add(port);
    }

    /**
     * Takes the port the tracks name; while another test run on this machine holds it, waits up to
     * a minute, then fails with the BindException.
     */
    protected static void bind(int port, Binder binder) throws IOException {
        // Retries every 100 ms, until about 600 tries have failed; exceptions other than
        // BindException pass through at once.
        for (int wait = 0; ; wait += 100) {
            try {
                binder.bind(new InetSocketAddress("127.0.0.1", port));
                return;
            } catch (BindException busy) {
                if (wait >= 60000) {
                    throw busy;
                }
                sleep(100);
            }
        }
    }

    /**
     * Lets bind() retry any kind of binding, whether a server or a socket.
     */
    protected interface Binder {
        void bind(InetSocketAddress address) throws IOException;
    }

    protected byte[] asset(String name) {
        try (InputStream in = app.getAssets().open(name)) {
            // Reads the whole asset into memory.
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data source a player or tag reader gets for the asset. */
    protected DataSource assetSource(String name) {
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            // The asset's offset and length within the package make this equal to the source a
            // player or tag reader opens for it.
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static void tag(DataSource source, String artist, String album, String year) {
        // Registered by source, so only a retriever given an equal source sees these tags.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    // ---- the screen's life ----

    @SuppressWarnings("unchecked")
    private Class<A> screenType() {
        // Reads the type argument of the direct superclass, so a test class must extend
        // ScreenHost<X> itself for open() to work.
        return (Class<A>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** Starts the screen from its launcher entry, with these extras, and lets it settle. */
    protected A open(Intent extras) {
        screen = launch(screenType(), extras);
        return screen.get();
    }

    protected A open() {
        return open(new Intent());
    }

    /** Starts the screen of this type through the launcher entry the manifest gives it. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent extras) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = null;
        // Keeps the launcher entry that names this class; the assertion below fails if the
        // manifest gives none.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
            name = entry.activityInfo.name.equals(type.getName()) ? entry.activityInfo.name : name;
        }
        assertEquals(type.getName(), name);
        // An explicit class name makes the intent look as if the launcher sent it; setup() carries
        // the screen through create, start and resume until it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, launch.setClassName(app, name).putExtras(extras)).setup();
        run();
        return controller;
    }

    /** The screen is closed and ended. */
    protected void close() {
        // Skipped if the screen has already ended itself, so close() can be called more than once.
        if (screen != null && !screen.get().isDestroyed()) {
            // Leaves in Android's order, and run() then handles what the screen's unbinding and
            // stopping caused.
            screen.pause().stop().destroy();
            run();
        }
        screen = null;
    }

    /** Closed and opened again, with the services started since noted afresh. */
    protected A restart() {
        close();
        // Cleared after close(), so started holds only what the new screen caused.
        started.clear();
        return open();
    }

    /** The user leaves the screen and comes back to it. */
    protected void reopen() {
        // run() between the two halves handles what stopping caused, before the screen comes back.
        screen.pause().stop();
        run();
        screen.restart().resume();
        run();
    }

    /** Turns the device. */
    protected void rotate() {
        boolean landscape = activity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Flips the orientation the screen has now; the "+" adds it to the current qualifiers.
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        // recreate() builds a new instance from the saved state; activity() then returns that new
        // one.
        screen.recreate();
        run();
    }

    // ---- the screen as a person sees and uses it ----

    protected A activity() {
        return screen.get();
    }

    protected View view(int id) {
        return screen.get().findViewById(id);
    }

    protected String text(int id) {
        return text(view(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected void click(int id) {
        assertTrue(view(id).performClick());
        run();
    }

    protected ColorFilter filter(int id) {
        return ((ImageView) view(id)).getColorFilter();
    }

    /** The drawable resource the image shows. */
    protected static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Drags the bar's thumb to this fraction of its length. */
    protected void drag(SeekBar bar, float fraction) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Presses, moves and lifts at the same point, at fraction times the width, halfway
            // down the bar; with a fraction of 0.5 on a 200-pixel bar that point is x = 100.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * fraction, bar.getHeight() / 2f, 0));
        }
        run();
    }

    protected RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // Without a measure and layout pass the list has no child rows; the exact 480 by 800
        // pixels means only the rows that fit there exist.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    protected View row(int position) {
        // The position must be among the rows laid out within the 800 pixels; for any other
        // position the holder is null.
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the rows shown. */
    protected List<String> rows() {
        RecyclerView recycler = recycler();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Only the rows laid out are included, not every item in the adapter.
            titles.add(text(recycler.getChildAt(i).findViewById(R.id.row_title)));
        }
        return titles;
    }

    /** The options menu as the toolbar holds it, prepared as when the user opens it. */
    protected Menu menu() {
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        // Prepared as the toolbar would, so items are shown or hidden by the screen's current
        // state.
        screen.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks the options menu item; whether the screen took it all. */
    protected boolean option(int id) {
        boolean handled = screen.get().onOptionsItemSelected(menu().findItem(id));
        run();
        return handled;
    }

    /**
     * Long-presses a row: the context menu the screen fills for it, entries by title. The row must
     * take a long press; the press itself is left out, as its ripple would move the clock on.
     */
    protected Map<String, MenuItem> contextMenu(int position) {
        View row = row(position);
        assertTrue(row.isLongClickable());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // Asks the row's listener to fill the menu, as a long press would.
        row.createContextMenu(menu);
        Map<String, MenuItem> items = new LinkedHashMap<>();
        for (MenuItem item : menu.getVisibleItems()) {
            // Titles keep the menu's order; if two entries share a title, the later one replaces
            // the earlier.
            items.put(item.getTitle().toString(), item);
        }
        return items;
    }

    /** Picks the entry from the row's context menu; only the main looper runs after it. */
    protected void select(int position, String entry) {
        MenuItem item = contextMenu(position).get(entry);
        assertNotNull("no entry " + entry, item);
        // The screen must report that it handled the entry.
        assertTrue(screen.get().onContextItemSelected(item));
        // Only the main looper runs, so service starts and tasks stay queued for the test to check
        // before calling run().
        shadowOf(getMainLooper()).idle();
    }

    protected void choose(int position, String entry) {
        select(position, entry);
        run();
    }

    protected void clickDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        run();
    }

    /** A view of the dialog shown last, which must be showing. */
    private View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    /** The text of a view in the dialog shown last, or null when the view is not shown. */
    protected String dialogText(int id) {
        View view = dialogView(id);
        // Null both for GONE and for INVISIBLE.
        return view.getVisibility() == View.VISIBLE ? text(view) : null;
    }

    /** The track info dialog shows these, and no server status. */
    protected void assertInfo(String title, String artist, String album, String year) {
        assertEquals(Arrays.asList(title, artist, album, year), Arrays.asList(dialogText(R.id.title_text),
                dialogText(R.id.artist_text), dialogText(R.id.album_text), dialogText(R.id.year_text)));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
    }

    /** The track info dialog shows the title alone: no tags, no server status. */
    protected void assertTitleAlone(String title) {
        assertEquals(title, dialogText(R.id.title_text));
        // The artist view hidden is taken as the sign that no tags are shown.
        assertNull(dialogText(R.id.artist_text));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
    }

    /** The user's switch for this app on the system's "modify system settings" screen. */
    private void allowWriteSettings(int mode) {
        // Written through AppOps for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Sets the row as ringtone while writing settings is not allowed yet, through both steps: the
     * screen asks, the user taps OK, allows it on the settings screen and comes back (which gives
     * no result); then the screen asks for storage, which the user grants.
     */
    protected void setRingtoneThroughThePermissionSteps(int position, String title) {
        // With MODE_ERRORED the screen sees that writing settings is not allowed, so it asks
        // first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(position, "Set as ringtone");
        assertEquals(app.getString(R.string.write_settings_permission_request), text(dialogView(android.R.id.message)));
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        // The settings screen must have been started for a result.
        Intent settings = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, just as the user turned it on while the settings
        // screen was open.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result the settings screen gives: canceled, with no data.
        shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        // Nothing has started before storage is granted.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        // The result is delivered by hand, since the permission request itself shows nothing here.
        screen.get().onRequestPermissionsResult(1, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals(title + " is now the ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** The track info of an asset row and of a remote file's row show the tags read from each. */
    protected void assertFileInfo(int assetRow, String assetTitle, String asset, int remoteRow, String remoteTitle, String remote) {
        tag(assetSource(asset), "Ustad A", "Kajian", "2019");
        // A remote file's source is its URL string, so the tags match when the app reads that URL.
        tag(DataSource.toDataSource(remote), "Ustad B", "Ceramah", "2021");
        // The tags are set before the screen opens, so every reader already finds them.
        open();
        choose(assetRow, "Track info");
        assertInfo(assetTitle, "Ustad A", "Kajian", "2019");
        // The first dialog is closed, so that the next dialog is the latest one.
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        choose(remoteRow, "Track info");
        assertInfo(remoteTitle, "Ustad B", "Ceramah", "2021");
    }

    /** The text the screen last handed to a share. */
    protected String sharedText() {
        // Consumes the next started activity, so each call reads the next share.
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
