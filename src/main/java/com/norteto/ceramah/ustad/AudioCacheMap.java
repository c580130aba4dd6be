/*
 * Backs every lookup and update with an access-ordered LinkedHashMap guarded by the object's
 * monitor. Readers get copies of entries, so callers cannot change them outside the lock. All
 * setters funnel into set(), which creates a missing entry, applies only the values given and
 * notifies the listener after leaving the lock. Serialisation goes through snapshot(), so a file
 * is written from a consistent copy while other threads keep updating.
 */
package com.norteto.ceramah.ustad;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache: a CacheItem per track URI, kept in order of use. Setters create a missing
 * entry and tell statusListener of every change, so the change gets saved. Past its capacity the
 * least recently used entry is dropped and its downloaded file deleted; deleteCallback hears of
 * that on the main thread. Any thread may use it. writeTo/readFrom give the cache file's form.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String uri, String filePath, boolean success);
    }

    /** A placeholder AudioCacheService replaces; nothing is written to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** A partial download lies next to its file, with this suffix. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Written first in every cache file; readFrom checks it to reject other data.
     */
    private static final int FILE_MAGIC = 0x41434d31;

    /**
     * Both listeners are volatile because they are assigned and read from different threads
     * without the lock. set() and evict() each read them once into a local.
     */
    volatile CacheStatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * With access order (true), get and put move an entry to the end, so the eldest entry is
     * always the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called by put and putAll after each insertion. With capacity 2 and entries a, b,
            // adding c makes the size 3, so a is evicted.
            if (size() <= capacity) {
                return false;
            }
            // evict runs while the inserting method holds the monitor. The callback is posted to
            // the main thread, so it runs later, outside the lock.
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private void evict(final String uri, CacheItem item) {
        final File file = new File(item.filePath);
        // Read once, so the posted runnable uses the callback that was current at eviction time.
        final DeleteCallback callback = deleteCallback;
        // Only entries marked downloaded have their file removed. An entry whose file is already
        // gone is dropped with no callback.
        if (item.keepOffline && file.exists()) {
            final boolean success = file.delete();
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleteResult(uri, file.getPath(), success);
                    }
                });
            }
        }
    }

    /**
     * containsKey does not change the access order, unlike getItem.
     */
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A copy, so changes by the caller never reach the map; the setters are the way to change
        // an entry.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).keepOffline;
    }

    /**
     * The entry's file. The screens pass a stored file path instead of a URI: an absolute path
     * without an entry stands for itself. Otherwise "", never null.
     */
    public synchronized String getFilePath(String uri) {
        String path = getItem(uri).filePath;
        if (path.length() == 0 && uri != null && uri.startsWith("/")) {
            path = uri;
        }
        return path;
    }

    public String getTempPath(String uri) {
        String path = getFilePath(uri);
        // "/d/a.mp3" gives "/d/a.mp3.part". No path gives "", so callers test the length instead
        // of null.
        return (path.length() > 0) ? path + TEMP_SUFFIX : "";
    }

    /** The cache folder: the app's own folder on external storage, which needs no permission. */
    public String getDirectory() {
        // Built from the external storage root on each call, so it follows whatever storage
        // Environment reports at that moment; nothing here creates the folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.norteto.ceramah.ustad/files/audio_cache";
    }

    /** A new path in the cache folder, the same for the same URI; stored only by setFilePath. */
    public String createFilePath(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        set(uri, status, null, null, null);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        set(uri, null, downloaded, null, null);
    }

    public void setSize(String uri, int size) {
        set(uri, null, null, size, null);
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        set(uri, status, null, size, null);
    }

    public void setFilePath(String uri, String filePath) {
        set(uri, null, null, null, filePath);
    }

    /** Sets the non-null values; the listener is told outside the lock. */
    private void set(String uri, CacheItem.CacheStatus status, Boolean downloaded, Integer size, String filePath) {
        // A null uri is ignored, so it is never stored as a null key.
        if (uri == null) {
            return;
        }
        CacheItem after;
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(uri);
            // A new entry always counts as a change, even when every value given equals the
            // defaults.
            changed = (item == null);
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
            }
            // The copy taken before the update lets a call that writes the same values report
            // nothing.
            CacheItem before = new CacheItem(item);
            if (status != null) {
                item.status = status;
            }
            if (downloaded != null) {
                item.keepOffline = downloaded;
            }
            if (size != null) {
                item.size = size;
            }
            if (filePath != null) {
                item.filePath = filePath;
            }
            changed |= before.status != item.status || before.keepOffline != item.keepOffline
                    || before.size != item.size || !before.filePath.equals(item.filePath);
            after = item;
        }
        // The listener is called after the monitor is released, so its work does not hold up other
        // threads using the map.
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, after.status);
        }
    }

    /** The other map's entries are added to this one, replacing entries for the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under the other map's lock and inserted under this one's, so the
        // two monitors are never held together. putAll counts as insertion, so past capacity it
        // evicts this map's least recently used entries.
        if (other != null && other != this) {
            Map<String, CacheItem> entries = other.snapshot();
            synchronized (this) {
                items.putAll(entries);
            }
        }
    }

    /**
     * Copies each entry, so the result stays fixed while the map changes. Iteration runs from
     * least to most recently used.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /** The file: a magic number, the count, then per entry uri, status name, flag, path, size. */
    void writeTo(OutputStream stream) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(FILE_MAGIC);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF fails with UTFDataFormatException for a string longer than 65535 encoded
            // bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.keepOffline);
            out.writeUTF(item.filePath);
            out.writeInt(item.size);
        }
        // Flushes the buffer but does not close the stream; the caller owns it.
        out.flush();
    }

    /** Adds the entries of a file written by writeTo; anything else fails with IOException. */
    void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // An empty or truncated stream ends in EOFException, which is an IOException, at whatever
        // point the data runs out.
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("not an audio cache file");
        }
        Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
        // A count of zero or less reads no entries.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                // A status name this enum does not know becomes an IOException, so readers see
                // only one failure type.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.keepOffline = in.readBoolean();
            item.filePath = in.readUTF();
            item.size = in.readInt();
            entries.put(uri, item);
        }
        // Entries are collected first and added in one locked step, so a failure midway adds
        // nothing. They go in file order, oldest use first, and past capacity the eldest are
        // evicted.
        synchronized (this) {
            items.putAll(entries);
        }
    }
}
