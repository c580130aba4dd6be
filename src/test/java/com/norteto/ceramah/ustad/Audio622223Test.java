/*
 * Drives the Audio622223 screen end to end under Robolectric. It opens the screen, taps rows and
 * buttons, and picks options and row context menu entries. Then it checks the views, the audio
 * service's state, toasts, dialogs and the offline cache. The shadow media player answers every
 * data source with a 5000 ms track that becomes ready 100 ms after it is set, and records each
 * source. The strings in started name a service and its action, which lets tests tell a playlist
 * load from an expansion.
 */
package com.norteto.ceramah.ustad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio622223 started from its launcher intent and used as a person would (ScreenHost); the tracks
 * are served on loopback at the addresses its arrays name.
 */
public class Audio622223Test extends ScreenHost<Audio622223> {
    /**
     * Address of the remote row, row 1; the share text and the cache keys use it as it stands.
     */
    private static final String TONE_B = "http://127.0.0.1:8089/tone_b.wav";
    /**
     * Address of the live row, row 2; its status page is requested at /7.html on the same host and
     * port.
     */
    private static final String LIVE = "http://127.0.0.1:8000/stream";
    /**
     * Duration every source reports: the seek bar's max and the "0:05" total label.
     */
    private static final int LENGTH = 5000;
    /**
     * Preparation delay in ms; idling this long after a tap lets the track start playing.
     */
    private static final int PREPARING = 100;

