/*
 * Answers the cache's setting questions: two fixed switches, both on, and a live check that
 * external storage is mounted.
 */
package com.norteto.ceramah.ustad;

import android.os.Environment;

/**
 * The offline cache's settings. They take no Context, so they are fixed here; only whether the
 * cache can be used depends on the device: its folder lies on external storage (see
 * AudioCacheMap.getDirectory), which must be mounted.
 */
public final class CacheSettings {
    private static final boolean KEEP_CACHED = true;
    private static final boolean AUTO_DOWNLOAD = true;

    private CacheSettings() {
    }

    public static boolean isCacheAvailable() {
        // Read on every call, so storage unmounted while the app runs turns the cache off at the
        // next check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files stay kept; with this off every cached copy counts as gone. */
    public static boolean isKeepCached() {
        return KEEP_CACHED;
    }

    /** Items left QUEUED (e.g. by an earlier run) start downloading again. */
    public static boolean isAutoDownload() {
        return AUTO_DOWNLOAD;
    }
}
