/*
 * Tests the playlist managers as IntentServices. handle() builds a fresh manager from the intent's
 * component and optionally delivers a CANCEL through onStartCommand first. It then runs the
 * original intent and idles the main looper so the local broadcasts arrive, returning them as
 * short names with any STATUS. Action and broadcast names come from the class name through
 * prefix(). Saved playlists are JSON files in the app's private storage, written by a manager or
 * directly by writeFile. Each manager class exposes its current playlist through static getters
 * and setters.
 */
package com.norteto.ceramah.ustad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The four playlist managers driven with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.norteto.ceramah.ustad.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used to date a saved file into the past.
     */
    private static final long DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    private static String prefix(Class<?> manager) {
        // Turns underscores into dots, so Audio622223_PlaylistManager gives
        // com.norteto.ceramah.ustad.Audio622223.PlaylistManager. followed by action. or broadcast.
        return "com.norteto.ceramah.ustad." + manager.getSimpleName().replace('_', '.') + ".";
    }

    private Intent intent(Class<? extends IntentService> manager, String action, String fileName) {
        // An explicit component lets handle() find the manager class; FILENAME is null for CANCEL.
        return new Intent(prefix(manager) + "action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Handles intent on a fresh manager, after cancelIntent when given; returns "BROADCAST:STATUS" per broadcast. */
    private List<String> handle(Intent intent, Intent cancelIntent) throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each manager broadcasts under its own prefix, so the filter is built per call, and the
        // prefix length is later cut from each action.
        String broadcast = prefix(Class.forName(intent.getComponent().getClassName())) + "broadcast.";
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast + name);
        }
        received.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create();
        if (cancelIntent != null) {
            // The cancel reaches the manager through onStartCommand before handleIntent runs the
            // original, so the original is handled after a cancel has already arrived.
            controller.get().onStartCommand(cancelIntent, 0, 1);
        }
        controller.handleIntent();
        // LocalBroadcastManager delivers on the main looper, so it is idled before the receiver is
        // removed, or nothing would be received.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        List<String> events = new ArrayList<>();
        for (Intent i : received) {
            // STATUS is optional; a broadcast without it is recorded by name alone.
            String status = i.getStringExtra(EXTRA + "STATUS");
            events.add(i.getAction().substring(broadcast.length()) + (status != null ? ":" + status : ""));
        }
        return events;
    }

    private void writeFile(String name, long timestamp) throws Exception {
        // Minimal saved playlist with one ASSET track and an explicit timestamp, so each test sets
        // the file's age.
        String json = "{\"timestamp\":" + timestamp + ",\"id\":\"saved\",\"tracks\":[{\"uri\":\"tone_a.wav\",\"type\":\"ASSET\"}]}";
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String tracks(Playlist playlist) {
        // One line per track of uri|title|description|playerType, so whole lists compare as a
        // single string.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(item.uri).append('|').append(item.title).append('|').append(item.description).append('|').append(item.playerType).append('\n');
        }
        return text.toString();
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesTheFile() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio622223_track_types, R.array.Audio622223_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio622651_track_types, R.array.Audio622651_track_files));
        // The seed carries only a path and id; EXPAND fills in the tracks from the resource arrays
        // named by the extras.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.path = "Audio622223/playlist_0";
        seed.id = "com.norteto.ceramah.ustad.Audio622223";
        Audio622223_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = intent(Audio622223_PlaylistManager.class, "EXPAND", "Audio622223_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio622223_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio622223_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio622223_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio622223_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // SAVE_AFTER_EXPANDING gives PLAYLIST_SAVED after PLAYLIST_EXPANDED, and the JSON file
        // then exists.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand, null));
        assertEquals(seed.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio622223_PlaylistManager.getCurrentPlaylist();
        assertEquals("tone_a.wav|Tone A|A short tone from the assets|ASSET\n"
                + "http://127.0.0.1:8089/tone_b.wav|Tone B|A short tone fetched over HTTP|REMOTE\n"
                + "http://127.0.0.1:8000/stream|Live radio|The live stream|STREAM\n", tracks(expanded));
        assertTrue(context.getFileStreamPath("Audio622223_playlist.json").exists());
    }

    @Test
    public void saveThenLoadGivesTheSameList() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context)
                .addResources(context, R.array.Audio622646_track_files, R.array.Audio622646_track_titles,
                        R.array.Audio622646_track_descriptions, R.array.Audio622646_track_types);
        builder.id = "com.norteto.ceramah.ustad.Audio622646";
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Shuffled before saving, so the shuffle order is part of what must come back.
        playlist.shuffle();
        Audio622646_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent(Audio622646_PlaylistManager.class, "SAVE", "Audio622646_playlist.json"), null));

        // Saved by one manager class and loaded by another through createLoadIntent, so only the
        // file passes between them.
        Intent load = Audio622226_PlaylistManager.createLoadIntent(context, "Audio622646_playlist.json");
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load, null));
        assertEquals(playlist.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio622226_PlaylistManager.getCurrentPlaylist();
        assertEquals(tracks(playlist), tracks(loaded));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
        assertEquals(Arrays.toString(playlist.shuffle), Arrays.toString(loaded.shuffle));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"),
                handle(intent(Audio622226_PlaylistManager.class, "LOAD", "missing.json"), null));
        // Dated DAY plus 3600000 ms in the past, so more than a day old; loading it is expected to
        // give STALE.
        writeFile("Audio622651_playlist.json", System.currentTimeMillis() - DAY - 3600000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"),
                handle(intent(Audio622651_PlaylistManager.class, "LOAD", "Audio622651_playlist.json"), null));
        // An empty file name ends in ERROR_LOADING, not NOT_FOUND.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"),
                handle(intent(Audio622646_PlaylistManager.class, "LOAD", ""), null));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        // A fresh, valid file, so only the cancel can keep it from loading.
        writeFile("Audio622651_playlist.json", System.currentTimeMillis());
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"),
                handle(intent(Audio622651_PlaylistManager.class, "LOAD", "Audio622651_playlist.json"),
                        intent(Audio622651_PlaylistManager.class, "CANCEL", null)));

        // Empty playlist and no resource extras; the cancel must stop the expansion before
        // anything is saved, so no file is written.
        Audio622223_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        Intent expand = intent(Audio622223_PlaylistManager.class, "EXPAND", "Audio622223_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"),
                handle(expand, intent(Audio622223_PlaylistManager.class, "CANCEL", null)));
        assertFalse(context.getFileStreamPath("Audio622223_playlist.json").exists());
    }
}