    /**
     * Every data source the player was given, in order; the last entry shows whether playback came
     * from the network address or from the cached file's path.
     */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());

    @Before
    public void setUp() {
        // Answers for every source, so any address or path plays, including the cached copy's
        // path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING);
        });
        // Served so that the remote row and its download fetch real bytes; the cache test compares
        // the copy with this asset.
        serveAsset("tone_b.wav");
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache("Audio622223_cache.dat", null);
    }

    @Test
    public void opensWithTitleListAndControlsAndRefreshExpandsAgain() {
        open();
        assertEquals("Lectures 1", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Tone A", "Tone B", "Live radio"), rows());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Before anything plays, the title shows "No track" and the total shows "0:00", the
        // TimeFormat output for zero.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        // The first open has the playlist manager expand the list, and the list is written to its
        // JSON file.
        assertTrue(started.contains("Audio622223_PlaylistManager EXPAND"));
        assertTrue(app.getFileStreamPath("Audio622223_playlist.json").exists());

        // Cleared so that the check below sees only what the refresh itself starts.
        started.clear();
        MenuItem refresh = menu().findItem(R.id.refresh);
        activity().onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded until the expansion finishes, and the test
        // waits for it to collapse.
        assertTrue(refresh.isActionViewExpanded());
        waitFor(() -> !refresh.isActionViewExpanded());
        // Exactly one start: the refresh asks for an expansion and nothing else, and the list
        // keeps its three rows.
        assertEquals(Arrays.asList("Audio622223_PlaylistManager EXPAND"), started);
        assertEquals(3, rows().size());
    }

    @Test
    public void tappingRowPlaysItThenPausePlayNextPreviousSeekAndStop() {
        open();
        // Row 1 is Tone B; after PREPARING ms it plays and the controls switch to the pause
        // button.
        row(1).performClick();
        idle(PREPARING);
        assertEquals("Tone B", text(R.id.track_title));
        // 5000 ms is 5 s, shown as "0:05".
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // One more second of playback moves the current-time label to "0:01".
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        // Pause and play each swap which of the two buttons is visible.
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // Next from Tone B reaches the live row and previous returns to Tone B; each change waits
        // PREPARING again.
        click(R.id.next);
        idle(PREPARING);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        idle(PREPARING);
        assertEquals("Tone B", text(R.id.track_title));

        // A drag reaches the bar's listener as a change from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        run();
        // The user's change of 3000 ms becomes the service position, and the label shows "0:03".
        assertEquals(3000, audio().getPosition());
        assertEquals("0:03", text(R.id.time_current));

        // Stop from the options menu is handled and leaves the play button showing.
        assertTrue(option(R.id.stop));
        assertTrue(audio().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // With the service on another list, previous moves this list's own selection: play then
        // starts from there.
        audio().setPlaylist(new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] {TONE_B},
                new String[] {"Other"}, new String[] {""}, new String[] {"REMOTE"}).build());
        click(R.id.prev);
        assertTrue(audio().isStopped());
        click(R.id.play);
        idle(PREPARING);
        // Tone B was this list's selection, so previous lands on Tone A, and play loads Tone A
        // into the service and the title.
        assertEquals("Tone A", audio().getTrackTitle());
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuShowOnIconsAndLastAcrossRestart() {
        open();
        // Both indicators start inactive and so share one colour filter.
        assertEquals(filter(R.id.indicator_repeat), filter(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // An active indicator takes the same filter as the play button, the theme's primary
        // colour.
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
        // Repeat cycles through off, one track, all tracks and back to off, with a toast at each
        // step; one track uses the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(view(R.id.indicator_repeat)));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu's single-repeat entry sets ONE_TRACK; shuffle off returns the shuffle indicator
        // to its inactive colour, while repeat keeps the active one.
        assertTrue(option(R.id.repeat_mode_single));
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(filter(R.id.indicator_repeat), filter(R.id.play));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(view(R.id.indicator_repeat)));

        // After a restart the list is loaded, not expanded, and the icons, the checked menu items
        // and the playlist's own repeatMode still show the modes set before.
        restart();
        assertTrue(started.contains("Audio622223_PlaylistManager LOAD"));
        assertFalse(started.contains("Audio622223_PlaylistManager EXPAND"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(view(R.id.indicator_repeat)));
        assertEquals(R.drawable.ic_shuffle_black_24dp, drawable(view(R.id.indicator_shuffle)));
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
    }

    @Test
    public void shareFromMenuAndRowSendsNowPlayingText() {
        open();
        // While Tone B, a remote track, plays, its share text ends with its address; row 0's share
        // names Tone A without one.
        row(1).performClick();
        idle(PREPARING);
        assertTrue(option(R.id.share));
        assertEquals("Listening to Tone B " + TONE_B, sharedText());
        choose(0, "Share");
        assertEquals("Listening to Tone A", sharedText());
    }

    @Test
    public void launchIntentWithAutoPlayTrackPlaysThatTrack() {
        // AutoPlayTrack is a row index: 2 starts the live row once it is prepared.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        idle(PREPARING);
        assertTrue(audio().isPlaying());
        assertEquals("Live radio", text(R.id.track_title));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughPermissionStepsAndRefusesLiveStream() {
        open();
        // Row 0 goes through the permission steps first; after that, each later choice gives its
        // toast straight away, naming the track and the sound type.
        setRingtoneThroughThePermissionSteps(0, "Tone A");

        choose(1, "Set as notification sound");
        assertEquals("Tone B is now the notification sound", ShadowToast.getTextOfLatestToast());
        choose(0, "Set as alarm sound");
        assertEquals("Tone A is now the alarm sound", ShadowToast.getTextOfLatestToast());
        choose(2, "Set as alarm sound");
        // The live row is refused with a toast, so only three SetRingtoneService starts happen,
        // one for each accepted request.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(3, started.stream().filter(s -> s.startsWith("SetRingtoneService")).count());
    }

    @Test
    public void rotatingKeepsTheSavedState() {
        open();
        row(1).performClick();
        idle(PREPARING);
        // The recreated screen shows the list, the title, the pause button and the total time
        // again.
        rotate();
        assertEquals(3, rows().size());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void liveItemInfoShowsTheStatusPageOrTheTitleAloneAndRemembersAnotherAnswer() {
        // The page body holds the values in ShoutcastStatus's order: 3 current, 1 online, 5 peak,
        // 32 max, 2 unique and 128 kbps, then the title, which the dialog shows under the row
        // name.
        HttpServer stream = serve(8000, "/7.html", "text/html", "<html><body>3,1,5,32,2,128,Tone A4 (440 Hz)</body></html>");
        open();
        choose(2, "Track info");
        assertEquals("Live radio\n\nTone A4 (440 Hz)", dialogText(R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("The live stream", dialogText(R.id.description_text));
        clickDialogButton(Dialog.BUTTON_POSITIVE);

        // With the server gone, the dialog falls back to the row title alone.
        stream.stop(0);
        choose(2, "Track info");
        assertTitleAlone("Live radio");
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        // Back, but answering with audio instead of the status page: remembered, not asked again.
        serve(8000, "/7.html", "audio/mpeg", "ID3");
        choose(2, "Track info");
        assertTitleAlone("Live radio");
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        // Two hits in all, the good page and the audio answer; the stopped server received none.
        assertEquals(2, (int) hits.get("/7.html"));
        // A further open makes no request and leaves no lookup task behind.
        select(2, "Track info");
        assertTitleAlone("Live radio");
        assertEquals(2, (int) hits.get("/7.html"));
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void assetAndRemoteFileInfoShowArtistAlbumAndYear() {
        // Row 0's tags come from the bundled tone_a.wav and row 1's from the file served at
        // TONE_B.
        assertFileInfo(0, "Tone A", "tone_a.wav", 1, "Tone B", TONE_B);
        assertEquals("A short tone fetched over HTTP", dialogText(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookupAndRotatingShowsTheInfoAgain() {
        // Gives the asset source known tags, so the dialog has values to show.
        tag(assetSource("tone_a.wav"), "Ustad A", "Talks", "2019");
        open();
        select(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Cancelling the progress dialog ends the lookup: after run() no info dialog has replaced
        // it.
        progress.cancel();
        run();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());

        choose(0, "Track info");
        // An info dialog already shown comes back after rotation with the same values.
        rotate();
        assertInfo("Tone A", "Ustad A", "Talks", "2019");
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        // Turned while it still looks the track up: the lookup starts again and shows it.
        select(0, "Track info");
        rotate();
        assertInfo("Tone A", "Ustad A", "Talks", "2019");
    }

    @Test
    public void cachesATrackForOfflineThenDeletesTheCopy() throws IOException {
        open();
        choose(1, "Save offline");
        // The copy is keyed by address, and its bytes equal the served asset's bytes.
        assertTrue(cache().isDownloaded(TONE_B));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getItem(TONE_B).status);
        File copy = new File(cache().getFilePath(TONE_B));
        assertArrayEquals(asset("tone_b.wav"), Files.readAllBytes(copy.toPath()));

        // Deleting removes both the file and the downloaded mark.
        choose(1, "Delete offline copy");
        assertFalse(copy.exists());
        assertFalse(cache().isDownloaded(TONE_B));
    }

    @Test
    public void cancelsARunningDownload() {
        open();
        // The download stops half-way until the gate opens; meanwhile the host does not wait for it.
        gate = new CountDownLatch(1);
        select(1, "Save offline");
        // The test waits until the item is DOWNLOADING, cancels, and only then opens the gate, so
        // the cancel meets a download in progress.
        waitFor(() -> cache().getItem(TONE_B).status == CacheItem.CacheStatus.DOWNLOADING);
        select(1, "Cancel download");
        pump();
        gate.countDown();
        waitFor(() -> cache().getItem(TONE_B).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache().isDownloaded(TONE_B));
        // Neither the final copy nor the temporary file is left.
        assertFalse(new File(cache().getFilePath(TONE_B)).exists());
        assertFalse(new File(cache().getTempPath(TONE_B)).exists());
    }

    @Test
    public void streamAndCachePlaysTheLocalCopyOnceDownloadedAlsoAfterTheScreenClosed() {
        open();
        // The combined action downloads Tone B and then plays the local copy.
        choose(1, "Play and save offline");
        idle(PREPARING);
        assertPlayingLocalCopy();

        // Stop and delete, then start the combined action again and close the screen before the
        // download ends.
        choose(1, "Stop");
        choose(1, "Delete offline copy");
        assertFalse(cache().isDownloaded(TONE_B));
        select(1, "Play and save offline");
        screen.pause().stop().destroy();
        started.clear();
        // Nothing binds the services now, so Android ends those not started: AudioService, which
        // stopped itself. The cache service started itself for its download and stays. The PLAY
        // the download then sends starts a new AudioService, which has the manager load the list.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> classOf(i) == AudioCacheService.class));
        destroy(AudioService.class);
        run();
        assertTrue(services.containsKey(AudioService.class));
        idle(PREPARING);
        assertPlayingLocalCopy();
        assertTrue(started.contains("Audio622223_PlaylistManager LOAD"));
    }

    @Test
    public void playStreamPauseStopAndResetFromTheRowMenuActOnItsTrack() {
        open();
        choose(1, "Play");
        idle(PREPARING);
        assertEquals("Tone B", audio().getTrackTitle());
        // Pause is offered only on the row whose track is playing; row 0 is not playing.
        assertFalse(contextMenu(0).containsKey("Pause"));
        choose(1, "Pause");
        assertTrue(audio().isPaused());
        choose(0, "Stream");
        idle(PREPARING);
        assertTrue(audio().isPlaying());
        assertEquals("Tone A", audio().getTrackTitle());
        choose(0, "Stop");
        assertTrue(audio().isStopped());

        choose(1, "Play");
        // Two seconds into Tone B, the cache item is given size 7 so the reset can be seen
        // clearing it.
        idle(PREPARING + 2000);
        cache().setItemSize(TONE_B, 7);
        choose(1, "Reset");
        // Reset rewinds the row's track to 0 and sets its cached size back to 0.
        assertEquals(0, audio().getPosition());
        assertEquals(0, cache().getItem(TONE_B).size);
    }

    @Test
    public void reopeningBringsEachRowsCacheStateInLineWithTheFilesAndThePlayer() {
        open();
        choose(1, "Save offline");
        assertTrue(cache().isDownloaded(TONE_B));
        choose(0, "Play");
        idle(PREPARING);
        screen.pause().stop();
        // Meanwhile the copy went from disk and a live row was left marked as playing.
        assertTrue(new File(cache().getFilePath(TONE_B)).delete());
        cache().setItemStatus(LIVE, CacheItem.CacheStatus.PLAYING);
        screen.restart().resume();
        run();
        // On resume the live row, not playing, goes back to STOPPED, and the missing copy no
        // longer counts as downloaded. Tone A, still playing, keeps PLAYING under its asset file
        // name.
        assertEquals(CacheItem.CacheStatus.STOPPED, cache().getItem(LIVE).status);
        assertFalse(cache().isDownloaded(TONE_B));
        assertEquals(CacheItem.CacheStatus.PLAYING, cache().getItem("tone_a.wav").status);
    }

    /**
     * Tone B plays from the cache: the last data source given to the player is the copy's path,
     * and isStreaming is false.
     */
    private void assertPlayingLocalCopy() {
        assertTrue(audio().isPlaying());
        assertEquals("Tone B", audio().getTrackTitle());
        assertFalse(audio().isStreaming());
        assertEquals(DataSource.toDataSource(cache().getFilePath(TONE_B)), played.get(played.size() - 1));
    }
}
