/*
 * Holds the seven values read from a stream server's status page, in the order the constructor
 * takes them, with one shared all-zero instance standing for no status. Real statuses come from
 * the constructor and the shared one from empty(). Nothing here overrides equals, so a parsed
 * status whose numbers are all zero is still not empty().
 */
package com.norteto.ceramah.ustad;

/**
 * A live stream's state as its server's SHOUTcast-style status page (7.html) gives it. empty() is
 * the one "no status" value; the screens compare it by identity and then show the title alone.
 */
final class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Nonzero while a source feeds the stream. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ShoutcastStatus(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastStatus empty() {
        return EMPTY;
    }

    /** The title now playing; empty, never null, when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
