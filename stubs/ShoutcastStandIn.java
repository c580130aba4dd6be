/*
 * Three HttpServer contexts share one object whose listener list, peak count and set title are
 * guarded by its monitor.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small stand-in for the live stream (SHOUTcast v1 style) server
 * the app's live items play, since no such server is served here. JDK only, on 127.0.0.1.
 *
 *   java stubs/ShoutcastStandIn.java [port [maxListeners [titleSeconds]]]   (8000, 32, 30)
 *
 * Any path but the ones below is the stream: an endless 8 kHz 16-bit mono WAV of a sine tone
 * (128 kbit/s), sent in real time. /7.html is the status page, computed from this server's state:
 * "current,status,peak,max,unique,bitrate,title" in its body (unique = distinct addresses among
 * the listeners now). The title moves to the next tone every titleSeconds;
 * /admin.cgi?mode=updinfo&song=TEXT sets it instead. Past maxListeners a stream request gets 503.
 * Port 0 picks a free port; the first line printed names the address.
 */
public class ShoutcastStandIn {
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE = SAMPLE_RATE * 16 / 1000;
    static final String[] TITLES = {"Tone A4 (440 Hz)", "Tone C5 (523 Hz)", "Tone E5 (659 Hz)"};
    static final int[] FREQUENCIES = {440, 523, 659};

    final int maxListeners;
    final long titleMillis;
    final long started = System.currentTimeMillis();
    final List<String> listeners = new ArrayList<>();
    int peakListeners;
    String setTitle;

    ShoutcastStandIn(int maxListeners, int titleSeconds) {
        this.maxListeners = maxListeners;
        this.titleMillis = titleSeconds * 1000L;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        ShoutcastStandIn standIn = new ShoutcastStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 32,
                args.length > 2 ? Integer.parseInt(args[2]) : 30);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", standIn::stream);
        server.createContext("/7.html", standIn::status);
        server.createContext("/admin.cgi", standIn::admin);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("ShoutcastStandIn: stream " + base + "/ status " + base + "/7.html");
    }

    int tone() {
        return (int) ((System.currentTimeMillis() - started) / titleMillis % TITLES.length);
    }

    synchronized String statusLine() {
        // The stream status field is always 1 here, because a tone is always on air. SHOUTcast
        // gives 0 there when no source is connected.
        String title = setTitle != null ? setTitle : TITLES[tone()];
        return listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                + new HashSet<>(listeners).size() + "," + BITRATE + "," + title;
    }

    void status(HttpExchange exchange) throws IOException {
        String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + statusLine() + "</body></html>";
        send(exchange, 200, "text/html; charset=utf-8", page);
    }

    void admin(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String song = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("song=")) {
                song = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        // Only mode and song are read, and no pass parameter is checked. SHOUTcast's admin.cgi
        // updinfo asks for the admin password.
        if (song == null || query == null || !query.contains("mode=updinfo")) {
            send(exchange, 400, "text/plain", "use /admin.cgi?mode=updinfo&song=TEXT\n");
            return;
        }
        synchronized (this) {
            setTitle = song;
        }
        send(exchange, 200, "text/plain", "OK\n");
    }

    void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                send(exchange, 503, "text/plain", "Server Full\n");
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // This answers with an ordinary HTTP 200 status and never interleaves icy-metaint
            // title metadata, even when a client asks for it. SHOUTcast answers ICY 200 OK and can
            // carry titles inside the stream.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
            double phase = 0;
            long due = System.currentTimeMillis();
            while (true) {
                double step = 2 * Math.PI * FREQUENCIES[tone()] / SAMPLE_RATE;
                for (int i = 0; i < chunk.length; i += 2) {
                    short sample = (short) (Math.sin(phase) * 8000);
                    chunk[i] = (byte) sample;
                    chunk[i + 1] = (byte) (sample >> 8);
                    phase = (phase + step) % (2 * Math.PI);
                }
                out.write(chunk);
                out.flush();
                due += 100;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    /** A WAV header whose sizes say "as long as it goes". */
    static byte[] wavHeader() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
