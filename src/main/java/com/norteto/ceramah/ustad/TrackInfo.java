/*
 * Copies three tags out of a MediaMetadataRetriever into plain strings, so the values outlive the
 * retriever. The retriever is then freed through release(), which swallows whatever the release
 * throws.
 */
package com.norteto.ceramah.ustad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Artist, album and year of a track file as its tags give them; a missing tag is an empty string.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Whitespace around a value is trimmed, so " 2019 " is stored as "2019".
        return value != null ? value.trim() : "";
    }

    /** Frees the retriever's native side (its release() is declared to throw on newer SDKs). */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // StreamInfoTask calls this from a finally block, so a failing release must not
            // replace the lookup's result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
