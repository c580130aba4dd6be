/*
 * Holds one track's offline-cache state; the copy constructor lets holders hand out snapshots that
 * later changes to the original do not touch.
 */
package com.norteto.ceramah.ustad;

/**
 * One entry of the offline cache: what happens to a track now (status), where its file lies,
 * whether that file is downloaded and kept (keepOffline) and the size the screens reset to 0.
 * The map hands out copies, so reading the fields needs no lock.
 */
public class CacheItem {
    /** Names are sent as text in STATUS_CHANGE broadcasts and written to the cache file. */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public String filePath = "";
    public boolean keepOffline;
    public int size;

    CacheItem() {
    }

    /**
     * Copies every field, so a field added to the class must be copied here too or snapshots will
     * lose it.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        filePath = other.filePath;
        keepOffline = other.keepOffline;
        size = other.size;
    }

    /** What a track without an entry looks like. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
