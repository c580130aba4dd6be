/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat controls
 * and a seek bar, and drives a bound AudioService by sending it action intents while a bound
 * AudioCacheService records which tracks have cached copies. The playlist is built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded from a saved JSON file or
 * expanded by Audio622226_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver and are merged into the service's playlist. onStart binds both services
 * and registers three receivers, and onStop saves the playlist and undoes those bindings and
 * registrations, so the two methods must stay paired. Long-press actions set system sounds after
 * the needed write-settings and storage grants, manage the cache, control playback and open a
 * track info dialog filled by a background task. Repeat and shuffle choices are kept in shared
 * preferences and applied to both the activity's and the service's playlist.
 */
package com.norteto.ceramah.ustad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as both the item click listener and
 * the context menu creator of AudioListAdapter, which is why refreshList passes this three times
 * when it builds the adapter. Playback itself lives in AudioService; this class hands it a
 * Playlist, sends it action intents and mirrors its state on screen.
 */
public class Audio622226 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    /**
     * Every context menu entry is added with this same order value; the group id carries the
     * action and the item id carries the row position.
     */
    private static final int MENU_ITEM_ORDER = 0;

    private static final java.lang.String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Name of the shared preferences file opened by getAppPrefs. The two keys below hold enum
     * names written with name() and read back with valueOf, so a stored string that is not a
     * constant of Playlist.RepeatMode or Playlist.PlaybackOrder makes valueOf throw
     * IllegalArgumentException.
     */
    private static final java.lang.String PREFS_NAME = "com.norteto.ceramah.ustad." + "AudioActivity";
    private static final java.lang.String PREFS_REPEAT = "REPEAT_MODE";
    private static final java.lang.String PREFS_SHUFFLE = "PLAYLIST_MODE";
    /**
     * -1 until onCreate asks DefaultNames for an id; both share actions pass it to
     * DefaultNames.getDefaultName when the now-playing text comes out empty.
     */
    int defaultNameId = -1;

    // context menu groups
    private final static int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as runtime permission request
     * codes in setSoundWithPermission, and onRequestPermissionsResult switches on the same values
     * to pick the sound type; a request code other than these three goes to the base class.
     */
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_SHARE = 4;

    /**
     * onContextItemSelected dispatches on the group id alone, so every group value here, 1 to 4, 6
     * and 11 to 19, has to stay distinct.
     */
    private final static int CONTEXT_MENU_STREAM_CACHE = 11;                    // stream and cache the file
    private final static int CONTEXT_MENU_CACHE = 12;                           // cache the file for later
    private final static int CONTEXT_MENU_CANCEL_CACHE = 13;                    // cancel caching the file
    private final static int CONTEXT_MENU_PLAY = 14;                            // play the track
    private final static int CONTEXT_MENU_STREAM = 15;                          // stream the track
    private final static int CONTEXT_MENU_PAUSE = 16;                           // pause the track
    private final static int CONTEXT_MENU_STOP = 17;                            // stop the track
    private final static int CONTEXT_MENU_RESET = 18;                           // reset the track
    private final static int CONTEXT_MENU_DELETE_CACHE = 19;                    // delete the item from the cache

    /**
     * Checked before the switch in onContextItemSelected, because it opens a dialog instead of
     * acting on the track directly.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: onCreateDialog builds a dialog the first time its id is shown and
     * onPrepareDialog runs before each showing. The loading dialog is removed with removeDialog
     * after each lookup, so the next request creates it again and its onPrepareDialog starts a
     * fresh lookup.
     */
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    // maximum age of a saved playlist file (24 hours)
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its user here.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // the toolbar color for the music controls
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. updatePlaybackUi and the service receiver compare it with
     * the no_track string to decide whether the title may be replaced, and it is saved and
     * restored across recreation.
     */
    private String statusText;

    // player service
    private AudioService audioService;
    /**
     * Null whenever the receiver is not registered; onStart creates and registers it only while
     * null and onStop unregisters it and sets it back to null, so a second onStart cannot register
     * it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // cache service
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Context actions that need the cache check for null and,
     * for download and delete, fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started from cacheConnection once the cache file is merged, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // track info
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows. showTrackInfo,
     * AssetTrackInfoListener and AssetErrorRunnable write them, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation. They are package-private so
     * the static nested listener classes can set them through their owner reference.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, null otherwise. onContextItemSelected sets it before
     * showing the loading dialog, onPrepareDialog reads it to choose the lookup, and it is saved
     * as a parcelable so a recreated activity knows a lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose status lookup timed out or returned a bad page, written by
     * RemoteTrackInfoListener.onError. It is volatile so a write from any thread is seen by the
     * next read; isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true the list comes
     * from the playlist manager service, onRestart reloads or re-expands it and onStop saves it;
     * when false onCreate builds it directly.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    // true while the activity is being recreated for a configuration change
    private boolean retainingConfig;

    // recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh item, or null before the menu exists or when refreshNeeded was false and
     * the item was removed.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved and
     * restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be up. The dialog's OK and cancel handlers
     * clear it, and a restored true value makes onCreate load the saved playlist with a max age of
     * 0 instead of PLAYLIST_MAX_AGE_MILLISECS.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. After onServiceConnected finds the service holding the same
     * playlist it becomes that very object, so index and state changes made by the service show up
     * here too.
     */
    private Playlist playlist;
    private AudioInfoLoader pendingLoader;

    // views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById on first use; onStop sets titleView and
     * seekBar back to null so they are found again when the activity returns.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // saved track item to be set as system sound
    private int pendingRequestType = -1;
    /**
     * -1 means no request is waiting. The group id and row position are stored before any
     * permission prompt, because the answer arrives later in onRequestPermissionsResult or
     * onActivityResult, and both are reset to -1 once the request is done or declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, with only its text replaced on later calls.
     */
    private Toast toast = null;

    // default control colors until the theme colors are known
    private int primaryColor = ThemeUtils.FALLBACK_COLOR;
    /**
     * Both stay at ThemeUtils.FALLBACK_COLOR until applyThemeColors resolves them. primaryColor
     * tints the active controls and secondaryColor the shuffle and repeat indicators when their
     * mode is off.
     */
    private int secondaryColor = ThemeUtils.FALLBACK_COLOR;

    /**
     * bindRequested turns true when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, and onStart binds only when neither is, which
     * keeps binds and unbinds paired.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // indicate whether alarm_sound, ringtone, or notification_sound values should be included in context menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * All true here; onCreateItemContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // blinker
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
     * the loading dialog use it to defer dialog changes until the current call returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index taken from the launch intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference points to the service instance.
            // updatePlaybackUi runs before the playlist is handed over, so the controls first
            // reflect whatever the service was already doing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist gets the time display blinking here, since
            // the Paused broadcast that otherwise starts it came before this activity connected.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    // it was paused
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service receives this activity's playlist with startIndex 0 and
                // autoStart off, so handing over the list does not start playback by itself.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object and gives it to the adapter, so rows show the service's
                    // current track and state. A different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack wins over autoPlayFirst; both are cleared so a later
                // reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are drawn once the service exists, since getShuffleMode and
            // getRepeatMode can fall back to it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The current cache file is set before the activity's own cache file is merged in, and
            // the sync task starts only after the merge so it sees the merged entries. The task
            // gets this activity explicitly through its activity field.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622226_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio622226.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible; nothing happens before
     * the time view has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    // progress UI updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service or a seek bar the updater stops here and does not reschedule
            // itself.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int msec = audioService.getPosition();
            // A position of -1 means the service has none; the progress bar clamps the -1 to its
            // minimum of 0 and the text shows 0:00.
            if (msec != -1) {
                seekBar.setProgress(msec);
                setCurrentTimeText(TimeFormat.format(msec));
            }
            else {
                seekBar.setProgress(msec);
                setCurrentTimeText("0:00");
            }
            // Rescheduling happens only while the service reports playing, so a pause or stop ends
            // the once-a-second loop; updatePlaybackUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Example: title "A", artist "B", no album, year "2000" gives "A (B, 2000)". A remote item gets
     * a space and its uri appended. With no title the uri alone is used. The result always passes
     * through the listening_to string, so a null item still yields that text with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem musicItem) {
        String status = "";
        if (musicItem != null && musicItem.title != null && musicItem.title.length() > 0) {
            String artist = musicItem.artist;
            String album = musicItem.album;
            String year = musicItem.year;
            // Null and empty strings both count as absent for artist, album and year.
            boolean hasArtist = ! (artist == null || artist.length() <= 0);
            boolean hasAlbum = ! (album == null || album.length() <= 0);
            boolean hasYear = ! (year == null || year.length() <= 0);
            boolean hasData = hasArtist || hasAlbum || hasYear;
            if (hasData) {
                status = musicItem.title + " (";
                if (hasArtist) {
                    status += artist;
                    if (hasAlbum) {
                        status += ", " + album;
                    }
                    if (hasYear) {
                        status += ", " + year;
                    }
                } else {
                    // With no artist the parentheses start at the album, and with neither only the
                    // year goes in, e.g. title "T", album "X", year "1999" gives "T (X, 1999)",
                    // while year "1999" alone gives "T (1999)".
                    if (hasAlbum) {
                        status += album;
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            status += year;
                        }
                    }
                }
                status += ")";
            }
            else {
                status = musicItem.title;
            }
            if (musicItem.isRemote()) {
                if (status.length() > 0) {
                    status += " ";
                }
                status += musicItem.uri;
            }
        }
        else if (musicItem != null && musicItem.uri != null && musicItem.uri.length() > 0) {
            status = musicItem.uri;
        }
        return getString(R.string.listening_to, status);
    }

    // runtime permission for writing the sound file
    private void setSoundWithPermission(int requestType, int index) {
        // The request is recorded before the permission check, because the rationale dialog and
        // the system prompt answer later and read these fields.
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // should show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the menu group, so
                                        // onRequestPermissionsResult knows which sound type to set
                                        // and reads the row from pendingTrackIndex.
                                        ActivityCompat.requestPermissions(Audio622226.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Both the negative button and any other choice drop the
                                        // pending request; dismissing the dialog does the same
                                        // through the cancel listener below.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }

            // cannot show rationale
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {
            // Permission already granted: the menu group maps to its RingtoneManager type and the
            // sound is set at once, while a group other than the three sound groups does nothing.
            // The pending fields are cleared afterwards because no callback will read them.
            switch (requestType) {
                case CONTEXT_MENU_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylistFile(long maxAgeMilliseconds) {
        // Asks Audio622226_PlaylistManager to load the saved JSON playlist. The reply comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
        // the latter leads to expandPlaylist. onCreate passes PLAYLIST_MAX_AGE_MILLISECS or 0,
        // onRestart passes PLAYLIST_MAX_AGE_MILLISECS, and the manager applies the limit.
        Intent loadIntent = new Intent("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.LOAD", null, this, Audio622226_PlaylistManager.class);
        loadIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", "Audio622226_playlist.json");
        loadIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastStatus shoutcastStatus) {
        // Takes the stream lookup result from RemoteTrackInfoListener.onLoaded and, with
        // ShoutcastStatus.empty(), is also called directly by onPrepareDialog. The lookup state is
        // cleared at once, while all view and dialog work is posted to the handler so it runs
        // after the caller returns.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String metaInfoString;
                    // Status lines are built only when the status is non-null and is not the
                    // instance ShoutcastStatus.empty() returns, compared with !=.
                    if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
                        String lineEnding = System.getProperty("line.separator");

                        // shoutcast title
                        boolean hasShoutcastTitle = shoutcastStatus.getSongTitle().length() > 0;
                        if (hasShoutcastTitle) {
                            // The song title goes two lines under the item title, e.g. "Station",
                            // a blank line, then "Song".
                            trackInfoTitle = item.title + lineEnding + lineEnding + shoutcastStatus.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero online counts as online.
                        boolean serverOnline = shoutcastStatus.online != 0;
                        String serverStatus = getString(serverOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines joined by the platform line separator: online state, current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        metaInfoString = serverStatus + lineEnding +
                                getString(R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) + lineEnding +
                                getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners) + lineEnding +
                                getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners) + lineEnding +
                                getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        metaInfoString = "";
                    }
                    trackInfoShoutcast = metaInfoString;
                    // Streams carry no artist, album or year here; the empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // show the dialog
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        // SEQUENTIAL and any other order set the shuffle drawable tinted with secondaryColor.
        // SHUFFLE only changes the tint to primaryColor and keeps whatever drawable the button
        // already shows.
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (playbackOrder) {
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicatorShuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String successMessage) {
        // The order is set on both the activity's and the service's playlist, each shuffled when
        // SHUFFLE is chosen.
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                // When the service's playlist has the same tracks as the activity's, for instance
                // because onServiceConnected made them one object, it is not shuffled a second
                // time.
                if (playlist == null || ! audioPlaylist.hasSameTracks(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playbackOrder);

        // save
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so getSavedShuffleMode can read it back with valueOf;
                // commit writes synchronously before the toast appears.
                editor.putString(PREFS_SHUFFLE, playbackOrder.name());
                editor.commit();
            }
        }

        // notify of success
        if (successMessage != null && successMessage.length() > 0) {
            // A null or empty message, as the options menu passes, changes the mode without a
            // toast.
            showToast(successMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes show the repeat drawable tinted with secondaryColor, ALL_TRACKS
        // the same drawable tinted with primaryColor, and ONE_TRACK the repeat-one drawable tinted
        // with primaryColor.
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int defaultColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    indicatorRepeat.setColorFilter(defaultColor);
                    indicatorRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
        // Unlike shuffle, the service is told through setRepeatMode rather than through its
        // playlist's field. When the service holds the very playlist object of this activity, both
        // writes land on it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // save
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        // notify of success
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. Dismissing the dialog
        // without a button reaches only cancelListener, so callers clear their pending state there
        // as well.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean forceShowPause) {
        // The pause button shows only when the caller asks for it and this playlist is the
        // service's; otherwise the play button shows. With both views present exactly one is
        // visible, e.g. the Preparing broadcast passes true and Paused passes false.
        boolean showPause = forceShowPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // true if the cached file for the given path is present on disk
    private boolean cachedFileExists(String path) {
        // A null or empty path counts as not cached. The stored path is mapped through
        // cacheService.getFilePath before the file is looked up on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private boolean isNewBadHtml(String uri) {
        // True when the uri differs from the last uri that timed out or returned a bad page. A
        // null uri gives false, so onPrepareDialog opens the dialog without querying a server.
        return uri != null && ! uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestType, int index) {
        // After the user confirms, the system write-settings screen for this package opens with
        // request code 50, and onActivityResult checks the grant again with canWriteSettings
        // before moving on to the storage step. Declining or dismissing clears the pending
        // request.
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settings.setData(Uri.parse("package:com.norteto.ceramah.ustad"));
                                startActivityForResult(settings, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // adopt the loaded playlist, keeping the service's current track and state
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Playlist.syncCacheValues runs before the two playlists are compared.
                Playlist.syncCacheValues();
                // When the service's playlist does not match the new one, the current track is
                // carried over only if isSamePlaylist still says they are one playlist; otherwise
                // the method returns and the service keeps its own list untouched.
                if (! audioPlaylist.matches(playlist)) {
                    if (! audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is still the track playing.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri, e.g. service index -1 with the playing track at row 5 of
                    // the new list gives 5. An index outside the new list is not applied.
                    if (currentIndex == -1 || ! AudioItem.areSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem musicItem = audioService.getCurrentItem();
                        if (musicItem != null) {
                            currentIndex = newPlaylist.indexOf(musicItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(musicItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, and the service then
                // receives it with startIndex 0. A service holding no playlist simply receives the
                // new one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null and empty messages are ignored. The single Toast is created lazily and reused, so
        // each new message replaces the text of the previous one.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio622226.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int primaryColor) {
        // -1 means take the primary color from the theme named by the toolbar_theme attribute. If
        // that attribute does not resolve, the field keeps its previous value, which starts as
        // ThemeUtils.FALLBACK_COLOR.
        if (primaryColor == -1) {
            int themeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                int themeResId = ThemeUtils.resolveTheme(this, themeAttrId);
                int themePrimaryColor = ThemeUtils.getPrimaryColor(themeResId);
                primaryColor = themePrimaryColor;
                this.primaryColor = themePrimaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        // The secondary color defaults to the primary and is replaced by the theme's secondary
        // color when the theme resolves.
        this.secondaryColor = this.primaryColor;
        int themeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            int themeResId = ThemeUtils.resolveTheme(this, themeAttrId);
            int themeSecondaryColor = ThemeUtils.getSecondaryColor(themeResId, this.primaryColor);
            this.secondaryColor = themeSecondaryColor;
        }
        // The playback buttons, title and both times take primaryColor and the shuffle and repeat
        // indicators take secondaryColor; updateShuffleIcon and updateRepeatIcon tint the
        // indicators again according to the current modes.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleMode = findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in a fixed order, each failure ending in a long toast: external storage
        // mounted, a playlist, an item at a valid index, not a live stream, and telephony when the
        // type is ringtone. Only then are the item, its playlist folder and the sound type handed
        // to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.playerType.isLive()) {
                        Toast.makeText(Audio622226.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a ringtone here, but notification and
                    // alarm sounds still go ahead.
                    if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hand the item to the ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(Audio622226.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Audio622226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Audio622226.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void playTrack(int trackIndex) {
        // The current index is set on the activity's playlist, but the item is looked up through
        // the adapter; if the adapter has no item at that row nothing is sent. The play request
        // goes through startService so the service keeps running independently of the binding.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem musicItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (musicItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio622226.this, audioService.getClass());
            playIntent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // With no live binding, a bind is requested with the same intent and the UI update is
            // left to onServiceConnected.
            if (! serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getAnalyticsEvent() {
        // Lowercases the type name and appends "_event", giving "audio_event".
        java.lang.String rawForm = "Audio";
        java.lang.String lowerCase = rawForm.toLowerCase();
        return lowerCase + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name. Other values throw
        // IllegalArgumentException, e.g. 7 gives "Invalid type: 7"; setAsSound passes only the
        // three supported types.
        int soundNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {soundNameId = R.string.alarm_sound; break;}
            case RingtoneManager.TYPE_NOTIFICATION: {soundNameId = R.string.notification_sound; break;}
            case RingtoneManager.TYPE_RINGTONE: {soundNameId = R.string.ringtone; break;}
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(soundNameId);
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when the view is not found, so later checks and the saved
        // state still see the latest title.
        statusText = message;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private void expandPlaylist() {
        // The skeleton playlist is built with the same path and id as the one onCreate builds
        // directly and is published through the static
        // Audio622226_PlaylistManager.setCurrentPlaylist; the intent carries only resource array
        // ids and the file name. The manager answers with PLAYLIST_EXPANDED, or with an ERROR
        // broadcast whose ERROR_EXPANDING status hides the refresh progress shown here.
        Intent expandIntent = new Intent("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622226_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio622226/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio622226_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622226_track_files);
        expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622226_track_titles);
        expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622226_track_descriptions);
        expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622226_track_types);
        expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", "Audio622226_playlist.json");
        expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards, then restores
     * the saved scroll position. Autoplay fires only when the service is stopped, or paused on a
     * different playlist. The pending request is cleared either way, so a refresh that declines to
     * autoplay does not retry later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622226);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored once the adapter is in place, from the index
        // saveListState stored.
        restoreListScroll();

        // Autoplay needs both a playlist and a service; until both exist the request stays in
        // autoPlayTrack or autoPlayFirst for onServiceConnected. For example AutoPlayTrack 2 with
        // the service paused on another playlist plays row 2, while the same request with the
        // service paused on this playlist only clears the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistMatch = playlist.isSamePlaylist(audioPlaylist);
                boolean willAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlistMatch);
                if (willAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
                return;
            }
            if (autoPlayFirst) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistMatch = playlist.isSamePlaylist(audioPlaylist);
                boolean willAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlistMatch);
                if (willAutoPlay) {
                    playTrack(0);
                }
                autoPlayFirst = false;
                return;
            }
        }
    }

    // preferences file
    private SharedPreferences getAppPrefs() {
        // The file is named from PREFS_NAME, "com.norteto.ceramah.ustad.AudioActivity". It is
        // separate from getPreferences, which saveListState uses and which is private to this
        // activity class.
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPrefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first, then the playlist's mode, then the service's, then
        // OFF. A key never written reads as OFF through getSavedRepeatMode's default.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        // Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL, with
        // an unwritten key reading as SEQUENTIAL.
        Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.playbackOrder;
        }
        if (audioService != null) {
            return audioService.getPlaybackOrder();
        }
        return Playlist.PlaybackOrder.SEQUENTIAL;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPrefs = getAppPrefs();
        if (sharedPrefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(PREFS_REPEAT, Playlist.RepeatMode.OFF.name()));
            return repeatMode;
        }
        return null;
    }

    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences sharedPrefs = getAppPrefs();
        if (sharedPrefs != null) {
            Playlist.PlaybackOrder playbackMode = Playlist.PlaybackOrder.valueOf(sharedPrefs.getString(PREFS_SHUFFLE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
            return playbackMode;
        }
        return null;
    }

    private void restoreListScroll() {

        // offset the list view to show the correct item
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        // These preferences come from getPreferences, private to this activity, unlike the file
        // getAppPrefs opens. An absent listIndex key scrolls to row 0.
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as for an empty list or when no
            // row is fully visible, is stored as 0. onPause and the refresh action call this.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a list that isSamePlaylist reports as this one.
     * Most controls and broadcasts depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; below that the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // No TelephonyManager counts as telephony present; PHONE_TYPE_NONE, the value for devices
        // without a phone radio, counts as absent.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a refresh item, startProgressWhenReady remembers that progress should start once
     * onCreateOptionsMenu creates the item.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            // The refresh item's action view is expanded here and collapsed by hideRefreshAction
            // when the expansion ends or fails.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears startProgressWhenReady, so a menu built later will not start progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call since onStop clears it; without a seek bar
        // nothing in this method runs.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
            if (isPlayingCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when no title view is cached yet, no
                    // title was set, or the title shows no_track, so text set from a now-playing
                    // broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int msec = audioService.getPosition();
                    // Times are in milliseconds, the seek bar's maximum being the duration; a -1
                    // position or duration from the service shows as 0:00.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormat.format(msec));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Polling starts only while playing; progressUpdater keeps rescheduling itself
                    // from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the service's; the
                        // time text follows the thumb in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
            }
            updatePlayPauseButtons(isPlayingCurrentPlaylist && audioService.isPlaying());
            // When the service is on another playlist or absent, both times reset, the title shows
            // no_track, blinking stops and the list is redrawn.
            if (! isPlayingCurrentPlaylist) {
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The intent names only the file; the playlist itself is handed over through
        // Audio622226_PlaylistManager.setCurrentPlaylist before the service starts.
        Intent intent = new Intent("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.SAVE", null, this, Audio622226_PlaylistManager.class);
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", "Audio622226_playlist.json");
        Audio622226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Stopping needs the time view, and it is left visible so the text does not stay hidden
        // mid-blink.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // item selected in list
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // start playback for this particular item index
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // context menu for list items
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id of each entry carries the track position and MENU_ITEM_ORDER is its order.
        // The ringtone entry appears only on devices with telephony, and track info only for a
        // non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, MENU_ITEM_ORDER, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, MENU_ITEM_ORDER, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, MENU_ITEM_ORDER, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_share);
            }
            // Stream-and-cache and cache appear only for downloadable items that are not live
            // streams; onContextItemSelected repeats that test before acting.
            if (item != null && item.isDownloadable() && ! item.playerType.isLive()) {
                menu.add(CONTEXT_MENU_STREAM_CACHE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_stream_and_cache);
                menu.add(CONTEXT_MENU_CACHE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_cache);
            }
            // Cancel is offered only while the cache service is bound, since it is sent to
            // cacheService directly.
            if (cacheService != null) {
                menu.add(CONTEXT_MENU_CANCEL_CACHE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_cancel_download);
            }
            menu.add(CONTEXT_MENU_PLAY, position, MENU_ITEM_ORDER, R.string.audio_context_menu_play);
            menu.add(CONTEXT_MENU_STREAM, position, MENU_ITEM_ORDER, R.string.audio_context_menu_stream);
            // Pause and stop appear only for the row that is the current track of this playlist
            // while the service holds it.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(CONTEXT_MENU_PAUSE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP, position, MENU_ITEM_ORDER, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(CONTEXT_MENU_RESET, position, MENU_ITEM_ORDER, R.string.audio_context_menu_reset);
            }
            if (item != null) {
                menu.add(CONTEXT_MENU_DELETE_CACHE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio622226_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return ANALYTICS_ACTIVITY_TYPE; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The grant is judged by canWriteSettings, not by resultCode; when granted with a request
        // still pending, setSoundWithPermission goes on to the storage permission step. The
        // pending fields are not part of the saved instance state, so after recreation they are -1
        // and nothing follows.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and asks it to play the playlist's
            // current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // only the activity's playlist cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent previous = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previous);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio622226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio622226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL
            // turns shuffle off.
            Playlist.PlaybackOrder shuffleMode = getShuffleMode();
            Playlist.PlaybackOrder newShuffleMode;
            String toastMessage;
            if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                newShuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else {
                newShuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newShuffleMode, toastMessage);
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, e.g. a
            // tap while repeating one song switches to repeating all songs.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The menu item id is the track position and the group id is the action, as set in
     * onCreateItemContextMenu. Setting a system sound needs two grants in order: write-settings on API
     * 23 and up, then external storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int contextPosition = item.getItemId();
        // Row entries carry a position of 0 or more as item id, so -1 marks an item this menu did
        // not create and goes to the base class.
        if (contextPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            // Only pendingItem is set here; showing the loading dialog runs onPrepareDialog, which
            // starts the lookup for that item.
            if (playlist != null) {
                AudioItem musicItem = playlist.getItem(contextPosition);
                if (musicItem != null) {
                    pendingItem = musicItem;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // With write-settings already granted the request goes straight to the storage
                    // step; otherwise the write-settings screen is requested first and
                    // onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_RINGTONE, contextPosition);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, contextPosition);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, contextPosition);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, contextPosition);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_ALARM_SOUND, contextPosition);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, contextPosition);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareMenuEnabled) {
                    String nowPlayingString;
                    Intent shareIntent = null;
                    String errorMessage = null;
                    if (this.playlist != null) {
                        AudioItem musicItem = this.playlist.getItem(contextPosition);
                        if (musicItem != null) {
                            // buildNowPlayingText returns the listening_to text, so the
                            // default-name fallback is used only when that text comes out empty.
                            String status = buildNowPlayingText(musicItem);
                            if (status.length() == 0) {
                                String name = DefaultNames.getDefaultName(Audio622226.this, defaultNameId);
                                nowPlayingString = getString(R.string.listening_to, name);
                            }
                            else {
                                nowPlayingString = status;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                        }
                        else {
                            errorMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    }
                    else {
                        errorMessage = getString(R.string.error_no_playlist);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(Audio622226.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case CONTEXT_MENU_STREAM_CACHE: {
                if (playlist != null) {
                    AudioItem musicItem = playlist.getItem(contextPosition);
                    if (musicItem != null && musicItem.isDownloadable() && ! musicItem.playerType.isLive()) {
                        // Each cached play gets a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and the same request code count as
                        // one, with extras ignored in that test, so distinct codes keep each
                        // track's play request with its own extras.
                        final int requestCode = IdGenerator.next();
                        Playlist intentPlaylist = playlist;
                        String title = musicItem.title;

                        // play request to be sent once the file is cached
                        Intent playIntent = new Intent("com.norteto.ceramah.ustad.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", contextPosition);
                        playIntent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null) {
                            playIntent.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        playIntent.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_MANAGER_PREFIX", Audio622226_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norteto.ceramah.ustad.extra.TITLE", title);
                        }

                        // lets the service reload the playlist if it is no longer in memory
                        Intent loadIntent = Audio622226_PlaylistManager.createLoadIntent(this, "Audio622226_playlist.json");
                        // The load PendingIntent takes its own IdGenerator code so it does not
                        // collide with the play request.
                        playIntent.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded and a long toast reports
                        // that the audio service could not start.
                        if (pending != null) {
                            // cache the file
                            if (cacheService != null) {
                                // A bound cache service downloads directly with the pending play
                                // request; otherwise an intent starts AudioCacheService with
                                // AUTOPLAY true and the same pending request.
                                cacheService.downloadFile(musicItem.uri, false, true, pending);
                            }
                            else {
                                Intent intent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", musicItem.uri);
                                intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", true);
                                intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio622226.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE: {
                // dispatch to cache service to download the file
                if (playlist != null) {
                    AudioItem musicItem = playlist.getItem(contextPosition);
                    if (musicItem != null && musicItem.isDownloadable() && ! musicItem.playerType.isLive()) {
                        // Plain caching carries no play request; the intent path sends AUTOPLAY
                        // false.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", musicItem.uri);
                            intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadFileDefault(musicItem.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_CACHE: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem musicItem = playlist.getItem(contextPosition);
                    if (musicItem != null) {
                        cacheService.cancelDownload(musicItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY:
            // Play and stream both call playTrack with the row, so they behave the same here.
            case CONTEXT_MENU_STREAM: {
                playTrack(contextPosition);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop are sent only when the service holds this playlist and the
                    // chosen row is its current track, so a long-press on another list's row cannot
                    // control the active one.
                    boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);
                    if (canPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio622226.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio622226.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    // Resetting the current track of this playlist seeks it to 0; for any row, the
                    // cached size stored under its item key is set to 0 when the cache service is
                    // bound, and the list is redrawn if anything changed.
                    boolean canReset = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);
                    if (canReset) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(contextPosition), 0);
                        }
                        needsUpdate = true;
                    }
                    else if (cacheService != null) {
                        // clear cache even when not active
                        cacheService.setItemSize(playlist.getItemKey(contextPosition), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem musicItem = playlist.getItem(contextPosition);
                    if (musicItem != null) {
                        // Delete goes to the bound cache service, or as a DELETE intent to
                        // AudioCacheService when none is bound.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", musicItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(musicItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Order matters here. setUpControls must inflate the controls before anything looks up their
     * views, and the layout manager is set before refreshList can scroll it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // obtain a handle to local broadcast registration
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title
        setToolbarTitle(R.string.Audio622226_activity_title);

        // inflate the music controls and hook up the buttons
        setUpControls();

        // set the layout manager for the recyclerview
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameId == -1) {
            defaultNameId = DefaultNames.getDefaultNameId(this);
        }

        // restore the track info state
        boolean trackInfoRequested;
        // Restored state steers the load below: a track info dialog that was showing or a lookup
        // still pending sets trackInfoRequested, which makes the saved playlist load with max age
        // 0. Each key must match the one onSaveInstanceState writes, including LastBad7Html.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested = false;
        }

        // check for incoming intent to autoplay a particular track
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent and its result
        // arrives as a broadcast. Only a fresh start computes playlistExpandable and refreshNeeded
        // here, since a restored instance brings both from the saved state, and the refresh
        // progress shows only while expanding.
        if (Audio622226_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622226_track_types, R.array.Audio622226_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio622226_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // With the manager idle, an expandable playlist is loaded from its saved file and any
            // other one is built at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622226_track_types, R.array.Audio622226_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal start accepts a saved file up to PLAYLIST_MAX_AGE_MILLISECS old; when
                // the track info dialog was showing or requested, 0 is passed instead.
                boolean fresh = ! showingTrackInfo && ! trackInfoRequested;
                long maxAge;
                if (fresh) {
                    maxAge = PLAYLIST_MAX_AGE_MILLISECS;
                }
                else {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                // Playlists that need no expansion are built at once from the resource arrays. The
                // path "Audio622226/playlist_1" matches the one in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio622226/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.addResources(this, R.array.Audio622226_track_files, R.array.Audio622226_track_titles, R.array.Audio622226_track_descriptions, R.array.Audio622226_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playbackOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }

        // allow user to change volume with physical buttons, regardless of whether music is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad view
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve colors from the toolbar theme; onToolbarSwatchReady
        // applies them again once swatch colors arrive.
        applyThemeColors(-1);
    }

    private void setUpControls() {
        // The stub is inflated from the music_controls layout; with the inflated id set to
        // View.NO_ID the inflated root keeps the id given in that layout. The control buttons
        // below are routed to onClick, which tells them apart by id.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The track info dialog is built once around an empty view and filled by
            // onPrepareDialog on each showing. OK and cancel both clear showingTrackInfo so a
            // recreated activity does not show it again.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            // Cancelling the progress dialog stops the running task and removes the dialog so the
            // next request builds a new one and starts a new lookup; with no task running the
            // cancel only closes it.
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // build the menu from the xml resource
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // configure the share action
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share item is forced into the toolbar as an always-visible action with the
                // share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // set up the refresh action
        if (refreshNeeded) {
            // refreshItem is kept only when refreshNeeded. A showRefreshAction call made before
            // the menu existed left startProgressWhenReady set, and the progress starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // update the ad space
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {

        // if still running
        if (infoTask != null) {

            // cancel it
            infoTask.cancel(true);
            infoTask = null;
        }

        // clear other retrieved track info
        pendingItem = null;
        // The binding itself ends in onStop; only the reference is dropped here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String status = "";
                // With a track loaded in the service, its title and, for a remote item, its uri
                // make the text, whatever playlist the service is on; otherwise the current item
                // of this playlist is described through buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                String nowPlaying;
                if (status.length() == 0) {
                    String name = DefaultNames.getDefaultName(Audio622226.this, defaultNameId);
                    nowPlaying = getString(R.string.listening_to, name);
                }
                else {
                    nowPlaying = status;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expansion so restoreListScroll can return to
                // it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a playlist and show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item only reports that there is no current track.
                Toast.makeText(Audio622226.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            }
        }

        // if nothing has handled the item so far
        if (! processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // save the list position
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of artist, album, year, status and description shows its heading, divider
                // and text only when non-empty, otherwise all three are hidden; the title falls
                // back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text; only the description branch restores
                            // it.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Streams ask the server for status unless this uri last replied with bad HTML, in
            // which case the dialog opens with no status at once. Files go through an asset or
            // stream info task. Every outcome ends in the track info dialog.
            case DIALOG_LOADING_TRACK_INFO: {
                final AudioItem loadingItem = pendingItem;
                if (loadingItem != null) {
                    if (loadingItem.playerType.isLive()) {
                        // A live stream whose uri is not the last bad one gets a RemoteInfoTask;
                        // the last bad uri goes straight to the dialog with an empty status.
                        if (isNewBadHtml(loadingItem.uri)) {
                            pendingItem = loadingItem;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteTrackInfoListener(this, loadingItem));
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{ loadingItem.uri });
                        }
                        else {
                            showTrackInfo(loadingItem, ShoutcastStatus.empty());
                        }
                    }
                    else {
                        pendingItem = loadingItem;
                        // The same listener serves both the asset task and the stream task.
                        TrackInfoListener listener = new AssetTrackInfoListener(this, loadingItem);
                        if (loadingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            String filePath;
                            try {
                                String uri = loadingItem.uri;
                                // A screen recreated while its playlist still loads has no
                                // folder yet.
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder "f" and uri "x.mp3" the asset path is "f/x.mp3"; a
                                // null or empty folder leaves the uri as the path.
                                if (folder == null || "".equals(folder)) {
                                    filePath = uri;
                                }
                                else {
                                    filePath = folder + "/" + uri;
                                }
                                AssetManager assets = getAssets();
                                // openFd throws IOException for an asset that does not exist or is
                                // stored compressed.
                                AssetFileDescriptor descriptor = assets.openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{ descriptor });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // The error is shown by a posted runnable, so the dialog
                                    // change happens after onPrepareDialog returns.
                                    handler.post(new AssetErrorRunnable(this, loadingItem));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ loadingItem.uri });
                        }
                    }
                }
                else {
                    // pendingItem is null when the request was cancelled or already answered
                    // before the dialog was shown again. The posted runnable closes the stale
                    // progress dialog and says that no track info could be had.
                    if (handler != null) {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // align the shuffle mode UI to the current state
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The checked submenu item follows the current order each time the menu is
                // prepared, so changes made with the toolbar buttons show here too.
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                MenuItem modeItem = shuffleSubMenu.findItem(shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // align the repeat mode UI to the current state
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: { itemId = R.id.repeat_mode_single; break; }
                    case ALL_TRACKS: { itemId = R.id.repeat_mode_all; break; }
                    default: { break; }
                }
                MenuItem modeItem = repeatSubMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                // Only the first grant result is read, since one permission was requested; an
                // empty array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code, including ones handled by the
        // base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // if we are expecting this list to expand from a skeleton
        if (playlistExpandable) {

            AdLoader.resume();

            // Status EXPANDED re-runs the expansion and SAVED reloads the file with the usual max
            // age; any other status leaves the list as it is.
            PlaylistStatus status = Audio622226_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // if there is an outstanding request for track info
        if (pendingItem != null) {

            // save the loading track item
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key LastBad7Html must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // if the track info is visible, save the scroll state
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view, so it is written only while the
            // dialog is showing; otherwise no TrackInfoScrollY key is stored and onCreate falls
            // back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // track info fields
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // re-read the player type in case preferences have changed
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the player service
        if (! serviceBound && ! bindRequested) {
            // The player service is bound with a START action only when no binding exists or is
            // pending.
            bindRequested = true;
            Intent startIntent = new Intent("com.norteto.ceramah.ustad.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind that onStop issues
        // without a check.
        bindService(new Intent("com.norteto.ceramah.ustad.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // register for service messages
        if (audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process reach them.
            IntentFilter playbackFilter = new IntentFilter("com.norteto.ceramah.ustad.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.norteto.ceramah.ustad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.norteto.ceramah.ustad.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.norteto.ceramah.ustad.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.norteto.ceramah.ustad.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        // register for ringtone set messages
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norteto.ceramah.ustad.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // register for playlist messages
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // update the playback UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved when expandable and the manager is not already saving or
        // expanding; a non-expandable list is rebuilt from resources in each onCreate instead.
        if (playlistExpandable && ! Audio622226_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop any background cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // unregister for service messages
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister for ringtone set messages
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister for playlist messages
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // release view references
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryArgb, int primaryColor) {
        // -1 for the swatch color leaves the controls background as it is; the second value is
        // passed on to applyThemeColors, where -1 means resolve from the theme.
        if (primaryArgb != -1) {
            toolbarColor = primaryArgb;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else {
                if ("com.norteto.ceramah.ustad.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // if the service is bound and has the same playlist, re-set it once the new playlist arrives
                boolean mustRebind = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // mustRebind above is worked out before playlist is replaced. Then isSamePlaylist
                // would compare the service's playlist with the newly loaded one instead of the
                // one it was handed earlier. A service holding no playlist also counts, so it is
                // given the loaded playlist as well.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                // The loaded list is read from the manager's static current playlist, not from the
                // intent; a null leaves everything unchanged.
                Playlist loadedPlaylist = Audio622226_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The preferences' repeat mode and order replace whatever the saved file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is saved again once it carries the current modes and the service's
                    // playback state.
                    savePlaylist();
                    // When mustRebind is set the service receives the loaded list here, whatever
                    // mergeServicePlaylist did with it.
                    if (mustRebind) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking time display.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            // it was paused
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else {
                if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No usable saved file: the list is expanded from the resource arrays instead.
                    expandPlaylist();
                }
                else {
                    if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same handling as a load but without a save here, since expandPlaylist
                        // asked the manager to save after expanding; the refresh progress is
                        // hidden even when no playlist is available.
                        boolean mustRebind = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                        Playlist loadedPlaylist = Audio622226_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.playbackOrder = playbackOrder;
                            mergeServicePlaylist(playlist);
                            refreshList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                            if (mustRebind) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        hideRefreshAction();
                    }
                    else {
                        if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        }
                        else {
                            if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // The status extra names a PlaylistStatus constant; only
                                // ERROR_EXPANDING hides the refresh progress, and a null extra is
                                // ignored.
                                String statusString = intent.getStringExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    PlaylistStatus statusValue = PlaylistStatus.valueOf(statusString);
                                    switch (statusValue) {
                                        case ERROR_EXPANDING: {
                                            hideRefreshAction();
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // only update for the current playlist
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.norteto.ceramah.ustad.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norteto.ceramah.ustad.extra.STATE");
                intent.getIntExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
                // A state extra that is absent passes null to valueOf, which throws
                // NullPointerException; an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and resets the position, Stopped resets and
                    // clears a real title to empty, Playing refreshes the whole playback UI, and
                    // Paused shows play and starts the blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title of no_track is kept; any other title is cleared.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norteto.ceramah.ustad.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit as the seek bar's maximum.
                    int time = intent.getIntExtra("com.norteto.ceramah.ustad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormat.format(time));
                }
            }
            else if ("com.norteto.ceramah.ustad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.norteto.ceramah.ustad.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, a text arriving when
                // the title is not no_track is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    // clear the title while stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.norteto.ceramah.ustad.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.norteto.ceramah.ustad.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norteto.ceramah.ustad.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // track info of a live stream: its server's status, or the title alone
    static final class RemoteTrackInfoListener implements RemoteInfoTask.LoadListener {

        /**
         * The static nested listeners reach the activity through an explicit owner field instead
         * of an implicit outer reference.
         */
        final Audio622226 owner;
        final AudioItem item;

        RemoteTrackInfoListener(Audio622226 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int code) {
            // Only TIMED_OUT and BAD_PAGE keep the stream's uri in lastBadHtml. Every other code is
            // dropped.
            if (code == RemoteInfoTask.TIMED_OUT || code == RemoteInfoTask.BAD_PAGE) {
                owner.lastBadHtml = uri;
            }
        }

        @Override
        public final void onLoaded(ShoutcastStatus status) {
            // A loaded status goes through showTrackInfo, which posts the dialog work to the
            // owner's handler.
            owner.showTrackInfo(item, status);
        }
    }

    // track info of an asset or remote file: artist, album and year from its tags
    static final class AssetTrackInfoListener implements TrackInfoListener {

        final Audio622226 owner;
        final AudioItem item;

        AssetTrackInfoListener(Audio622226 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed before the track info dialog is shown, and the status
            // section is blanked so onPrepareDialog hides it.
            owner.removeDialog(DIALOG_LOADING_TRACK_INFO);
            owner.infoTask = null;
            owner.trackInfoTitle = item.title;
            // A null result still opens the dialog. Artist, album and year become empty strings, never
            // null.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingItem = null;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    // an asset that cannot be opened: the title alone
    static final class AssetErrorRunnable implements Runnable {

        final Audio622226 owner;
        final AudioItem item;

        @Override
        public final void run() {
            // Fills the fields the same way as a null tag result, so the dialog opens with the
            // title and description only.
            owner.removeDialog(DIALOG_LOADING_TRACK_INFO);
            owner.infoTask = null;
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        AssetErrorRunnable(Audio622226 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }

    // no track to look up: closes the progress dialog and says so
    static final class NoTrackInfoRunnable implements Runnable {

        final Audio622226 owner;

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        NoTrackInfoRunnable(Audio622226 owner) {
            this.owner = owner;
        }
    }

    // brings the cache status of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Audio622226 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            // Turns true when any cache entry changed; onPostExecute redraws the list only then.
            boolean result = false;
            if (playlist != null && activity.cacheService != null) {
                // With keepCached off, every cached copy counts as gone.
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With the player service present, entries are also aligned with what it is
                // playing; without it only offline flags and DOWNLOADED entries are reconciled, in
                // the second loop.
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item and isPlayingCurrentPlaylist is false, so every PLAYING or STREAMING
                    // entry here is set to STOPPED.
                    AudioItem currentMusicItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // between rows.
                    for (int index = 0, count = activity.playlist.size(); index < count && ! isCancelled(); ++index) {
                        AudioItem musicItem = activity.playlist.getItem(index);
                        if (musicItem != null) {
                            String itemKey = musicItem.uri;
                            boolean isCurrentTrack = musicItem.isSameTrack(currentMusicItem);
                            if (activity.cacheService.hasItem(itemKey)) {
                                CacheItem cachedItem = activity.cacheService.getItem(itemKey);
                                // An offline-kept entry loses its flag when keepCached is off or
                                // its file is gone. A DOWNLOADED entry without the flag gains it
                                // when kept and present, and otherwise drops back to NONE.
                                if (cachedItem.keepOffline) {
                                    if (! (keepCached && activity.cachedFileExists(cachedItem.filePath))) {
                                        activity.cacheService.setItemFlag(itemKey, false);
                                        result = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cachedItem.filePath)) {
                                        activity.cacheService.setItemFlag(itemKey, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemKey, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheStatus status = cachedItem.status;
                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not live.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (musicItem.isDownloadable() && ! musicItem.playerType.isLive()) {
                                        activity.cacheService.downloadFileDefault(musicItem.uri);
                                    }
                                }

                                // the item is no longer playing
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (! isPlayingCurrentPlaylist || ! isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The row the service is playing is marked STREAMING or PLAYING, or
                            // PAUSED when paused; a stopped service changes nothing for it.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemKey, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemKey, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    for (int index = 0, count = activity.playlist.size(); index < count && ! isCancelled(); ++index) {
                        AudioItem musicItem = activity.playlist.getItem(index);
                        if (musicItem != null) {
                            String itemKey = musicItem.uri;
                            if (activity.cacheService.hasItem(itemKey)) {
                                CacheItem cachedItem = activity.cacheService.getItem(itemKey);
                                if (cachedItem.keepOffline) {
                                    // Without the service, offline entries that are still valid
                                    // are skipped and the rest lose their flag, while entries not
                                    // DOWNLOADED are skipped.
                                    if (keepCached && activity.cachedFileExists(cachedItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemKey, false);
                                }
                                else {
                                    if (cachedItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cachedItem.filePath)) {
                                        activity.cacheService.setItemFlag(itemKey, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemKey, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Nothing is redrawn after cancellation or when no entry changed.
            if (! isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
