/*
 * Drives the two-track asset screen end to end under Robolectric. setUp gives each asset a 60000
 * ms length, a 100 ms preparation and artist, album and year tags, then opens the screen, so every
 * test starts on a fresh, stopped screen. Tests act through rows, buttons, menu options and row
 * context menus, and check views and service state, also across rotation and close-and-reopen.
 * assertNowPlaying compares the service's playback state, title and current index with what the
 * screen shows.
 */
package com.norteto.ceramah.ustad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import com.norteto.ceramah.ustad.CacheItem.CacheStatus;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio622651 started through its launcher intent and used as a person would (ScreenHost). Its
 * list holds two asset tracks only (no remote file, no live stream), so the jobs that need one of
 * those (live and remote track info, downloads, a live stream refused as ringtone) are not
 * reachable here.
 */
public class Audio622651Test extends ScreenHost<Audio622651> {
    /**
     * Asset file names in row order. Index i also picks the tag values, so row 0 gets "Ustad 0",
     * "Kajian 0" and "2010".
     */
    private static final String[] ASSETS = {"tone_a.wav", "tone_b.wav"};
    /**
     * 60000 ms reads as 1:00 in the total time.
     */
    private static final int LENGTH = 60000;
    /**
     * Preparation delay. idle(PREPARING) after each start lets preparation end.
     */
    private static final int PREPARING = 100;

