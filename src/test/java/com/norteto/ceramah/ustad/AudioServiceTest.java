/*
 * Drives AudioService through onStartCommand with the transport intents a screen sends, with
 * ShadowMediaPlayer doing the playback. Each of the three track URIs is registered with a length
 * of 5000 ms and a prepare delay of 100 ms, and time moves only when a test idles the main looper
 * by a set amount. State, position and error broadcasts are recorded as the value of their single
 * extra, which gives sequences such as Preparing, Playing. setUp binds the service and hands it a
 * three-track playlist starting at index 0.
 */
package com.norteto.ceramah.ustad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService started with the intents the screens send and read through its ServiceBinder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.norteto.ceramah.ustad.audio.action.";
    private static final String EXTRA = "com.norteto.ceramah.ustad.extra.";
    private static final String SCREEN = "com.norteto.ceramah.ustad.Audio622223";
    /**
     * Never fetched: ShadowMediaPlayer only looks up the media info registered for each data
     * source.
     */
    private static final String[] URIS = {"http://127.0.0.1:8089/a.wav", "http://127.0.0.1:8089/b.wav", "http://127.0.0.1:8089/c.wav"};
    /**
     * Track length in ms; idling this long plays a started track to its end.
     */
    private static final int LENGTH = 5000;
    /**
     * Prepare delay in ms; idling this long after a PLAY completes the prepare.
     */
    private static final int PREPARING = 100;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Increases with each send, since Android gives every start a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING));
        }
        playlist = playlist();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.norteto.ceramah.ustad.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Picks the extra that carries each broadcast's value, so events holds plain
                // strings such as Playing, 3000 or an error message.
                String extra = i.getAction().endsWith("STATE_CHANGED") ? "STATE" : i.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "SEEK_POSITION";
                events.add(String.valueOf(i.getExtras().get(EXTRA + extra)));
            }
        }, filter);
        // As a screen does: bind with START, hand over its list, then send transport intents.
        controller = Robolectric.buildService(AudioService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(ACTION + "START", null, context, AudioService.class));
        service = (AudioService) binder.serviceReference.get();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(SCREEN, "Talks");
        String[] types = {"REMOTE", "REMOTE", "REMOTE"};
        return builder.addTracks(URIS, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, types).build();
    }

    private void send(Intent intent) {
        // Each start goes through the controller with a fresh id; idle(0) then runs only what is
        // already due and leaves any prepare delay pending.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX, which is how PAUSE, STOP, NEXT and PREV are sent.
        send(trackIndex < 0 ? intent : intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex));
    }

    private void idle(int ms) {
        // idleFor advances the main looper's clock by ms and runs whatever falls due in that time,
        // which is how prepare and completion delays pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertPlaying(int index) {
        // State, the playlist's current index and the service's title must all agree on the track.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(index).title, service.getTrackTitle());
    }

    @Test
    public void playsChosenTrackThenPausesResumesAndStops() {
        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing"), events);
        // Duration is -1 while preparing; after the 100 ms prepare it is the 5000 from the media
        // info.
        assertEquals(-1, service.getDuration());
        idle(PREPARING);
        assertPlaying(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals(LENGTH, service.getDuration());
        assertTrue(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The pause comes after 1000 ms of play, so the position is 1000. The second 1000 ms
        // passes while paused, so PLAY resumes at 1000 without a new Preparing.
        idle(1000);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        idle(1000);
        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), events);
        assertEquals(1000, service.getPosition());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playsTheDownloadedCopyInsteadOfStreaming() throws IOException {
        java.io.File copy = java.io.File.createTempFile("copy", ".wav");
        // Registers a temp file as the downloaded copy of the second URI under audio_cache.dat.
        // The path needs its own media info because the player is given that path.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(URIS[1], copy.getPath());
        cache.setDownloaded(URIS[1], true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING));
        try {
            send("PLAY", 1);
            idle(PREPARING);
            assertPlaying(1);
            assertFalse(service.isStreaming());
        } finally {
            // Clears the static registration so later tests stream again.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void movesToNextAndPreviousAndSeeks() {
        send("PLAY", 0);
        idle(PREPARING);
        send("NEXT", -1);
        idle(PREPARING);
        assertPlaying(1);
        // From index 1, the first PREV goes to 0 and the second wraps to 2, the last track.
        send("PREV", -1);
        send("PREV", -1);
        idle(PREPARING);
        assertPlaying(2);

        service.seekTo(3000);
        idle(0);
        assertEquals(3000, service.getPosition());
        // The last event is the SEEK_POSITION broadcast of the seek.
        assertEquals("3000", events.get(events.size() - 1));
    }

    @Test
    public void movesOnWhenTrackCompletesAndStopsAfterTheLast() {
        send("PLAY", 1);
        // PREPARING plus LENGTH plays track 1 to its end, and the next PREPARING prepares track 2;
        // after track 2's 5000 ms there is no next track, so the service stops.
        idle(PREPARING + LENGTH);
        idle(PREPARING);
        assertPlaying(2);
        idle(LENGTH);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatsOneTrackOrAll() {
        // ONE_TRACK replays track 2 after it completes; the switch to ALL_TRACKS then makes the
        // next completion wrap to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        idle(PREPARING + LENGTH);
        idle(PREPARING);
        assertPlaying(2);
        // The screens set the mode on the shared playlist; the service reads it when it moves on.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        idle(LENGTH);
        idle(PREPARING);
        assertPlaying(0);
    }

    @Test
    public void playsInShuffledOrder() {
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The order is fixed here and copied, so order[1] and order[2] are the tracks that NEXT
        // and then a completion must reach.
        playlist.shuffle();
        int[] order = playlist.shuffle.clone();
        send("PLAY", order[0]);
        idle(PREPARING);
        send("NEXT", -1);
        idle(PREPARING);
        assertPlaying(order[1]);
        idle(LENGTH);
        idle(PREPARING);
        assertPlaying(order[2]);
    }

    @Test
    public void reportsAnUnplayableTrackAfterStopping() {
        // addException makes setting that data source throw, and the service reports Stopped
        // before an error that names the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("refused"));
        send("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Stopped", "Unable to play A"), events);
    }

    @Test
    public void playsTheTrackOfAPlaylistItHasTheManagerLoad() {
        // With no playlist, PLAY carries the playlist id, the manager's action prefix and an
        // immutable PendingIntent for LOAD; the service fires it, as the next started service
        // shows.
        service.setPlaylist(null);
        Intent load = new Intent("LOAD", null, context, Audio622223_PlaylistManager.class);
        Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", SCREEN)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio622223_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        assertEquals("LOAD", shadowOf(context).getNextStartedService().getAction());
        // A load the manager reports as failed drops the waiting PLAY.
        Intent error = new Intent(Audio622223_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).sendBroadcast(error.addCategory(Intent.CATEGORY_DEFAULT));
        // Delivering the playlist after the error must not start the dropped PLAY; the only event
        // is the load error.
        AudioService.onPlaylistLoaded(playlist);
        idle(PREPARING);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to load the playlist"), events);

        // A second PLAY followed by a successful load plays index 2.
        send(play);
        AudioService.onPlaylistLoaded(playlist);
        idle(PREPARING);
        assertPlaying(2);
    }
}
