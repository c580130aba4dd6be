/*
 * Models a playlist as a fixed list of tracks plus playback state that callers change directly:
 * current index, position, repeat mode and play order. PlaylistBuilder gathers four parallel
 * arrays, possibly over several addTracks calls, and build() turns them into AudioItems and copies
 * the settings across. PlaylistStore writes a Playlist to a JSON file with its save time and
 * parses the file back through a PlaylistBuilder, so both ways of getting a list end in build().
 * advance and previous walk a play order that is either the positions in sequence or the stored
 * shuffle array, which is redrawn when its length no longer matches the track count.
 */
package com.norteto.ceramah.ustad;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's track list with its current track, repeat mode and play order. PlaylistBuilder makes
 * one from the screen's four parallel string arrays (file, title, description, type per track);
 * PlaylistStore saves it as JSON in the app's files and reads it back. The screen, its playlist
 * manager and AudioService share one object, so its current index and modes are seen by all.
 */
public class Playlist {
    /**
     * Only a finished track is affected: OFF stops at the end, ONE_TRACK replays, ALL_TRACKS
     * wraps; a manual skip always moves on and wraps.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the list moves on: the user skipped, or the track playing came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Counts finished builds; written at the end of every build, read by syncCacheValues. */
    private static final AtomicInteger BUILDS = new AtomicInteger();

    /** The owning screen's class name. */
    public String id;
    /** The screen's playlist key, "AudioNNNNNN/playlist_k". */
    public String path;
    public String name;
    /** Asset folder the asset tracks' paths are relative to; null or empty for the assets root. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public int version;
    public LoadMode loadMode;
    /**
     * Kept on the shared object so the screen and the service read the same state; PlaylistStore
     * does not save it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** -1 when no track is current. */
    public int currentTrackIndex = -1;
    /** Position in the current track, in ms. */
    public int currentPosition;
    /** The shuffled play order as list positions; null until shuffle() runs. */
    public int[] shuffle;
    /** The arrays the tracks were built from, one entry per track. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * build() wraps this list as unmodifiable, so the track count is fixed; the AudioItems
     * themselves stay mutable, as readPlaylist sets their artist, album and year afterwards.
     */
    private final List<AudioItem> items;

    /**
     * Private, so every Playlist comes from PlaylistBuilder.build().
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * A list with a track on the network (a remote file or a live stream with an address) is
     * expandable: its manager builds it on its worker thread and keeps it in a file. A list of
     * asset tracks alone is built by the screen at once.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so extra entries in either are ignored; valueOf throws for a
        // name other than ASSET, REMOTE or STREAM. Example: types {ASSET, STREAM} with files
        // {"a.mp3", ""} give false, since the stream has no address.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlayerType.valueOf(types[i]) != PlayerType.ASSET && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Managers build playlists on their worker thread and the main thread then compares them.
     * This volatile read pairs with the write that ends every build, so the caller sees every
     * value a finished build wrote.
     */
    public static void syncCacheValues() {
        // The value read is not needed; only the volatile read matters.
        BUILDS.get();
    }

