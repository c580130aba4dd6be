/*
 * Drives the lecture player screen end to end under Robolectric. Each test opens the screen
 * through the host's helpers, acts on rows, buttons, menu options and row context menus, and then
 * checks both the views and the audio service's state. setUp gives every data source the list can
 * play a fixed length and preparation delay, so idle(PREPARING) finishes preparation and idle(n)
 * moves playback on by n milliseconds. Loopback servers answer for the remote file on port 8089
 * and for the stream's status page on port 8000. tearDown clears the static current playlist so
 * that one test's list never carries into the next.
 */
package com.norteto.ceramah.ustad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import com.norteto.ceramah.ustad.CacheItem.CacheStatus;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio622646 started from its launcher entry and used as a person would (ScreenHost): its remote
 * file and live stream are served on loopback at the addresses its track arrays name.
 */
public class Audio622646Test extends ScreenHost<Audio622646> {
    /**
     * Must match the address the screen's track array gives Tone B. setUp derives the cached
     * copy's path from it, and the share text and the cache lookups are keyed on it.
     */
    private static final String REMOTE = "http://127.0.0.1:8089/tone_b.wav";
    /**
     * The live row's address. In the info tests its status page is served on the same port 8000
     * under /7.html.
     */
    private static final String LIVE = "http://127.0.0.1:8000/stream";
    /**
     * Row titles in list order. The indexes 0, 1 and 2 passed to row(), choose() and select()
     * follow this order.
     */
    private static final List<String> ROWS = List.of("Tone A", "Live radio", "Tone B");
    /**
     * 5000 ms, so the total time reads 0:05 and the seek bar's max is 5000.
     */
    private static final int LENGTH = 5000;
    /**
     * Milliseconds the shadow player takes to prepare. Each idle(PREPARING) after a start lets
     * preparation end before playback is checked.
     */
    private static final int PREPARING = 100;

