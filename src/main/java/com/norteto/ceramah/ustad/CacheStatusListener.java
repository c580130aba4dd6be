/*
 * Callback through which changes to a cache entry's status are reported.
 */
package com.norteto.ceramah.ustad;

/**
 * Told by AudioCacheMap when an entry changes. The first argument is the entry's URI.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus newStatus);
}