    /** The same logical list (the same id), whatever tracks each copy holds. */
    public boolean isSamePlaylist(Playlist other) {
        // Null never matches, while two null ids do, because TextUtils.equals treats them as
        // equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same track addresses at the same positions. */
    public boolean hasSameTracks(Playlist other) {
        // The caller must pass a non-null list; tracks match by uri alone, so titles or types may
        // differ.
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Whether this is the very object given (not just the same list). */
    public boolean matches(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    /** The track at index, or null when index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentTrackIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrackIndex);
    }

    /** An index out of range leaves no track current. */
    public void setCurrentIndex(int index) {
        // Example: on a three-track list, 5 and -2 both become -1.
        currentTrackIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Whether the row at index is the list's current track. */
    public boolean isCurrentIndex(int index) {
        // The -1 check keeps row -1 from matching a list that has no current track.
        return index != -1 && index == currentTrackIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameTrack, whereas indexOf(String) compares the uri text
            // exactly.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        // A null uri fails the loop condition at once, giving -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key the offline cache files the track under: its address; null out of range. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public int previous() {
        // Ignores the repeat mode and always wraps. Example: order {2, 0, 1} with current 2 gives
        // position 0 - 1, which wraps to 2, so track 1 becomes current.
        int[] order = playOrder();
        if (order.length == 0) {
            return -1;
        }
        // With no current track positionOf gives -1, so position -2 wraps to the last entry.
        int position = positionOf(order, currentTrackIndex) - 1;
        if (position < 0) {
            position = order.length - 1;
        }
        currentTrackIndex = order[position];
        return currentTrackIndex;
    }

    /**
     * Moves to the next track in play order and returns it. A finished track repeats in
     * ONE_TRACK mode. Past the last track the list wraps for a user's skip and in ALL_TRACKS
     * mode; otherwise it returns -1 and the current track stays.
     */
    public int advance(AdvanceReason reason) {
        // ONE_TRACK repeats only on completion and only with a valid current track; a manual skip
        // still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrackIndex)) {
            return currentTrackIndex;
        }
        int[] order = playOrder();
        // With no current track positionOf gives -1, so the first track in play order starts.
        int position = positionOf(order, currentTrackIndex) + 1;
        if (position >= order.length) {
            // An empty list always gives -1. Example: three tracks in sequence, current 2,
            // COMPLETED with OFF gives position 3 and returns -1 with the index still 2; with
            // ALL_TRACKS, or MANUAL, it wraps to 0.
            if (order.length == 0 || (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)) {
                return -1;
            }
            position = 0;
        }
        currentTrackIndex = order[position];
        return currentTrackIndex;
    }

    /** Draws a new play order, starting with the current track when there is one. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call draws a fresh random order over all positions.
        Collections.shuffle(order);
        if (isValidIndex(currentTrackIndex)) {
            // remove(Integer) removes by value, where remove(int) would remove by position;
            // putting the current track first lets playback carry on from it through the new
            // order.
            order.remove(Integer.valueOf(currentTrackIndex));
            order.add(0, currentTrackIndex);
        }
        int[] result = new int[order.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = order.get(i);
        }
        shuffle = result;
    }

    /** List positions in the order they play: the shuffled order in SHUFFLE mode. */
    private int[] playOrder() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // An order that is missing or sized for another track count is redrawn before use.
            if (shuffle == null || shuffle.length != items.size()) {
                shuffle();
            }
            return shuffle;
        }
        // Sequential order is rebuilt on every call: position i plays track i.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects a playlist's values and tracks, then builds it. A manager may cancel it from the
     * main thread while its worker adds tracks or builds.
     */
    public static class PlaylistBuilder {
        /**
         * Plain public fields that callers set before build(), which copies them into the Playlist
         * as they stand.
         */
        public String id;
        public String path;
        public String name;
        public String folder;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public int version;
        public LoadMode loadMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public int currentTrackIndex = -1;
        public int currentPosition;
        public int[] shuffle;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * Volatile because a manager reads these flags and sets cancelled from the main thread
         * while the worker runs addTracks or build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** For a screen's own list: the id starts as the screen's class name. */
        public PlaylistBuilder(Context context) {
            // Uses the runtime class name of whatever Context is passed; the name starts null.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistBuilder addResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // All four arrays are fetched before addTracks runs, so a missing resource throws
            // before anything is appended.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Appends one track per index of the four parallel arrays to those already held. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Marked started even when cancelled, so isPending turns false after the first call
            // either way.
            started = true;
            running = true;
            // After a cancel nothing is appended, but the builder is still returned, so chained
            // calls go on to the end.
            if (!cancelled) {
                // concat treats null as empty, so the first call copies the given arrays. Example:
                // files {a} and then {b, c} give {a, b, c}; each array grows separately, so
                // unequal lengths stay unequal.
                this.files = concat(this.files, files);
                this.titles = concat(this.titles, titles);
                this.descriptions = concat(this.descriptions, descriptions);
                this.trackTypes = concat(this.trackTypes, trackTypes);
            }
            running = false;
            return this;
        }

        public Playlist build() {
            started = true;
            running = true;
            // The files array sets the track count; the copy keeps later addTracks calls from
            // changing the built list's files.
            String[] files = concat(this.files, null);
            List<AudioItem> items = new ArrayList<>();
            // A cancel stops the loop early, and build still returns a list with fewer tracks.
            // Short title or description arrays give null through at(), but trackTypes needs a
            // valid name for every file or this line throws.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), PlayerType.valueOf(trackTypes[i])));
            }
            Playlist playlist = new Playlist(Collections.unmodifiableList(items));
            playlist.id = id;
            playlist.path = path;
            playlist.name = name;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = playbackOrder;
            // Goes through setCurrentIndex, so an index beyond the built track count becomes -1.
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.currentPosition = currentPosition;
            // A shuffle whose length differs from the track count is dropped; in SHUFFLE mode
            // playOrder then draws a new one.
            playlist.shuffle = shuffle != null && shuffle.length == items.size() ? shuffle : null;
            playlist.files = files;
            // Stored as copies with null turned into empty, so titles and descriptions may be
            // shorter than files.
            playlist.titles = concat(titles, null);
            playlist.descriptions = concat(descriptions, null);
            playlist.trackTypes = concat(trackTypes, null);
            // The last write of the build; syncCacheValues relies on it coming after all the field
            // writes.
            BUILDS.incrementAndGet();
            running = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, but not yet adding or building. */
        public boolean isPending() {
            // A cancel before the first call also ends pending, so a manager can tell a dropped
            // builder from one still waiting to run.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private static String at(String[] array, int index) {
            // Returns null for an entry missing from a null or short array.
            return array != null && index < array.length ? array[index] : null;
        }

        private static String[] concat(String[] head, String[] tail) {
            String[] first = head != null ? head : new String[0];
            String[] second = tail != null ? tail : new String[0];
            // Example: {a, b} and {c} give {a, b, c}; two nulls give an empty array, never null.
            // copyOf pads with nulls, which arraycopy then fills.
            String[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }
    }

    /**
     * Reads and writes a playlist file (JSON with its save time) in the app's files. A manager may
     * set state to CANCELLED from the main thread; a read then stops and reports isCancelled.
     */
    public static class PlaylistStore {
        /**
         * PENDING moves to READING or WRITING, which end in DONE or FAILED; CANCELLED is set from
         * outside, and no compareAndSet here ever moves out of it.
         */
        public enum StoreState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Each transition happens only from the expected state, so a concurrent cancel is never
         * overwritten.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistStore, StoreState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, StoreState.class, "state");

        public volatile StoreState state = StoreState.PENDING;
        /** When the file read was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set only by open; readPlaylist needs an open that left the state DONE.
         */
        private JSONObject json;

        /** For a read. */
        public PlaylistStore() {
        }

        /** For a write of playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is no such
         * file; a file that is not a saved playlist leaves hasFailed true.
         */
        public void open(Context context, String fileName) throws IOException {
            // Runs only from PENDING, so a second open, or an open after a cancel, returns without
            // reading and without throwing.
            if (!STATE.compareAndSet(this, StoreState.PENDING, StoreState.READING)) {
                return;
            }
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The state is checked before each read, so a cancel stops reading within one
                    // buffer; whatever the parse then does, the state stays CANCELLED.
                    while (state == StoreState.READING && (count = in.read(buffer)) != -1) {
                        text.write(buffer, 0, count);
                    }
                }
                json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                // A file without a numeric timestamp throws JSONException and ends FAILED.
                timestamp = json.getLong("timestamp");
                STATE.compareAndSet(this, StoreState.READING, StoreState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, StoreState.READING, StoreState.FAILED);
            } finally {
                // Covers IOException and runtime errors as well: the state moves from READING to
                // FAILED and the exception goes on to the caller.
                STATE.compareAndSet(this, StoreState.READING, StoreState.FAILED);
            }
        }

        /** The playlist of the file open read. */
        public Playlist readPlaylist(Context context) {
            // write drops null fields, since JSONObject.put with a null value removes the key, so
            // optString with a null fallback reads them back as null.
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
            builder.path = json.optString("path", null);
            builder.folder = json.optString("folder", null);
            builder.description = json.optString("description", null);
            builder.author = json.optString("author", null);
            builder.category = json.optString("category", null);
            builder.imageUrl = json.optString("imageUrl", null);
            builder.version = json.optInt("version");
            // The key is present only when a mode was saved; an unknown name throws
            // IllegalArgumentException.
            builder.loadMode = json.has("loadMode") ? LoadMode.valueOf(json.optString("loadMode")) : null;
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            builder.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
            // Missing keys fall back to the builder's defaults: no current track and position 0.
            builder.currentTrackIndex = json.optInt("currentTrack", -1);
            builder.currentPosition = json.optInt("currentPosition");
            JSONArray order = json.optJSONArray("shuffle");
            if (order != null) {
                builder.shuffle = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    // optInt gives 0 for an entry that is not a number.
                    builder.shuffle[i] = order.optInt(i);
                }
            }
            JSONArray tracks = json.optJSONArray("tracks");
            int count = tracks != null ? tracks.length() : 0;
            // Rebuilds the four parallel columns that build() expects, one row per track: uri,
            // title, description, type.
            String[][] columns = new String[4][count];
            for (int i = 0; i < count; i++) {
                JSONObject track = tracks.optJSONObject(i);
                columns[0][i] = track.optString("uri", null);
                columns[1][i] = track.optString("title", null);
                columns[2][i] = track.optString("description", null);
                columns[3][i] = track.optString("type", null);
            }
            // This builder is local and never cancelled, so the result holds count items; artist,
            // album and year are not builder inputs and are set on the built items afterwards.
            Playlist result = builder.addTracks(columns[0], columns[1], columns[2], columns[3]).build();
            for (int i = 0; i < count; i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = result.getItem(i);
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
            }
            return result;
        }

