package com.norteto.ceramah.ustad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.norteto.ceramah.ustad.CacheItem.CacheStatus;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio622651 started through its launcher intent and used as a person would, with AudioService
 * and AudioCacheService bound and the services it starts run as Android would. Its list holds two
 * asset tracks only (no remote file, no live stream), so the jobs that need one of those (live
 * and remote track info, downloads, a live stream refused as ringtone) are not reachable here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio622651Test {
    private static final String[] ASSETS = {"tone_a.wav", "tone_b.wav"};
    private static final int LENGTH = 60000;
    private static final int PREPARING = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> background = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio622651> screen;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The host's part: the tracks' media info and tags, storage, and background threads run
        // when the test says so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < ASSETS.length; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd(ASSETS[i]);
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustad " + i);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kajian " + i);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "201" + i);
        }
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable("com.norteto.ceramah.ustad.audio.action.START", audio.get());
        bindable("com.norteto.ceramah.ustad.AudioCache.action.START", cache.get());
        open(null);
    }

    @After
    public void tearDown() {
        close();
        audio.destroy();
        cache.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        assertEquals("Lectures 4", activity().getSupportActionBar().getTitle());
        assertEquals("Tone A", text(row(0).findViewById(R.id.row_title)));
        assertEquals("Another short tone from the assets", text(row(1).findViewById(R.id.row_description)));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("No track", text(view(R.id.track_title)));
        assertEquals("0:00", text(view(R.id.time_current)));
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
        play();
        assertNowPlaying("Tone B", 1);
        assertEquals("1:00", text(view(R.id.time_total)));
        assertEquals(LENGTH, seekBar().getMax());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        later(2000);
        assertEquals("0:02", text(view(R.id.time_current)));
        assertEquals(2, seekBar().getProgress() / 1000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertNowPlaying("Tone B", 1);

        drag(seekBar(), 0.5f);
        assertTrue(seekBar().getProgress() > 2000);
        assertEquals(seekBar().getProgress(), audio.get().getPosition());
        assertEquals(TimeFormat.format(seekBar().getProgress()), text(view(R.id.time_current)));

        click(R.id.next);
        play();
        assertNowPlaying("Tone A", 0);
        click(R.id.prev);
        play();
        assertNowPlaying("Tone B", 1);

        activity().onOptionsItemSelected(menu().findItem(R.id.stop));
        idle();
        assertTrue(audio.get().isStopped());
        assertEquals("", text(view(R.id.track_title)));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // Another screen's list in the service: next and previous move this list's selection,
        // which play then starts.
        audio.get().setPlaylist(new Playlist.PlaylistBuilder("Other", "Other").addTracks(
                new String[] {"tone_a.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"}).build());
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(audio.get().isStopped());
        click(R.id.play);
        play();
        assertNowPlaying("Tone A", 0);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreShownAndKeptAcrossARestart() {
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertFalse(shuffleOff.equals(shuffle.getColorFilter()));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertIcon(R.drawable.ic_repeat_one_black_24dp, view(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

        activity().onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        activity().onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_off));
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertIcon(R.drawable.ic_repeat_black_24dp, view(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        Object repeatAll = ((ImageView) view(R.id.indicator_repeat)).getColorFilter();
        activity().onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_on));

        close();
        open(null);
        assertIcon(R.drawable.ic_repeat_black_24dp, view(R.id.indicator_repeat));
        assertEquals(repeatAll, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertFalse(shuffleOff.equals(((ImageView) view(R.id.indicator_shuffle)).getColorFilter()));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void sharesTheNowPlayingTextFromTheMenuAndFromARow() {
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", sharedText());
        row(1).performClick();
        play();
        activity().onOptionsItemSelected(menu().findItem(R.id.share));
        assertEquals("Listening to Tone B", sharedText());
    }

    @Test
    public void aLaunchIntentWithAutoPlayTrackPlaysThatTrack() {
        close();
        open(1);
        play();
        assertNowPlaying("Tone B", 1);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // First the write-settings step: asked, then granted on the settings screen.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.findViewById(android.R.id.message)));
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity()).receiveResult(settings, 0, null);
        // Then storage, asked at run time.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity()).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity().onRequestPermissionsResult(shadowOf(activity()).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Tone A is now the ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both granted, the other kinds are set at once.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Tone B is now the notification sound", ShadowToast.getTextOfLatestToast());
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Tone B is now the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotatingKeepsWhatTheScreenShows() {
        row(1).performClick();
        play();
        later(2000);
        click(R.id.pause);
        rotate();
        assertEquals("Tone B", text(view(R.id.track_title)));
        assertEquals("0:02", text(view(R.id.time_current)));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertIcon(R.drawable.ic_control_pause, row(1).findViewById(R.id.row_state));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsArtistAlbumAndYearAlsoAcrossRotations() {
        pick(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // Rotating while it looks the track up starts the lookup again and then shows it.
        rotate();
        assertTrackInfo("Tone A", "Ustad 0", "Kajian 0", "2010", "A short tone from the assets");
        rotate();
        assertTrackInfo("Tone A", "Ustad 0", "Kajian 0", "2010", "A short tone from the assets");
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        pick(1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        idle();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void contextMenuPlayStreamPauseResetAndStopActOnTheRowsTrack() {
        contextMenu(1, R.string.audio_context_menu_play);
        play();
        assertNowPlaying("Tone B", 1);
        // Pause and stop are offered on the row the service plays; an asset track is no download.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Cancel download", "Play", "Stream", "Reset", "Delete offline copy"), contextMenuTitles(0));
        later(3000);
        contextMenu(1, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        contextMenu(1, R.string.audio_context_menu_reset);
        assertEquals(0, audio.get().getPosition());
        assertEquals("0:00", text(view(R.id.time_current)));
        contextMenu(1, R.string.audio_context_menu_stream);
        assertNowPlaying("Tone B", 1);
        contextMenu(1, R.string.audio_context_menu_stop);
        assertTrue(audio.get().isStopped());
        contextMenu(0, R.string.audio_context_menu_stream);
        play();
        assertNowPlaying("Tone A", 0);
    }

    @Test
    public void reopeningBringsEachRowsCacheStateInLineWithThePlayer() {
        row(0).performClick();
        play();
        close();
        open(null);
        assertEquals(CacheStatus.PLAYING, cache.get().getItem("tone_a.wav").status);
        click(R.id.next);
        play();
        click(R.id.pause);
        close();
        open(null);
        assertEquals(CacheStatus.STOPPED, cache.get().getItem("tone_a.wav").status);
        assertEquals(CacheStatus.PAUSED, cache.get().getItem("tone_b.wav").status);
    }

    // --- helpers ---

    private void bindable(String action, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    /** Starts the screen from its launcher entry, with AutoPlayTrack when track is given. */
    private void open(Integer track) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio622651.class.getName());
        if (track != null) {
            launch.putExtra("AutoPlayTrack", track);
        }
        screen = Robolectric.buildActivity(Audio622651.class, launch).setup();
        idle();
    }

    private void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
            idle();
        }
    }

    /** Turns the device; the managed dialogs open then (ManagedDialogs) come back on the new screen. */
    private void rotate() {
        boolean landscape = activity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        screen.recreate();
        idle();
    }

    private Audio622651 activity() {
        return screen.get();
    }

    /** Runs what was started meanwhile and the background tasks, then the main looper, till quiet. */
    private void idle() {
        boolean more = true;
        while (more) {
            shadowOf(getMainLooper()).idle();
            more = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
                start(intent);
            }
            for (; !background.isEmpty(); more = true) {
                background.remove(0).run();
            }
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (String.valueOf(intent.getAction()).endsWith(".action.START")) {
            // The screen binds with START; Robolectric records a bind here too, which runs no command.
            return;
        }
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else {
            try {
                @SuppressWarnings("unchecked")
                Class<android.app.IntentService> type = (Class<android.app.IntentService>) Class.forName(name);
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void later(int ms) {
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    private void play() {
        later(PREPARING);
    }

    private View view(int id) {
        return activity().findViewById(id);
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        idle();
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private SeekBar seekBar() {
        return (SeekBar) view(R.id.seekbar);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The options menu as the toolbar holds it after the screen filled it. */
    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void drag(View view, float fraction) {
        float x = view.getWidth() * fraction;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
        }
        idle();
    }

    private void assertNowPlaying(String title, int index) {
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals(title, audio.get().getCurrentItem().title);
        assertEquals(index, audio.get().getPlaylist().getCurrentIndex());
        assertEquals(title, text(view(R.id.track_title)));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    private void assertIcon(int drawable, View image) {
        assertEquals(drawable, shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
    }

    private void assertTrackInfo(String title, String artist, String album, String year, String description) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View sheet = info.findViewById(R.id.scrollview);
        assertEquals(title, text(sheet.findViewById(R.id.title_text)));
        assertEquals(artist, text(sheet.findViewById(R.id.artist_text)));
        assertEquals(album, text(sheet.findViewById(R.id.album_text)));
        assertEquals(year, text(sheet.findViewById(R.id.year_text)));
        assertEquals(description, text(sheet.findViewById(R.id.description_text)));
        assertEquals(View.GONE, sheet.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private String sharedText() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row; returns the context menu shown as a dialog of menu items. */
    private AlertDialog longPress(int position) {
        assertTrue(row(position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> contextMenuTitles(int position) {
        AlertDialog menu = longPress(position);
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        menu.dismiss();
        return titles;
    }

    /** Long-presses the row and taps the context menu entry with this title. */
    private void pick(int position, int title) {
        int index = contextMenuTitles(position).indexOf(app.getString(title));
        assertTrue("no context menu entry " + app.getString(title), index >= 0);
        shadowOf(longPress(position)).clickOnItem(index);
    }

    private void contextMenu(int position, int title) {
        pick(position, title);
        idle();
    }
}
