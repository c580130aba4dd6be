/*
 * Drives the Audio622226 screen under Robolectric through its views and menus. The tone asset is
 * served over HTTP as the remote row, and a status page on port 8000 answers from setUp on. The
 * rows are Tone B from the assets, the remote Tone A and Live radio. Sources report 5000 ms and
 * start 100 ms after a tap, so tests idle 100 before checking playback. tearDown sets the
 * manager's current playlist to null between tests.
 */
package com.norteto.ceramah.ustad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio622226 started from its launcher entry and used through its views, menus and row context
 * menu (ScreenHost), with its remote file on 127.0.0.1:8089 and a live stream server with its
 * 7.html status page on 127.0.0.1:8000.
 */
public class Audio622226Test extends ScreenHost<Audio622226> {
    /**
     * Address of the remote row, row 1; the share text and the cache keys use it.
     */
    private static final String REMOTE = "http://127.0.0.1:8089/tone_a.wav";
    private static final int LENGTH = 5000;

    /**
     * Kept so that a test can stop the status server.
     */
    private HttpServer status;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        serveAsset("tone_a.wav");
        // Values in ShoutcastStatus order: 3 current, 1 online, 7 peak, 50 max, 2 unique and 128
        // kbps, then the title.
        status = serve(8000, "/7.html", "text/html", "<html><body>3,1,7,50,2,128,Kuliah Subuh</body></html>");
    }

    @After
    public void tearDown() {
        Audio622226_PlaylistManager.setCurrentPlaylist(null);
    }

    // ---- the screen and its controls ----

    @Test
    public void opensWithItsListThenReloadsItAndRefreshExpandsIt() {
        Audio622226 activity = open();
        assertEquals("Lectures 2", activity.getSupportActionBar().getTitle());
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Tone A", text(row(1).findViewById(R.id.row_title)));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals("No track", text(R.id.track_title));
        // A first open loads and then expands, and the list file is written.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
        assertTrue(app.getFileStreamPath("Audio622226_playlist.json").exists());

        close();
        // Discards the actions caused by closing.
        managerActions();
        open();
        // Reopening loads and saves without expanding; refresh then asks for EXPAND alone.
        assertEquals(List.of("LOAD", "SAVE"), managerActions());
        assertEquals("Live radio", text(row(2).findViewById(R.id.row_title)));
        option(R.id.refresh);
        assertEquals(List.of("EXPAND"), managerActions());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowIt() {
        open();
        row(1).performClick();
        idle(100);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals("Tone A", text(R.id.track_title));
        // A total of 5000 ms shows as "0:05"; one more second of play moves the current time to
        // "0:01".
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        // Dragging to half sets about 2500 ms, within 100; seconds are truncated, so the label
        // shows "0:02".
        drag(seekBar, 0.5f);
        assertEquals(LENGTH / 2, seekBar.getProgress(), 100);
        assertEquals(LENGTH / 2, audio().getPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        idle(100);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        idle(100);
        assertEquals("Tone A", text(R.id.track_title));
        option(R.id.stop);
        assertTrue(audio().isStopped());
        // After stop the title is empty, not "No track" as at the first open.
        assertEquals("", text(R.id.track_title));

        // Another screen's list in the service: next and previous move this list's selection.
        Playlist mine = audio().getPlaylist();
        audio().setPlaylist(new Playlist.PlaylistBuilder("Audio622223", "other")
                .addTracks(new String[] {REMOTE}, new String[] {"X"}, new String[] {""}, new String[] {"REMOTE"}).build());
        click(R.id.next);
        // mine was on index 1, Tone A; next moves it to 2, and two previouses bring it to 0, while
        // the service stays stopped.
        assertEquals(2, mine.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        assertTrue(audio().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreShownAndKept() {
        open();
        // The filters seen before and after turning shuffle on are kept to compare later states
        // with.
        ColorFilter off = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
        ColorFilter on = filter(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(view(R.id.indicator_repeat)));

        // Turning shuffle off restores the inactive filter; repeat all uses the plain repeat icon
        // and the active filter.
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio().getPlaybackOrder());
        assertEquals(off, filter(R.id.indicator_shuffle));
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(view(R.id.indicator_repeat)));
        assertEquals(on, filter(R.id.indicator_repeat));

        // Closing and reopening keeps the modes in the service, the indicators and the checked
        // menu items.
        close();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(on, filter(R.id.indicator_repeat));
        assertEquals(off, filter(R.id.indicator_shuffle));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesTheNowPlayingTextFromMenuAndRow() {
        open();
        row(1).performClick();
        idle(100);
        option(R.id.share);
        // The remote track's share text ends with its address; the asset row's text has none.
        assertEquals("Listening to Tone A " + REMOTE, sharedText());
        choose(0, "Share");
        assertEquals("Listening to Tone B", sharedText());
    }

    @Test
    public void launchIntentWithAutoPlayTrackPlaysIt() {
        // Index 1 is the remote Tone A.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        idle(100);
        assertTrue(audio().isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void setsSoundsThroughThePermissionStepsAndRefusesALiveStream() {
        open();
        // After row 0 goes through the permission steps, row 1 sets the alarm directly; the live
        // row is refused and leaves the notification default unset.
        setRingtoneThroughThePermissionSteps(0, "Tone B");

        choose(1, "Set as alarm sound");
        assertEquals("Tone A is now the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        choose(2, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rotatingWhilePlayingKeepsListTitleAndControls() {
        open();
        row(1).performClick();
        idle(100);
        // Rotation keeps the row count, the title, the pause button and the refresh item.
        rotate();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertNotNull(menu().findItem(R.id.refresh));
    }

    // ---- track info ----

    @Test
    public void liveItemShowsItsServersStatus() {
        open();
        choose(2, "Track info");
        // The row title, a blank line, then the stream's song title; the nonzero online value
        // shows as "online".
        assertEquals("Live radio\n\nKuliah Subuh", dialogText(R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        // Exactly one request reached the status page.
        assertEquals(Map.of("/7.html", 1), hits);
    }

    @Test
    public void otherAnswerOrNoServerShowsTheTitleAlone() {
        // With no server, there is no answer, and the dialog shows the title alone.
        status.stop(0);
        open();
        choose(2, "Track info");
        assertTitleAlone("Live radio");

        serve(8000, "/7.html", "text/html", "<html><body>Not a status page</body></html>");
        choose(2, "Track info");
        assertTitleAlone("Live radio");
        // The page that is not a status page costs one hit. Later opens reuse that result: select
        // starts no task, and even after run() the count stays 1.
        assertEquals(1, (int) hits.get("/7.html"));
        select(2, "Track info");
        assertTrue(tasks.isEmpty());
        run();
        assertTitleAlone("Live radio");
        assertEquals(1, (int) hits.get("/7.html"));
    }

    @Test
    public void assetAndRemoteFileShowArtistAlbumAndYear() {
        // Asset row 0 and remote row 1 show tags read by the info lookups.
        assertFileInfo(0, "Tone B", "tone_b.wav", 1, "Tone A", REMOTE);
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() {
        open();
        select(2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        // Cancelled before run(), the live row's lookup never reached the status server.
        assertTrue(hits.isEmpty());
    }

    @Test
    public void rotatingWithTheDialogOpenShowsItAgain() {
        // Gives the asset source known tags for the dialog to show.
        tag(assetSource("tone_b.wav"), "Ustad B", "Kajian", "2019");
        open();
        choose(0, "Track info");
        rotate();
        // A dialog already shown comes back after rotation with its values.
        assertEquals("Tone B", dialogText(R.id.title_text));
        assertEquals("Ustad B", dialogText(R.id.artist_text));
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        // Turned while it still looks the track up: the lookup starts again and shows it.
        select(0, "Track info");
        rotate();
        assertInfo("Tone B", "Ustad B", "Kajian", "2019");
    }

    // ---- the offline cache from the row context menu ----

    @Test
    public void cachesATrackForOffline() {
        open();
        // The live row offers no save-offline entry.
        assertFalse(contextMenu(2).containsKey("Save offline"));
        choose(1, "Save offline");
        assertTrue(cache().isDownloaded(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getItem(REMOTE).status);
        // The downloaded copy exists and is not empty.
        assertTrue(new File(cache().getFilePath(REMOTE)).length() > 0);
    }

    @Test
    public void streamAndCachePlaysTheLocalCopyAlsoAfterTheScreenClosed() {
        open();
        choose(1, "Play and save offline");
        idle(100);
        assertTrue(audio().isPlaying());
        // The combined action plays from the copy, not from the network.
        assertFalse(audio().isStreaming());
        option(R.id.stop);
        File copy = new File(cache().getFilePath(REMOTE));
        choose(1, "Delete offline copy");
        assertFalse(copy.exists());
        assertFalse(cache().isDownloaded(REMOTE));

        // The screen closes and the player ends before the download is done.
        select(1, "Play and save offline");
        screen.pause().stop().destroy();
        destroy(AudioService.class);
        idle(100);
        // A new player plays Tone A from the downloaded copy, although both the screen and the
        // earlier player have ended.
        assertTrue(audio().isPlaying());
        assertEquals("Tone A", audio().getTrackTitle());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void cancelsADownload() {
        open();
        select(1, "Save offline");
        choose(1, "Cancel download");
        // Cancelling straight after the start leaves the item CANCELLED with no file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(REMOTE).status);
        assertFalse(new File(cache().getFilePath(REMOTE)).exists());
    }

    @Test
    public void playStreamPauseResetAndStopActOnTheRowsTrack() {
        open();
        choose(0, "Play");
        idle(100);
        assertEquals("Tone B", audio().getTrackTitle());
        // Row 1 is not playing, so its menu has no Pause.
        assertFalse(contextMenu(1).containsKey("Pause"));
        choose(0, "Pause");
        assertTrue(audio().isPaused());
        choose(1, "Stream");
        // 1100 ms is 100 to prepare plus a second of play, so Reset has a position to undo.
        idle(1100);
        assertEquals("Tone A", audio().getTrackTitle());
        choose(1, "Reset");
        assertEquals(0, audio().getPosition());
        // After the reset, the current-time label shows "0:00" as well.
        assertEquals("0:00", text(R.id.time_current));
        choose(1, "Stop");
        assertTrue(audio().isStopped());
    }

    @Test
    public void reopeningBringsRowsCacheStateInLine() {
        open();
        choose(1, "Save offline");
        row(1).performClick();
        idle(100);
        // Reopening while Tone A plays keeps its row PLAYING. After stop it is STOPPED but still
        // downloaded, and once the file is deleted the next reopen drops the downloaded mark.
        reopen();
        assertEquals(CacheItem.CacheStatus.PLAYING, cache().getItem(REMOTE).status);
        option(R.id.stop);
        reopen();
        assertEquals(CacheItem.CacheStatus.STOPPED, cache().getItem(REMOTE).status);
        assertTrue(cache().isDownloaded(REMOTE));
        assertTrue(new File(cache().getFilePath(REMOTE)).delete());
        reopen();
        assertFalse(cache().isDownloaded(REMOTE));
    }

    /** The playlist manager's actions started since the last call. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (String intent : started) {
            if (intent.startsWith("Audio622226_PlaylistManager ")) {
                // Keeps the text after the first space, the action name.
                actions.add(intent.substring(intent.indexOf(' ') + 1));
            }
        }
        // Clearing makes the next call report only later starts.
        started.clear();
        return actions;
    }
}
