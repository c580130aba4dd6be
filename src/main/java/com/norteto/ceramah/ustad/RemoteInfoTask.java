/*
 * Fetches a stream server's status page and reports it through a LoadListener. doInBackground
 * keeps the stream URL and an error code in fields, and onPostExecute reads them afterward to
 * choose the listener calls, so one task serves one URL. The page is read up to a size cap, and
 * then parse cuts out the body and splits it into six numbers and a title.
 */
package com.norteto.ceramah.ustad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's SHOUTcast-style status page: /7.html on the
 * stream's host and port, whose body is "current,status,peak,max,unique,bitrate,title".
 * On success the listener gets onLoaded(status). On failure it gets onError(streamUrl, code) and
 * then onLoaded(ShoutcastStatus.empty()), so the screen still shows the title alone. Codes:
 * -1 the server answered but not with a status page (wrong type, HTTP error, other body);
 * -2 it could not be reached (refused, unknown host, broken connection, bad address);
 * -3 it did not answer in time. The screens remember the URL for -1 and -3 and ask no more.
 */
class RemoteInfoTask extends TrackInfoTask<String, ShoutcastStatus> {

    /** Called on the main thread. */
    interface LoadListener {
        void onLoaded(ShoutcastStatus status);

        void onError(String uri, int code);
    }

    static final int BAD_PAGE = -1;
    private static final int UNREACHABLE = -2;
    static final int TIMED_OUT = -3;
    private static final int TIMEOUT_MS = 10000;
    /** A status page is a few hundred bytes; reading stops here whatever the server sends. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final LoadListener listener;
    private String url;
    private int errorCode;

    RemoteInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast server sends its audio instead of the page unless a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            int response = connection.getResponseCode();
            String type = connection.getContentType();
            // A missing content type is let through and judged by parse alone; audio/mpeg or any
            // non-200 code fails at once.
            if (response != HttpURLConnection.HTTP_OK
                    || (type != null && !type.toLowerCase(Locale.US).startsWith("text/"))) {
                errorCode = BAD_PAGE;
                return null;
            }
            ShoutcastStatus status = parse(read(connection.getInputStream()));
            if (status == null) {
                errorCode = BAD_PAGE;
            }
            return status;
        } catch (SocketTimeoutException e) {
            errorCode = TIMED_OUT;
        } catch (IOException | RuntimeException e) {
            errorCode = UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        // A null result always has errorCode set, because every path that returns null assigns it
        // first.
        if (status == null) {
            listener.onError(url, errorCode);
            status = ShoutcastStatus.empty();
        }
        listener.onLoaded(status);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so the page can pass it by up to one buffer: at
            // 16383 bytes, one more read may bring it to 20479.
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status in the page's body, or null when the page is not a status page: no body, fewer
     * than seven fields, or a number that does not parse. The title keeps its own commas.
     */
    private static ShoutcastStatus parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        if (start < 0) {
            return null;
        }
        int end = lower.indexOf("</body>", start);
        // Without a closing tag, the body runs to the end of the page.
        String body = page.substring(start + "<body>".length(), end < 0 ? page.length() : end);
        // The limit of seven leaves any later commas inside the last field: "5,1,9,100,4,128,A, B"
        // yields the title "A, B".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
