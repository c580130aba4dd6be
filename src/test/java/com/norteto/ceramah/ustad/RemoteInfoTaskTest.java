/*
 * Checks how RemoteInfoTask turns a stream URL into a status reading. Each test starts a loopback
 * HTTP server that serves a page at /7.html and hands the task the server's /stream URL. For the
 * tests to pass, the task has to fetch the status page on the stream's host and port. Each load
 * runs the task to completion, then drains the main looper so the listener's callbacks arrive. The
 * test then compares the order of those callbacks, recorded in calls, and the status last loaded.
 */
package com.norteto.ceramah.ustad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status-page rules a live item's info dialog rests on, through the real task. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    /**
     * Every server started by server(), stopped in stopServers so no port stays bound after a
     * test.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * The callbacks of the latest load in arrival order, for example "error <url> -1" followed by
     * "loaded".
     */
    private final List<String> calls = new ArrayList<>();
    private ShoutcastStatus loaded;

    /** A server on loopback whose /7.html answers the page; returns its stream URL. */
    private String server(String page) throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs don't clash; the backlog 0
        // leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A fixed length is sent, so the client reads exactly the page's UTF-8 bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // The stream path itself is never served: only /7.html answers, so a passing test shows
        // the task asked for the status page.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void load(String url) throws Exception {
        // Cleared so each load is judged on its own callbacks; loaded is only overwritten, not
        // reset.
        calls.clear();
        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.LoadListener() {
            @Override
            public void onLoaded(ShoutcastStatus status) {
                loaded = status;
                calls.add("loaded");
            }

            @Override
            public void onError(String uri, int code) {
                calls.add("error " + uri + " " + code);
            }
        });
        task.execute(url);
        // get() blocks until the background work is done.
        task.get();
        // The callbacks come on the main thread, so they only run once the paused main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        // The comma inside the title shows that everything after the sixth number is kept as one
        // title.
        load(server("<html><head></head><body>3,1,7,50,5,128,Kuliah Subuh, Bagian 2</body></html>"));
        assertEquals(List.of("loaded"), calls);
        assertEquals(3, loaded.currentListeners);
        assertEquals(1, loaded.online);
        assertEquals(7, loaded.peakListeners);
        assertEquals(50, loaded.maxListeners);
        assertEquals(5, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Kuliah Subuh, Bagian 2", loaded.getSongTitle());
    }

    @Test
    public void reportsABadPageOrAnUnreachableServerThenLoadsEmpty() throws Exception {
        String other = server("<html><body>It works!</body></html>");
        load(other);
        // -1: answered, but not a status page (the screens remember this URL).
        assertEquals(List.of("error " + other + " -1", "loaded"), calls);
        // On either error the listener still gets onLoaded, with the shared empty status, so the
        // dialog always has something to show.
        assertSame(ShoutcastStatus.empty(), loaded);

        int port;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + port + "/";
        load(closed);
        // -2: could not be reached (not remembered).
        assertEquals(List.of("error " + closed + " -2", "loaded"), calls);
        assertSame(ShoutcastStatus.empty(), loaded);
    }
}