        /** Saves the playlist with the time now as its timestamp. */
        public void write(Context context, String fileName) throws IOException {
            // Unlike open, write goes ahead from any state; from CANCELLED the moves to DONE or
            // FAILED do nothing, so the store stays cancelled.
            STATE.compareAndSet(this, StoreState.PENDING, StoreState.WRITING);
            try {
                JSONObject out = new JSONObject();
                // The save time that open later reads into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("path", playlist.path);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("imageUrl", playlist.imageUrl);
                out.put("version", playlist.version);
                // A null value drops the key, so an unset loadMode or text field is simply absent
                // from the file.
                out.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playbackOrder", playlist.playbackOrder.name());
                out.put("currentTrack", playlist.currentTrackIndex);
                out.put("currentPosition", playlist.currentPosition);
                if (playlist.shuffle != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.shuffle) {
                        order.put(index);
                    }
                    out.put("shuffle", order);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Only the type name is saved; readPlaylist turns it back into a PlayerType
                    // with valueOf.
                    track.put("type", item.playerType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name in the app's private files.
                try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                STATE.compareAndSet(this, StoreState.WRITING, StoreState.DONE);
            } catch (JSONException e) {
                // Callers see a single failure type; finally then moves the state from WRITING to
                // FAILED.
                throw new IOException(e);
            } finally {
                STATE.compareAndSet(this, StoreState.WRITING, StoreState.FAILED);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            // Pending, done, failed and cancelled stores all count as not running.
            return state == StoreState.READING || state == StoreState.WRITING;
        }
    }
}
