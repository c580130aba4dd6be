/*
 * Lists the three track sources and marks the live one; valueOf on these names parses the
 * track-type strings.
 */
package com.norteto.ceramah.ustad;

/**
 * How a track is played: a file in the app's assets, a file fetched over HTTP, or a live stream.
 * The names are the values of the AudioNNNNNN_track_types arrays.
 */
public enum PlayerType {
    ASSET, REMOTE, STREAM;

    /** A live stream has no end and no file: it is never downloaded or set as a ringtone. */
    public boolean isLive() {
        return this == STREAM;
    }
}
