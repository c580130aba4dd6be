/*
 * Fetches one URL into one file per queued request on the service's single worker thread.
 * onHandleIntent checks for a cancel, opens the connection, checks status and content type, then
 * lets copy stream the body into a side file that is renamed only after a complete, uncancelled
 * copy. Cancels land in cancelTimes from the main thread, and the worker polls that map before
 * starting, before each write and after copying.
 */
package com.norteto.ceramah.ustad;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH for AudioCacheService, one request at a time. It sends
 * ACCEPT_HEADER as the Accept header, refuses a Content-Type in UNACCEPTABLE_MIME_TYPES, writes
 * to TO_PATH + ".part" and renames that on success. Broadcasts DOWNLOADING, PROGRESS (at most
 * twice a second) and exactly one of DOWNLOADED, CANCELLED or ERROR per request, each carrying
 * the request's extras. OVERWRITE is not read: the service already decided that the file is to
 * be fetched. The CANCEL action is taken in onStartCommand, so it need not wait for the download
 * it stops: every request for FROM_URI made at or before its TIMESTAMP ends as CANCELLED.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key; replies carry the same keys because reply copies all request
     * extras.
     */
    private static final String EXTRA = "com.norteto.ceramah.ustad.extra.";
    private static final String ACTION_CANCEL = "com.norteto.ceramah.ustad.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Latest cancel time per URI, written on the main thread and read on the worker. Entries are
     * never removed, so a cancel holds for every later check.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without TIMESTAMP the cancel time is Long.MAX_VALUE, which no timestamp exceeds,
                // so every request for that URI ends cancelled.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // A cancel is queued as well, where it does nothing, so the service still stops once
        // its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel stamped 2000 stops requests stamped 1500 or 2000, but a request
        // stamped 2500 runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Download requests carry no action; a queued CANCEL intent, already recorded in
        // onStartCommand, ends here.
        if (request == null || request.getAction() != null) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));
        // Makes the system create the app's external folder, in which the cache folder lies.
        getExternalFilesDir(null);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes to a side file so an interrupted download never leaves a partial file under
        // TO_PATH.
        File temp = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        // Stays ERROR unless a branch below sets it, so a non-2xx status, a refused content type
        // or a failed rename all report ERROR.
        String result = "ERROR";
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() / 100 == 2
                    && isAcceptable(connection.getContentType(), request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                if (!copy(request, connection, temp)) {
                    result = "CANCELLED";
                }
                else if (temp.renameTo(file)) {
                    result = "DOWNLOADED";
                }
            }
        }
        catch (IOException | RuntimeException e) {
            // A cancel recorded by the time the exception arrives turns the failure into
            // CANCELLED.
            if (isCancelled(uri, timestamp)) {
                result = "CANCELLED";
            }
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Every outcome but success removes the side file, cancels and exceptions included.
            if (!"DOWNLOADED".equals(result)) {
                temp.delete();
            }
        }
        send(reply(request, result));
    }

    /** Copies the body to temp with PROGRESS broadcasts; false when cancelled meanwhile. */
    private boolean copy(Intent request, HttpURLConnection connection, File temp) throws IOException {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // getContentLength gives -1 for an unknown length; clamped to 0, that means no known total
        // and skips the length check after the loop.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        // Starting at 0 makes the first chunk always report; after that there is at most one
        // report per interval.
        long nextProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                // Checked before each write, so a cancel stops the copy within one buffer read.
                if (isCancelled(uri, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                if (SystemClock.uptimeMillis() >= nextProgress) {
                    nextProgress = SystemClock.uptimeMillis() + PROGRESS_INTERVAL_MS;
                    send(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        finally {
            out.close();
            in.close();
        }
        // A body shorter or longer than announced, say 800 of 1000 bytes, throws; onHandleIntent
        // then reports ERROR or CANCELLED.
        if (total > 0 && done != total) {
            throw new IOException("incomplete download of " + uri);
        }
        // A cancel recorded after the last read still counts, so the file is not renamed into
        // place.
        return !isCancelled(uri, timestamp);
    }

    private static boolean isAcceptable(String contentType, List<String> unacceptableTypes) {
        if (contentType != null && unacceptableTypes != null) {
            // Keeps only the media type, so "text/html; charset=utf-8" is checked as "text/html",
            // ignoring case; a missing header or list accepts.
            String type = contentType.split(";")[0].trim();
            for (String unacceptable : unacceptableTypes) {
                if (unacceptable.equalsIgnoreCase(type)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A broadcast echoing the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, ...). */
    private static Intent reply(Intent request, String name) {
        Intent broadcast = new Intent("com.norteto.ceramah.ustad.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so listeners can match each reply to its request.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