    @Before
    public void setUp() {
        // Robolectric plays no real file: the host names each data source's length.
        String copy = new AudioCacheMap(1, null).createFilePath(REMOTE);
        // Four sources get the same length and delay: the asset track, the remote URL, the live
        // URL and the local copy of the remote file.
        for (DataSource source : new DataSource[] {assetSource("tone_a.wav"), DataSource.toDataSource(REMOTE),
                DataSource.toDataSource(LIVE), DataSource.toDataSource(copy)}) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING));
        }
    }

    @After
    public void tearDown() {
        // The manager's current playlist is static. Without clearing it, the next test would open
        // with this test's list.
        Audio622646_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensWithItsTitleTrackListAndControlsLoadedOrExpanded() {
        Audio622646 activity = open();
        assertEquals("Lectures 3", activity.getSupportActionBar().getTitle().toString());
        assertEquals(ROWS, rows());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // started records each component start the screen made. An EXPAND entry shows the list was
        // built from the track arrays on this first open.
        assertTrue(started.toString(), started.contains("Audio622646_PlaylistManager EXPAND"));

        // Opened again, the list comes from the file the expansion saved.
        restart();
        assertEquals(ROWS, rows());
        assertTrue(started.contains("Audio622646_PlaylistManager LOAD"));
        assertFalse(started.contains("Audio622646_PlaylistManager EXPAND"));

        // Refresh forces EXPAND again, even though a saved list already exists.
        option(R.id.refresh);
        assertTrue(started.contains("Audio622646_PlaylistManager EXPAND"));
        assertEquals(ROWS, rows());
    }

    @Test
    public void tappingRowPlaysItAndTheControlsDriveTheService() {
        open();
        row(0).performClick();
        idle(PREPARING);
        assertPlaying("Tone A");
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying("Tone A");

        // Calls the listener directly with fromUser true, as a drag would. run() then lets the
        // seek reach the service, which reports 3000 ms, shown as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        run();
        assertEquals(3000, audio().getPosition());
        assertEquals("0:03", text(R.id.time_current));

        // Next from row 0 goes to row 1, the live stream. Previous then returns to row 0.
        click(R.id.next);
        idle(PREPARING);
        assertPlaying("Live radio");
        click(R.id.prev);
        idle(PREPARING);
        assertPlaying("Tone A");
        option(R.id.stop);
        assertTrue(audio().isStopped());
        // After stop the title is empty, unlike the "No track" text of a freshly opened screen.
        assertEquals("", text(R.id.track_title));

        // While the service plays another list, next and previous move this list's own selection,
        // which play then starts.
        audio().setPlaylist(new Playlist.PlaylistBuilder("other", null).build());
        // Starting from index 0: next gives 1, next gives 2, and previous gives 1. The selection
        // ends on Live radio, which play then starts.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.play);
        idle(PREPARING);
        assertPlaying("Live radio");
    }

    @Test
    public void shuffleAndRepeatShowOnTheIconsAndOutlastARestart() {
        open();
        // The play button's filter is taken as the active tint. An indicator whose filter equals
        // it shows its mode as on.
        PorterDuffColorFilter active = (PorterDuffColorFilter) filter(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, filter(R.id.indicator_shuffle));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(view(R.id.indicator_repeat)));
        // One tap on repeat selected one-track repeat. The menu's all-tracks option swaps in the
        // plain repeat icon while the icon stays tinted active.
        option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(view(R.id.indicator_repeat)));
        assertEquals(active, filter(R.id.indicator_repeat));
        option(R.id.shuffle_mode_off);
        assertFalse(active.equals(filter(R.id.indicator_shuffle)));
        option(R.id.shuffle_mode_on);

        // After the activity is recreated, both modes come back in the icons, the checked menu
        // items and the service.
        restart();
        assertEquals(active, filter(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(view(R.id.indicator_repeat)));
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
        // The toast names the new state. It says off here because shuffle was switched back on
        // before the restart.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTextFromTheMenuAndARow() {
        open();
        row(0).performClick();
        idle(PREPARING);
        option(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
        // From the context menu, a remote row's share text adds the track's address after its
        // title. The asset track shared from the options menu has its title alone.
        choose(2, "Share");
        assertEquals("Listening to Tone B " + REMOTE, sharedText());
    }

    @Test
    public void launchIntentWithAutoPlayTrackPlaysThatTrack() {
        // AutoPlayTrack is a zero-based row index, so 1 is the live stream.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        idle(PREPARING);
        assertPlaying("Live radio");
    }

    @Test
    public void setsATrackAsRingtoneOrAlarmThroughThePermissionStepsButNoLiveStream() {
        open();
        // Row 0 goes through the permission steps first. Once they are granted, the alarm choice
        // below is set at once.
        setRingtoneThroughThePermissionSteps(0, "Tone A");

        choose(0, "Set as alarm sound");
        assertEquals("Tone A is now the alarm sound", ShadowToast.getTextOfLatestToast());
        choose(1, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // Exactly two SetRingtoneService starts, for the ringtone and the alarm, show that the
        // refused live stream started none.
        assertEquals(2, started.stream().filter(s -> s.startsWith("SetRingtoneService")).count());
    }

    @Test
    public void rotatingKeepsWhatTheScreenShows() {
        open();
        row(0).performClick();
        idle(PREPARING);
        // The service keeps playing while the activity is recreated, and the new views take up its
        // state.
        rotate();
        assertEquals(ROWS, rows());
        assertPlaying("Tone A");
    }

    @Test
    public void liveItemInfoShowsTheStreamServersStatus() {
        // The page body is a comma list read in order: listeners 3, status 1 shown as online, peak
        // 7, max 50, unique 5, bitrate 128, then the song title. The title keeps its own comma, so
        // everything after the sixth field is taken as the title.
        serve(8000, "/7.html", "text/html", "<html><body>3,1,7,50,5,128,Kuliah Subuh, Bagian 2</body></html>");
        open();
        choose(1, "Track info");
        assertEquals("Live radio\n\nKuliah Subuh, Bagian 2", dialogText(R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
    }

    @Test
    public void liveItemInfoShowsTheTitleAloneWithoutAStatusPage() throws Exception {
        open();
        // The stream's server cannot be reached (it drops each connection): the title alone, and
        // the next request asks again.
        ServerSocket dropping = new ServerSocket();
        bind(8000, dropping::bind);
        closeAtEnd(dropping);
        new Thread(() -> {
            try {
                for (Socket connection; (connection = dropping.accept()) != null; ) {
                    // Linger on with a zero timeout makes close reset the connection, so the
                    // client sees it dropped instead of an empty reply.
                    connection.setSoLinger(true, 0);
                    connection.close();
                }
            } catch (IOException closed) {
                // the test is done with it
            }
        }).start();
        liveInfoShowsTheTitleAlone();
        dropping.close();
        // The page now answers, but its body holds no comma list, so again only the title is
        // shown.
        serve(8000, "/7.html", "text/html", "<html><body>Not here</body></html>");
        liveInfoShowsTheTitleAlone();
        liveInfoShowsTheTitleAlone();
        // Of the two lookups against the answering page, only one request arrived. A reply without
        // a status is kept and not fetched again, unlike the dropped connection.
        assertEquals(1, (int) hits.get("/7.html"));
    }

    @Test
    public void fileInfoShowsArtistAlbumAndYearFromTheTags() {
        // Covers an asset row and the remote row, each given by its index, title and source.
        assertFileInfo(0, "Tone A", "tone_a.wav", 2, "Tone B", REMOTE);
    }

    @Test
    public void cancellingTheLookupStopsItAndRotatingKeepsTheInfoShown() {
        serve(8000, "/7.html", "text/html", "<html><body>3,1,7,50,5,128,Kuliah</body></html>");
        open();
        select(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled before run() lets the lookup proceed. No later dialog
        // replaces it, and the status page is never requested.
        progress.cancel();
        run();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(null, hits.get("/7.html"));

        // Tags registered for the asset source give the info dialog an artist, album and year to
        // show.
        tag(assetSource("tone_a.wav"), "Ustad A", "Kuliah", "2019");
        choose(0, "Track info");
        rotate();
        // After rotation the info dialog belongs to the new activity instance, not the destroyed
        // one.
        assertSame(activity(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertInfo("Tone A", "Ustad A", "Kuliah", "2019");
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        // Turned while it still looks the track up: the lookup starts again and shows it.
        select(0, "Track info");
        rotate();
        assertInfo("Tone A", "Ustad A", "Kuliah", "2019");
    }

    @Test
    public void cachesATrackForOfflineDeletesItsCopyAndCancelsADownload() throws Exception {
        byte[] track = serveAsset("tone_b.wav");
        open();
        choose(2, "Save offline");
        // The cache map gives the copy's path for REMOTE. Its bytes must equal what the loopback
        // server sent.
        File copy = new File(cache().getFilePath(REMOTE));
        assertTrue(cache().isDownloaded(REMOTE));
        assertEquals(CacheStatus.DOWNLOADED, cache().getItem(REMOTE).status);
        assertArrayEquals(track, Files.readAllBytes(copy.toPath()));

        choose(2, "Delete offline copy");
        assertFalse(copy.exists());
        assertFalse(cache().isDownloaded(REMOTE));

        // Cancelled while it waits for the downloader: it never reaches the server.
        select(2, "Save offline");
        choose(2, "Cancel download");
        assertEquals(CacheStatus.CANCELLED, cache().getItem(REMOTE).status);
        assertFalse(copy.exists());
        // The single hit is from the first save. The cancelled save added none.
        assertEquals(1, (int) hits.get("/tone_b.wav"));
    }

    @Test
    public void streamAndCachePlaysTheLocalCopyAlsoAfterTheScreenClosed() {
        serveAsset("tone_b.wav");
        open();
        choose(2, "Play and save offline");
        idle(PREPARING);
        assertPlaying("Tone B");
        // isStreaming false shows that the local copy plays, not the URL.
        assertFalse(audio().isStreaming());

        // Already saved: the copy plays again, with no new download.
        option(R.id.stop);
        // Cleared so that the check below sees only starts made by this second play.
        started.clear();
        choose(2, "Play and save offline");
        idle(PREPARING);
        assertPlaying("Tone B");
        assertFalse(audio().isStreaming());
        assertFalse(started.stream().anyMatch(start -> start.startsWith("FileDownloader")));

        // The copy is gone and the screen closes before the new download ends; the service,
        // stopped and unbound, is gone too: the new one has the manager load the list first.
        option(R.id.stop);
        assertTrue(new File(cache().getFilePath(REMOTE)).delete());
        select(2, "Play and save offline");
        // The activity is paused, stopped and destroyed before the preparation time passes, and
        // then the service is destroyed as well.
        screen.pause().stop().destroy();
        destroy(AudioService.class);
        started.clear();
        // Lets the pending download and preparation run. The new service has the manager load the
        // list before it plays the copy.
        idle(PREPARING);
        assertTrue(started.contains("Audio622646_PlaylistManager LOAD"));
        assertEquals("Tone B", audio().getTrackTitle());
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void playStreamPauseResetAndStopFromTheContextMenuActOnTheRowsTrack() {
        open();
        choose(0, "Play");
        idle(PREPARING);
        assertPlaying("Tone A");
        choose(2, "Stream");
        idle(PREPARING);
        assertPlaying("Tone B");
        // Pause is offered only on the row the service plays, so row 0's menu lacks it while row 2
        // plays.
        assertFalse(contextMenu(0).containsKey("Pause"));
        // Two seconds of playback give Reset a position to bring back to 0.
        idle(2000);
        choose(2, "Pause");
        assertTrue(audio().isPaused());
        choose(2, "Reset");
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        choose(2, "Stop");
        assertTrue(audio().isStopped());
    }

    @Test
    public void reopeningBringsEachRowsCacheStateInLineWithDiskAndPlayer() {
        serveAsset("tone_b.wav");
        open();
        choose(2, "Save offline");
        row(2).performClick();
        idle(PREPARING);
        // Reopening must bring each row's cache state in line with the player. The saved row 2 is
        // playing, so its item is PLAYING.
        reopen();
        assertEquals(CacheStatus.PLAYING, cache().getItem(REMOTE).status);

        // Another track plays now and the copy is lost from the disk.
        row(0).performClick();
        idle(PREPARING);
        assertTrue(new File(cache().getFilePath(REMOTE)).delete());
        reopen();
        // With the file deleted and row 0 playing, row 2 turns STOPPED and not downloaded. The
        // asset row, keyed by its file name, is PLAYING.
        assertEquals(CacheStatus.STOPPED, cache().getItem(REMOTE).status);
        assertFalse(cache().isDownloaded(REMOTE));
        assertEquals(CacheStatus.PLAYING, cache().getItem("tone_a.wav").status);
    }

    /**
     * Checks that service and screen agree: the playing flag, the title in both places, and the
     * pause button shown in place of play.
     */
    private void assertPlaying(String title) {
        assertTrue(audio().isPlaying());
        assertEquals(title, audio().getTrackTitle());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    /**
     * Opens the live row's info and expects only its title. It then closes the dialog with the
     * positive button so that the next call starts afresh.
     */
    private void liveInfoShowsTheTitleAlone() {
        choose(1, "Track info");
        assertTitleAlone("Live radio");
        clickDialogButton(Dialog.BUTTON_POSITIVE);
    }
}
