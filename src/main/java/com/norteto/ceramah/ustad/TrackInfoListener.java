/*
 * The callback through which a tag lookup reports its TrackInfo, or null, to the screen that
 * started it.
 */
package com.norteto.ceramah.ustad;

/**
 * Receives the result of an AssetInfoTask or StreamInfoTask on the main thread: the track's tags,
 * or null when the file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