    @Before
    public void setUp() {
        // The tracks' media info and tags.
        for (int i = 0; i < ASSETS.length; i++) {
            DataSource source = assetSource(ASSETS[i]);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING));
            // The year is "201" followed by the index: 2010 for row 0 and 2011 for row 1.
            tag(source, "Ustad " + i, "Kajian " + i, "201" + i);
        }
        // Because the screen is opened here, tests that need a launch intent close it first.
        open();
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        assertEquals("Lectures 4", activity().getSupportActionBar().getTitle());
        assertEquals("Tone A", text(row(0).findViewById(R.id.row_title)));
        assertEquals("Another short tone from the assets", text(row(1).findViewById(R.id.row_description)));
        assertEquals(2, recycler().getAdapter().getItemCount());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Two asset tracks are no expandable list: built at once, no manager load, no refresh.
        Menu menu = menu();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void tappingARowPlaysItThenPausePlayStopNextPreviousAndSeek() {
        row(1).performClick();
        idle(PREPARING);
        assertNowPlaying("Tone B", 1);
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        // Only the row being played shows its state icon.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Progress is in milliseconds, so two seconds give 2000, shown as 0:02.
        assertEquals(2, seekBar.getProgress() / 1000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertNowPlaying("Tone B", 1);

        // A drag to half the bar lands past 2000 ms. The service takes that exact position, and
        // the current time shows it formatted.
        drag(seekBar, 0.5f);
        assertTrue(seekBar.getProgress() > 2000);
        assertEquals(seekBar.getProgress(), audio().getPosition());
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        // With two rows, next from row 1 wraps to row 0, and previous goes back to row 1.
        click(R.id.next);
        idle(PREPARING);
        assertNowPlaying("Tone A", 0);
        click(R.id.prev);
        idle(PREPARING);
        assertNowPlaying("Tone B", 1);

        option(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // Another screen's list in the service: next and previous move this list's selection,
        // which play then starts.
        audio().setPlaylist(new Playlist.PlaylistBuilder("Other", "Other").addTracks(
                new String[] {"tone_a.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"}).build());
        // Starting from index 1: next gives 0, next gives 1, and previous gives 0. Moving the
        // selection leaves the service stopped until play starts Tone A.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(audio().isStopped());
        click(R.id.play);
        idle(PREPARING);
        assertNowPlaying("Tone A", 0);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreShownAndKeptAcrossARestart() {
        // Read before any tap, as the inactive shuffle tint.
        ColorFilter shuffleOff = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertFalse(shuffleOff.equals(filter(R.id.indicator_shuffle)));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(view(R.id.indicator_repeat)));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        assertEquals(shuffleOff, filter(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(view(R.id.indicator_repeat)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // Kept as the tint for repeat all, to compare with after the reopen.
        ColorFilter repeatAll = filter(R.id.indicator_repeat);
        option(R.id.shuffle_mode_on);

        // close() then open() builds a new screen. The modes must come back from what was kept,
        // not from the old views.
        close();
        open();
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(view(R.id.indicator_repeat)));
        assertEquals(repeatAll, filter(R.id.indicator_repeat));
        assertFalse(shuffleOff.equals(filter(R.id.indicator_shuffle)));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void sharesTheNowPlayingTextFromTheMenuAndFromARow() {
        // Sharing from row 0's menu works before anything plays. The options menu's share later
        // names the playing row.
        choose(0, "Share");
        assertEquals("Listening to Tone A", sharedText());
        row(1).performClick();
        idle(PREPARING);
        option(R.id.share);
        assertEquals("Listening to Tone B", sharedText());
    }

    @Test
    public void aLaunchIntentWithAutoPlayTrackPlaysThatTrack() {
        // The screen opened by setUp is closed so that the new launch carries the extra.
        close();
        open(new Intent().putExtra("AutoPlayTrack", 1));
        idle(PREPARING);
        assertNowPlaying("Tone B", 1);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        setRingtoneThroughThePermissionSteps(0, "Tone A");

        // With both granted, the other kinds are set at once.
        choose(1, "Set as notification sound");
        assertEquals("Tone B is now the notification sound", ShadowToast.getTextOfLatestToast());
        choose(1, "Set as alarm sound");
        assertEquals("Tone B is now the alarm sound", ShadowToast.getTextOfLatestToast());
        // The alarm choice reaches the system's default alarm setting, not only the toast.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotatingKeepsWhatTheScreenShows() {
        row(1).performClick();
        idle(PREPARING);
        idle(2000);
        // Paused at two seconds, so the rotated screen must show that paused state rather than a
        // fresh one.
        click(R.id.pause);
        rotate();
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // The paused row shows the pause icon, and the other row's state view is invisible.
        assertEquals(R.drawable.ic_control_pause, drawable(row(1).findViewById(R.id.row_state)));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsArtistAlbumAndYearAlsoAcrossRotations() {
        select(0, "Track info");
        // The lookup shows a progress dialog first. Rotating before the lookup ends must still
        // reach the info.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Rotating while it looks the track up starts the lookup again and then shows it.
        rotate();
        assertInfo("Tone A", "Ustad 0", "Kajian 0", "2010");
        assertEquals("A short tone from the assets", dialogText(R.id.description_text));
        // A second rotation with the info already shown keeps the same content.
        rotate();
        assertInfo("Tone A", "Ustad 0", "Kajian 0", "2010");
        assertEquals("A short tone from the assets", dialogText(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        select(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        // run() lets queued work proceed. The cancelled lookup shows nothing after the progress
        // dialog.
        run();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void contextMenuPlayStreamPauseResetAndStopActOnTheRowsTrack() {
        choose(1, "Play");
        idle(PREPARING);
        assertNowPlaying("Tone B", 1);
        // Pause and stop are offered on the row the service plays; an asset track is no download.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Cancel download", "Play", "Stream", "Reset", "Delete offline copy"), new ArrayList<>(contextMenu(0).keySet()));
        // Three seconds of playback give Reset a position to clear.
        idle(3000);
        choose(1, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        choose(1, "Reset");
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        // Stream on the row already loaded plays it again with no idle for preparation.
        choose(1, "Stream");
        assertNowPlaying("Tone B", 1);
        choose(1, "Stop");
        assertTrue(audio().isStopped());
        // After stop, the other row needs a full preparation before it plays.
        choose(0, "Stream");
        idle(PREPARING);
        assertNowPlaying("Tone A", 0);
    }

    @Test
    public void reopeningBringsEachRowsCacheStateInLineWithThePlayer() {
        row(0).performClick();
        idle(PREPARING);
        close();
        open();
        // Closed and reopened while row 0 plays, so its cache item is PLAYING.
        assertEquals(CacheStatus.PLAYING, cache().getItem("tone_a.wav").status);
        click(R.id.next);
        idle(PREPARING);
        click(R.id.pause);
        close();
        open();
        // After next and pause, the first row is STOPPED and the second PAUSED.
        assertEquals(CacheStatus.STOPPED, cache().getItem("tone_a.wav").status);
        assertEquals(CacheStatus.PAUSED, cache().getItem("tone_b.wav").status);
    }

    /**
     * Checks the service's state, current item title and playlist index against the screen's title
     * and the pause button shown in place of play.
     */
    private void assertNowPlaying(String title, int index) {
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals(title, audio().getCurrentItem().title);
        assertEquals(index, audio().getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }
}
