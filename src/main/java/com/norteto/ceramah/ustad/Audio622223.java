/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, seek and track changes to a bound AudioService through intents and direct
 * calls. State comes back through three local broadcast receivers that are registered in onStart
 * and unregistered in onStop: one for playback events, one for ringtone results, and one for the
 * playlist manager's load, expand, save and error replies. A second bound AudioCacheService tracks
 * downloads, and CacheSyncTask walks the playlist in the background to bring cache flags in line
 * with the settings and the service's current track. Shuffle and repeat modes are stored in
 * preferences and copied into both the local and the service playlist. Track details are fetched
 * behind a progress dialog (id 3), shown in an info dialog (id 2), and kept across recreation
 * through the saved instance state.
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

public class Audio622223 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key each time.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last toolbar colour that onToolbarSwatchReady received other than -1. That colour
     * is painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Holds the text last passed to setTrackTitle. It is kept even when the title view is not
     * found, so it can be saved under StatusText and compared against the no_track string by the
     * receivers and updateSeekBar.
     */
    private String statusText;

    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy. Binding
     * finishes after onStart returns, so nearly every playback path checks this field for null
     * before it calls into the service.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Null until cacheServiceConnection connects. While it is null, the context-menu download,
     * cache and delete actions fall back to starting AudioCacheService with an explicit intent.
     * Cancel-download has no such fallback and is not even offered in the menu.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A new task is created on each cache-service connection. onStop cancels it, and the task's
     * loop checks isCancelled between items, so it stops early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info layout. It is inflated when dialog 2 is created and kept so that
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the info dialog's scroll view. It is saved on recreation and applied
     * again after layout in onPrepareDialog. Every new result resets it to 0, so a fresh track
     * opens at the top.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what dialog 2 shows. A null or empty value hides that section's
     * heading, divider and text together. An empty title shows the track_has_no_title string
     * instead.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose details are being fetched. It is set before showDialog(3), saved under
     * GettingTrackInfo, and cleared once a result, an error or a cancel arrives. A non-null value
     * restored in onCreate marks a fetch that was interrupted.
     */
    AudioItem trackInfoItem;

    /**
     * The running info task, which is a RemoteInfoTask, AssetInfoTask or StreamInfoTask.
     * Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds the URL of the last live stream whose status request timed out or returned a page that
     * was not a status page. RemoteTrackInfoListener.onError writes it and hasNewStatus reads it.
     * A match makes the next info request skip the remote fetch.
     */
    volatile String lastBadStatusUri;

    /**
     * True when the track resources have to be expanded by Audio622223_PlaylistManager instead of
     * being built in place. In that case the playlist arrives by broadcast, the refresh action is
     * offered, and onStop saves the list.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 plays as soon as both the service and the playlist are present. Both
     * onServiceConnected and refreshPlaylistView clear it after use, and an autoPlayTrack request
     * takes priority over it.
     */
    private boolean playFirstOnLoad;

    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu starts the spinner once it finds the item, and hideRefreshAction clears
     * the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the options menu keeps the refresh item. It is set true only for expandable
     * playlists and is saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 should show fresh details. The dialog's OK button and its cancel
     * listener clear it. It is also restored from the bundle so the dialog can be refilled after
     * rotation.
     */
    boolean showingTrackInfo;

    /**
     * Resource id of the fallback name used in share text. It is fetched once from DefaultNames in
     * onCreate; -1 means it has not been fetched yet.
     */
    int defaultNameId = -1;

    /**
     * This screen's playlist. It can be replaced by the service's equal playlist when the service
     * connects, or by the manager's list after a load or an expand. When it is replaced by the
     * service's list, both sides share one object.
     */
    private Playlist playlist;

    private AudioInfoLoader pendingRecord;

    /**
     * The sound type waiting on a permission: 1 is ringtone, 2 notification, 3 alarm and -1 none.
     * The same number is used as the runtime permission request code, which lets
     * onRequestPermissionsResult map the grant back to a sound.
     */
    private int pendingType = -1;

    /**
     * Playlist index of the track the pending sound action applies to, or -1 when nothing is
     * pending. It is cleared together with pendingType.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses, changing its text on each call.
     */
    private Toast toast = null;

    /**
     * Replaced by the theme colour in applyThemeColors.
     */
    private int primaryColor = ThemeUtils.FALLBACK_COLOR;

    /**
     * Colour for the shuffle and repeat indicators when they are off. applyThemeColors derives it
     * from the primary colour whenever a toolbar theme resolves.
     */
    private int secondaryColor = ThemeUtils.FALLBACK_COLOR;

    /**
     * Set once onServiceConnected runs. It is cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and before the connection arrives. onStop unbinds when either
     * flag is set, so a bind that is still pending is released too.
     */
    private boolean bindRequested = false;

    /**
     * These four flags each gate one context menu entry and its handler. The ringtone entry also
     * needs a device that has a phone type.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, the share item is pinned to the toolbar with its icon. When false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean showShareAction = true;

    /**
     * updateSeekBar looks this up again on each call, and onStop clears it. While it is null,
     * progressUpdater stops rescheduling itself and position broadcasts are ignored.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The visibility the next blinkTask run will apply to the current time text. Each run flips
     * it.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run there too.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It waits until both a
     * playlist and the service exist, is played by onServiceConnected or refreshPlaylistView, and
     * is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Wires up the controls and the list, restores dialog and status state from the bundle, and
     * picks how the playlist will arrive. If the manager is idle, an expandable playlist is loaded
     * from the saved file and any other playlist is built at once from the resource arrays. If the
     * manager is busy, its result arrives later through playlistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622223_activity_title);
        // The control bar is inflated into a ViewStub at runtime. A layout without the stub skips
        // this step, and the lookups below then find nothing and attach no listeners.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null){
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root view instead
            // of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null){
                viewStub.setVisibility(View.GONE);
            }
        }
        // Kept in fields so updatePlayPauseButtons can switch between them. A click listener is
        // set on each button only when this layout has that view.
        if (playButton == null){
            playButton = findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null){
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null){
            imageButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, because methods such as playTrack and
        // updateSeekBar call getAdapter on it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultNameId == -1){
            defaultNameId = DefaultNames.getDefaultNameId(this);
        }
        // Set when a details fetch was in progress at recreation. It then forces the playlist load
        // below to use a maximum age of 0.
        boolean handleInfo = false;
        if (savedInstanceState != null){
            // These keys must match the ones written in onSaveInstanceState; a renamed key would
            // silently restore null or false.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null){
                handleInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen before any service broadcast arrives.
            if (statusText != null){
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null){
            // A value of -1 means no track was asked for. Any other index is held until
            // onServiceConnected or refreshPlaylistView can play it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // An idle manager means this screen has to start the load or build the list itself. A busy
        // manager will deliver its result by broadcast.
        if (!Audio622223_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622223_track_types, R.array.Audio622223_track_files);
            if (playlistExpandable){
                needRefreshAction = true;
                // The maximum age is 0 when an info dialog was showing or being fetched. Otherwise
                // it is 24*60*60*1000 = 86,400,000 ms, which is one day.
                loadPlaylist((showingTrackInfo || handleInfo) ? 0 : (24 * 60 * 60 * 1000));
            } else {
                // A non-expandable list is built synchronously from the files, titles,
                // descriptions and types arrays. Shuffle and repeat come from saved preferences,
                // and the class name is used as the playlist id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio622223/playlist_0";
                playlistBuilder = playlistBuilder.addResources(this, R.array.Audio622223_track_files, R.array.Audio622223_track_titles, R.array.Audio622223_track_descriptions, R.array.Audio622223_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.playbackOrder = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start; a restored bundle already carries these two flags.
            if (savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622223_track_types, R.array.Audio622223_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner, or marks it as pending until the menu exists.
            if (Audio622223_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null){
            lastRotation = display.getRotation();
        }
        // The value -1 makes applyThemeColors take the primary colour from the toolbar theme
        // instead of a palette colour.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A toolbarColor of -1 means no swatch, so the control bar background is left alone. The album
     * colour is applied either way, and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int albumColor) {
        LinearLayout linearLayout;
        if (toolbarColor != -1){
            this.toolbarColor = toolbarColor;
            linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null){
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(albumColor);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while they
     * load. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pd;
        Dialog dialogue;
        switch (id){
            case 2:
                // Inflated without a parent because the AlertDialog owns it. The view is kept in a
                // field so that onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialogue = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog abandons the fetch. The task is cancelled and the
                // item is cleared, so onSaveInstanceState no longer saves it. removeDialog drops
                // the cached instance, so the next showDialog(3) builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask!= null){
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialogue = pd;
                break;
            default:
                dialogue = super.onCreateDialog(id);
                break;
        }
        return dialogue;
    }

    /**
     * Called on every showDialog. For dialog 2 it copies the trackInfo fields into the sections.
     * For dialog 3 it starts the background fetch that fits the item, so a dialog 3 shown again
     * with a saved trackInfoItem starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String folder;
        String assetPath;
        if (id == 2){
            // The fields are written only while showingTrackInfo is true; otherwise the dialog
            // keeps whatever it showed last.
            if (showingTrackInfo && trackInfoView != null){
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null){
                    // A null or empty title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together or hidden together
                // with GONE, so a missing value leaves no empty space in the sheet.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0){
                    if (artistHeading != null){
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null){
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null){
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null){
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null){
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null){
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    if (albumHeading != null){
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null){
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null){
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null){
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null){
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null){
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0){
                    if (yearHeading != null){
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null){
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null){
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null){
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null){
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null){
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!= null && trackInfoShoutcast.length() > 0){
                    if (shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null){
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null){
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null){
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null){
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0){
                    if (descriptionHeading != null){
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null){
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null){
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null){
                            scrollView.post(new Runnable(){
                                @Override
                                public void run(){
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    if (descriptionHeading != null){
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null){
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null){
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
            }
        } else if (id == 3 && trackInfoItem != null){
            // Dialog 3 is what triggers the fetch: onContextItemSelected sets trackInfoItem and
            // calls showDialog(3), and the work starts here.
            AudioItem item = trackInfoItem;
            // Live items fetch remote stream info only when hasNewStatus reports the URL differs
            // from lastBadStatusUri; otherwise a title-only sheet is shown with ShoutcastStatus.empty().
            if (item.playerType.isLive()){
                if (hasNewStatus(item.uri)){
                    trackInfoItem = item;
                    // The listener keeps both the activity and the item, so its callback can fill
                    // the fields and open dialog 2.
                    RemoteTrackInfoListener remoteTrackInfoListener = new RemoteTrackInfoListener(this, item);
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteTrackInfoListener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                    return;
                }
                // No remote fetch happens here. showTrackInfo clears the item and replaces the
                // progress dialog with dialog 2, showing the title and description only.
                showTrackInfo(item, ShoutcastStatus.empty());
                return;
            }
            trackInfoItem = item;
            // The asset task and the stream task share this listener; its onTrackInfo copies
            // artist, album and year into the fields.
            AssetTrackInfoListener assetTrackInfoListener = new AssetTrackInfoListener(this, item);
            if (item.isAsset()){
                AssetInfoTask assetInfoTask = new AssetInfoTask(assetTrackInfoListener);
                trackInfoTask = assetInfoTask;
                try {
                    // Asset items are opened by a path under the playlist's folder. For example,
                    // folder "a" and uri "b.mp3" open "a/b.mp3", and an empty folder opens "b.mp3"
                    // as is.
                    assetPath = item.uri;
                    // A screen recreated while its playlist still loads has no folder yet.
                    folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder)){
                        assetPath = folder + "/" + assetPath;
                    }
                    // openFd throws IOException when the asset cannot be opened as a file
                    // descriptor, for example when it does not exist.
                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the fetch state is cleared and AssetErrorRunnable is posted.
                    // Because it is posted, removeDialog(3) runs after this prepare call has
                    // returned, not during it.
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null){
                        handler.post(new AssetErrorRunnable(this, item));
                    }
                }
            } else {
                // Items that are neither assets nor live are read from their URI by
                // StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(assetTrackInfoListener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
        } else if (id == 3 && handler != null){
            handler.post(new NoTrackInfoRunnable(this));
        }
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live view only
     * while dialog 2 is showing; otherwise the earlier value of the field is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the item makes onCreate see an interrupted fetch and load the playlist with a
        // maximum age of 0.
        if (trackInfoItem != null){
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null){
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On the way back from stopped, an expandable playlist is refreshed from the manager's state.
     * EXPANDED starts a new expand, SAVED reloads the file with a one-day maximum age, and any
     * other state does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable){
            AdLoader.resume();
            PlaylistStatus stat = Audio622223_PlaylistManager.getStatus(this);
            if (stat == PlaylistStatus.EXPANDED){
                expandPlaylist();
            } else if (stat == PlaylistStatus.SAVED){
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the flag again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and the current track so that restoreListPosition can return to
     * them.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. If the user granted the permission there, the pending sound action continues through
     * setAsSound; otherwise it is dropped. The result code is not checked, only the actual
     * permission.
     */
    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent resultData) {
        switch (activityRequestCode){
            case 50:
                if (canWriteSettings()){
                    if (pendingType != -1 && pendingTrackIndex != -1){
                        setAsSound(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(activityRequestCode, resultCode, resultData);
    }

    /**
     * Request codes 1 to 3 are the sound types that setAsSound passes. A grant sets that sound for
     * pendingTrackIndex. The pending state is cleared afterwards in every case, including codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the transport buttons. Play, pause and stop need the bound service. Prev and next go
     * to the service only when it holds this playlist; otherwise they move the local selection and
     * redraw the rows, or show a toast when there is no list.
     */
    public void onClick(View v){
        Intent intent;
        if (v != null){
            int id = v.getId();
            if (id == R.id.play){
                if (audioService != null){
                    // Play gives the whole local playlist to the service and starts at the
                    // playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause){
                if (audioService != null){
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop){
                if (audioService != null){
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev){
                // isCurrentPlaylistPlaying is also true when the service is paused or stopped on
                // this list, so prev and next go to the service whenever it holds this playlist.
                if (isCurrentPlaylistPlaying()){
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next){
                if (isCurrentPlaylistPlaying()){
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle){
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other order
                // becomes SEQUENTIAL. Each change shows a toast.
                switch (getShuffleMode()){
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat){
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast for each step.
                switch (getRepeatMode()){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Trims the inflated menu. Share is pinned or removed, and refresh is kept only when
     * needRefreshAction is set. A spinner that was requested before the menu existed is started
     * here, now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction){
            MenuItem item = menu.findItem(R.id.share);
            if (item != null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady){
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current shuffle
     * and repeat modes. Repeat starts from the off entry and moves only for ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null){
            subMenu = item.getSubMenu();
            if (subMenu != null){
                item = subMenu.findItem((getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null){
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null){
            subMenu = item.getSubMenu();
            if (subMenu != null){
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null){
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are not handled here go to the superclass. The two shuffle entries leave handled
     * false, so they reach the superclass after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()){
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first, so refreshPlaylistView can scroll back to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a local playlist; without one they fall through to the
                // superclass unchanged.
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String msg = "";
                String shareText;
                // Share text priority: the service's current title (plus URL for remote items),
                // then the local current item, and last the default name.
                if (audioService != null && audioService.hasTrack()) {
                    shareText = audioService.getTrackTitle();
                    // The no_track placeholder is never shared as a track title.
                    if (shareText != null && shareText.length() > 0 && !shareText.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, shareText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // describeTrack already wraps its text in the listening_to format.
                    msg = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to the default name. That happens when the service
                // has a track with no usable title that is not remote, or when neither the service
                // nor the local list has a current track.
                if (msg.length() == 0){
                    msg = getString(R.string.listening_to, DefaultNames.getDefaultName(this, defaultNameId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null){
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Tints play, pause, prev, next and the time and title texts with the primary colour, and the
     * shuffle and repeat indicators with the secondary colour. A paletteColor of -1 takes the
     * primary from the toolbar theme. If that attribute resolves to 0, the previous primary stays,
     * which starts out as ThemeUtils.FALLBACK_COLOR.
     */
    private void applyThemeColors(int paletteColor) {
        if (paletteColor == -1){
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0 ){
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = paletteColor;
        }
        // The secondary colour starts equal to the primary and is derived from it only when a
        // toolbar theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0){
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }
        ImageView iv = findViewById(R.id.play);
        if (iv != null){
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null){
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null){
            tv.setTextColor(primaryColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null){
            tv.setTextColor(primaryColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null){
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null){
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null){
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null){
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null){
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Binds both services and registers the three local receivers. A receiver is registered only
     * when its field is null, and onStop sets the field back to null after unregistering, which
     * keeps registration and field in step.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still pending. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested){
            bindRequested = true;
            Intent intent = new Intent("com.norteto.ceramah.ustad.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it every time to match.
        bindService(new Intent("com.norteto.ceramah.ustad.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.norteto.ceramah.ustad.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norteto.ceramah.ustad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norteto.ceramah.ustad.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norteto.ceramah.ustad.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norteto.ceramah.ustad.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null){
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norteto.ceramah.ustad.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null){
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null){
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // With no service connected yet this shows the idle state; onServiceConnected calls it
        // again once the binder arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
     * cached views so they are looked up again.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable){
            if (!Audio622223_PlaylistManager.isSavingOrExpanding(this)){
                savePlaylist();
            }
        }
        if (cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested){
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null){
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null){
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null){
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With these cleared, setTrackTitle and updateSeekBar look the views up again, and
        // progressUpdater stops rescheduling while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears the pending flag, so a later menu rebuild does not
        // start it again.
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the references to the task, the item and the
     * service before the superclass tears down.
     */
    public void onDestroy() {
        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the service connects, the activity adopts the service's playlist if isSamePlaylist
     * finds it equal to ours, so both use one object. If the service has no playlist or an empty
     * one, ours is handed over instead. A different, non-empty service playlist is left alone. A
     * pending auto-play track or first-track request is played afterwards.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is paused on this list starts the blinking current time again after a
            // reconnect.
            if (audioService != null && isCurrentPlaylistPlaying()){
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                    if (blinkTask != null){
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null && audioService != null){
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0){
                    if (playlist.isSamePlaylist(servicePlaylist)){
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack takes priority over playFirstOnLoad, and both are cleared once one
                // of them has been used.
                if (autoPlayTrack >= 0){
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad){
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Both indicators read the modes from preferences first, so they match the last choice
            // even before a playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    /**
     * When connected, the cache service is pointed at audio_cache.dat and then given this screen's
     * own Audio622223_cache.dat to load and merge. Only after that does CacheSyncTask start on the
     * resulting state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622223_cache.dat");
            // A new task is started for each connection; onStop cancels the one before.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio622223.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingRecord = null;
        }
    };

    /**
     * A tap on a row plays that row. Negative ids are ignored.
     */
    @Override
    public final void onItemClick(int itemId) {
        if (itemId < 0){
            return;
        }
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids encode the action and item ids carry the track index: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11-19 cache and playback.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // An invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(itemId)){
            AudioItem item = playlist.getItem(itemId);
            if (item != null){
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone type; notification and
            // alarm entries do not need one.
            if (ringtoneEnabled && hasTelephony()){
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled){
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled){
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled){
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
            // Stream-and-cache and cache-only are offered only for downloadable items that are not
            // live.
            if (item != null && item.isDownloadable() && !item.playerType.isLive()){
                menu.add(11, itemId, 0, R.string.audio_context_menu_stream_and_cache);
                menu.add(12, itemId, 0, R.string.audio_context_menu_cache);
            }
            if (audioCacheService != null){
                menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, itemId, 0, R.string.audio_context_menu_play);
            menu.add(15, itemId, 0, R.string.audio_context_menu_stream);
            // Pause and stop are offered only for the row that the service is on, and only when
            // the service holds this same playlist.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
                menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null){
                menu.add(18, itemId, 0, R.string.audio_context_menu_reset);
            }
            if (item != null){
                menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Decodes the group id set in onCreateItemContextMenu; groups 11-19 are cache and playback actions
     * keyed the same way.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int itemId = menuItem.getItemId();
        // Every entry built in onCreateItemContextMenu carries the row index as its item id. An id
        // of -1 goes straight to the superclass.
        if (itemId != -1){
            int groupId = menuItem.getGroupId();
            AudioItem item;
            Intent serviceIntent;
            String message;
            switch (groupId){
                case 1:
                    if (ringtoneEnabled){
                        // From API 23 on, a sound can be set only after the user has granted write
                        // settings. Without that grant the request goes through the system
                        // settings screen and continues in onActivityResult.
                        if (canWriteSettings()){
                            setAsSound(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                case 2:
                    if (notificationEnabled){
                        if (canWriteSettings()){
                            setAsSound(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                case 3:
                    if (alarmEnabled){
                        if (canWriteSettings()){
                            setAsSound(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                case 4:
                    if (shareEnabled){
                        // Shares the selected row's text in the same format describeTrack gives
                        // the options-menu share, with the same default-name fallback.
                        intent = null;
                        if (playlist != null){
                            item = playlist.getItem(itemId);
                            if (item != null){
                                message = describeTrack(item);
                                if (message.length() == 0){
                                    message = getString(R.string.listening_to, DefaultNames.getDefaultName(this, defaultNameId));
                                }
                                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                                msgIntent.setType("text/plain");
                                msgIntent.putExtra(Intent.EXTRA_TEXT, message);
                                intent = msgIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null){
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null){
                        item = playlist.getItem(itemId);
                        if (item != null){
                            trackInfoItem = item;
                            // showDialog(3) triggers the fetch in onPrepareDialog, using the
                            // trackInfoItem set here.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null){
                        item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.playerType.isLive()){
                            // Each PendingIntent gets its own request code from IdGenerator, so the
                            // play and load intents are not merged with earlier ones that have
                            // equal extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            // The PLAY intent names the track, this playlist's id, the manager's
                            // action prefix, the title when there is one, and a nested
                            // PendingIntent that asks the manager to load the saved playlist file.
                            intent = new Intent("com.norteto.ceramah.ustad.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_MANAGER_PREFIX", Audio622223_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                                intent.putExtra("com.norteto.ceramah.ustad.extra.TITLE", title);
                            Intent loadIntent = Audio622223_PlaylistManager.createLoadIntent(this, "Audio622223_playlist.json");
                            intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null){
                                if (audioCacheService != null){
                                    audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", true);
                                    intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null){
                        item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.playerType.isLive()){
                            if (audioCacheService == null){
                                // Cache only: the same DOWNLOAD path is used, but with AUTOPLAY
                                // false and no play intent.
                                intent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", item.uri);
                                intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFileDefault(item.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound service; there is no intent fallback
                    // for it.
                    if (playlist != null && audioCacheService != null){
                        item = playlist.getItem(itemId);
                        if (item != null){
                            audioCacheService.cancelDownload(item.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                // The play and stream entries both go through playTrack; the group does not change
                // how the track is started.
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the service holds this list and the
                    // row is its current track.
                    if ((audioService != null) && (playlist != null)  && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))){
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if ( (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))  && (playlist.isCurrentIndex(itemId))){
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // Reset seeks the service to 0 and zeroes the cached size when the row is the
                // service's current track on this list. For any other row it only zeroes the
                // cached size. The size is keyed by getItemKey and not by the item's uri.
                case 18:
                    if  ( (audioService != null) && (playlist != null)) {
                        boolean reset = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null){
                                String url = playlist.getItemKey(itemId);
                                audioCacheService.setItemSize(url, 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getItemKey(itemId);
                            audioCacheService.setItemSize(url, 0);
                            reset = true;
                        }
                        // The rows are redrawn only when something was actually reset.
                        if (reset){
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null){
                        item = playlist.getItem(itemId);
                        if (item != null){
                            // Delete goes through the bound service when there is one, and
                            // otherwise through a DELETE intent that starts the service.
                            if (audioCacheService == null){
                                intent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(item.uri);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, which decides the return value.
                    return super.onContextItemSelected(menuItem);
            }
            // Every known group consumes the selection, even when its conditions stopped it from
            // acting.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Asks the playlist manager to read the saved playlist file; maxAge is in milliseconds. The
     * answer reaches playlistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * then triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.action.LOAD", null, this, Audio622223_PlaylistManager.class);
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", "Audio622223_playlist.json");
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it after that, then restores
     * the saved scroll position. A pending track plays only when the service is stopped, or paused
     * on a different list, because the check groups as isStopped() || (isPaused() && !sameList). A
     * service that is playing is never interrupted here.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null){
            return;
        }
        if (recyclerView.getAdapter() == null){
            // The activity serves as the adapter's context, its click listener and its context
            // menu creator.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622223));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null){
            boolean sameList;
            if (autoPlayTrack >= 0){
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList){
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending, this returns before it touches the service or the flag.
                if (!playFirstOnLoad) {
                    return;
                }
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList){
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Selects the track locally first. Then, if the adapter has an item at that index and the
     * service is bound, it gives the service this playlist and a PLAY intent for that index.
     * startService makes the service a started one, so it does not depend on the binding alone. If
     * the binding was lost, it is requested again with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null){
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so setTrackTitle looks the title view up again.
            trackTitleView = null;
            // When the connection is gone, this rebinds and returns; onServiceConnected refreshes
            // the seek bar once the connection arrives.
            if (!serviceBound){
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Seeds the manager's current playlist with one built from the builder alone, carrying the
     * path, the id and the current modes. It then asks the manager to expand the four resource
     * arrays into it and save the result to the playlist file. The reply is PLAYLIST_EXPANDED,
     * which hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622223_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio622223/playlist_0";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playbackOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio622223_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622223_track_files);
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622223_track_titles);
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622223_track_descriptions);
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622223_track_types);
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", "Audio622223_playlist.json");
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present and appends the
     * uri for remote items. For example, title "T", artist "A", no album and year "Y" give "T (A,
     * Y)". Without a title, the text is the uri alone, or empty if the uri is empty too. Either
     * way it is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null){
            String title = item.title;
            if (title != null && title.length() > 0){
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                if (gotArtist || gotAlbum || gotYear){
                    String artistInfo = description + " (";
                    if (gotArtist){
                        artistInfo = artistInfo + artist;
                        if (gotAlbum){
                            artistInfo = artistInfo + ", " + album;
                        }
                        if (gotYear){
                            artistInfo = artistInfo + ", " + year;
                        }
                    } else if (gotAlbum){
                        artistInfo = artistInfo + album;
                        if (gotYear){
                            artistInfo = artistInfo + ", " + year;
                        }
                    } else if (gotYear){
                        artistInfo = artistInfo + year;
                    }
                    artistInfo += ")";
                    description = artistInfo;
                }
                if (item.isRemote()){
                    String prefix = description;
                    if (description.length() > 0){
                        prefix = description + " ";
                    }
                    description = prefix + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0){
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * "Audio" is lowercased and given the suffix, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Types 1 to 3 map to ringtone, notification and alarm. If external storage write is not
     * granted, it asks for it, showing a rationale dialog first when Android says one is due. The
     * type is used as the request code so onRequestPermissionsResult can pick up where this left
     * off. With the permission already granted, it sets the sound at once and clears the pending
     * state.
     */
    private void setAsSound(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int code) {
                        // Any code other than the two buttons drops the request.
                        switch (code){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code; it equals type here,
                                // because it was set at the top of setAsSound.
                                ActivityCompat.requestPermissions(Audio622223.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type){
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not live, and, for ringtones only, that the device has
     * telephony. Each failure shows its own toast. On success SetRingtoneService is started with
     * the item, the playlist folder and the type; SetRingtoneReceiver listens for its RINGTONE_SET
     * and ERROR broadcasts.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        int msgId;
        if (isExternalStorageMounted()){
            if (playlist != null){
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)){
                    item = playlist.getItem(itemIndex);
                }
                if (item != null){
                    if (item.playerType.isLive()){
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only a ringtone
                    // needs it.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE){
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    msgId = R.string.error_could_not_get_selected_item;
                }
            } else {
                msgId = R.string.error_no_playlist;
            }
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Any value other than RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType){
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Before API 23 (M) there is no runtime grant for write settings, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage that is mounted read-only returns false.
     */
    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    /**
     * OK and Cancel share one click listener and are told apart by the button code. Back or a
     * touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending action, then on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles. Cancel or dismissal clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int code) {
                switch (code){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norteto.ceramah.ustad"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * All of the service's broadcasts are ignored while the service holds a different
         * playlist, so another screen's playback never changes these controls.
         */
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.norteto.ceramah.ustad.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws if it is missing or
                // unknown.
                state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.norteto.ceramah.ustad.extra.STATE"));
                intent.getIntExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows the pause button, takes the service's title and sets the
                    // time to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeView();
                        break;
                    // Paused starts the blinking time. Preparing, Playing and Stopped stop it
                    // through resetTimeView.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        resetTimeView();
                        // Stopped blanks a real title but leaves the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norteto.ceramah.ustad.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the text only while a seek bar is attached,
                // that is, from updateSeekBar until onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.norteto.ceramah.ustad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.norteto.ceramah.ustad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.norteto.ceramah.ustad.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and a real title is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.norteto.ceramah.ustad.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.norteto.ceramah.ustad.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.norteto.ceramah.ustad.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.norteto.ceramah.ustad.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both install the manager's current playlist with the user's modes,
         * sync it to the service and redraw. LOADED also saves the list and refreshes the seek
         * bar; EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources, and
         * an ERROR with status ERROR_EXPANDING hides the spinner.
         */
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Worked out before playlist is replaced: the service counts as on this list when
                // it has no playlist or one equal to the old local list.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio622223_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null){
                    playlist = newPlaylist;
                    // The modes from preferences override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()){
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                            if (blinkTask != null){
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                expandPlaylist();
            } else if ("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newPlaylist = Audio622223_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
                String statusString;
                if ("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.ERROR".equals(action) && (statusString = intent.getStringExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.STATUS")) != null){
                    // valueOf throws unless the STATUS extra names a PlaylistStatus.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status){
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a playlist that matches ours, the new one replaces it
        // directly. When the service's list is the same playlist but does not match ours, the
        // service's current track is found in the new list so the selection survives the swap. A
        // different playlist makes this return without handing anything over.
        if (audioService != null && newPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null){
                Playlist.syncCacheValues();
                if (!servicePlaylist.matches(playlist)){
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)){
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it still points at the item being
                    // played. Otherwise the new list is searched, first by item and then by uri.
                    // For example, if index 4 holds an item that is not the one playing, the
                    // search runs, and a result of -1 leaves the new list's selection unchanged.
                    if (newIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())){
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null){
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1){
                                newIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)){
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write the
     * playlist file; PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist() {
            Intent intent = new Intent("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.action.SAVE", null, this, Audio622223_PlaylistManager.class);
            intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", "Audio622223_playlist.json");
            Audio622223_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
    }

    /**
     * True whenever the service holds a playlist isSamePlaylist finds equal to ours, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The shuffle and repeat keys live in this file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norteto.ceramah.ustad.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences come first. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only when getPrefs gives null. A missing key
     * reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null){
            if (playlist != null){
                repeatMode = playlist.repeatMode;
            } else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same fallback order as getRepeatMode; a missing key reads as SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = loadShuffleMode();
        if (playbackOrder == null){
            if (playlist != null){
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null){
            // valueOf throws if the stored string is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * OFF shows the plain icon in the secondary colour, ONE_TRACK shows the repeat-one icon in the
     * primary colour, and ALL_TRACKS shows the plain icon in the primary colour. The filter
     * applied after the switch sets the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null){
            int color = secondaryColor;
            switch (repeatMode){
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.PlaybackOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder mode = null;
        if (prefs != null){
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return mode;
    }

    // True when the cache service knows a local file for the given name and that file exists.
    private boolean isCachedFilePresent(String name) {
        return audioCacheService != null && name != null && name.length() > 0 && new File(audioCacheService.getFilePath(name)).exists();
    }

    // Brings the cache states of the playlist's items in line with the settings and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and services directly
         * from its background thread.
         */
        Audio622223 activity;

        /**
         * Applies these rules to every playlist item the cache service knows. A keepOffline item
         * is unflagged when keeping is off or its file is gone. A DOWNLOADED item is flagged to
         * keep when keeping is on and the file exists, and is otherwise reset to NONE. With
         * auto-download on, QUEUED items are downloaded. The return value says whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null){
                boolean isSameTrack;
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null){
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another list, AudioItem.empty() is compared instead. The
                    // sameList checks below also keep such rows from getting a playing status.
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked between items, so the cancel in onStop ends the loop
                    // early.
                    while (i < count && !isCancelled()){
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null){
                            String url = item.uri;
                            isSameTrack = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.hasItem(url)){
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keepOffline){
                                    if (!keepCached || !activity.isCachedFilePresent(cacheItem.filePath)){
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED){
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)){
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED){
                                    if (item.isDownloadable() && !item.playerType.isLive()){
                                        activity.audioCacheService.downloadFileDefault(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!sameList || !isSameTrack)){
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row mirrors its state as PAUSED, STREAMING or
                            // PLAYING; a stopped service leaves the row as it is.
                            if (sameList && isSameTrack){
                                if (!activity.audioService.isPlaying()){
                                    if (activity.audioService.isPaused()){
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isStreaming()){
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // With no service bound, only the keep-offline and DOWNLOADED rules run.
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()){
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null){
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)){
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keepOffline){
                                    if (!keepCached || !activity.isCachedFilePresent(cacheItem.filePath)){
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED){
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)){
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Redraws only when the task was not cancelled and the pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            if (!isCancelled() && ((Boolean) resultObject).booleanValue() && activity.recyclerView != null){
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Scrolls to the index that saveListPosition stored, or to 0 when nothing was stored.
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null){
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state and
     * current index. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // With no row fully visible, the top row is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION){
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null){
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null){
                    edit.putInt("listIndex", index);
                    if (playlist != null){
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves it under
     * REPEAT_MODE. A null or empty message skips the toast, which is how the menu entries change
     * the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null){
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null){
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0){
            showToast(toastMessage);
        }
    }

    /**
     * Creates one Toast with empty text on first use and after that only changes its text and
     * shows it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0){
            if (toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the primary colour. SEQUENTIAL resets the
     * icon and uses the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null){
            int color = secondaryColor;
            switch (shuffleMode){
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local list right away. The service's list is reshuffled only when there is no
     * local list or hasSameTracks reports different tracks.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastMessage) {
        Playlist servicePlaylist;
        if (playlist != null){
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE){
                playlist.shuffle();
            }
        }
        if (audioService != null){
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null){
            // The service list's order is set even when its tracks are not reshuffled.
            servicePlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE){
                if (playlist == null){
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameTracks(playlist)){
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null){
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0){
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this list, so playing=true with the service on another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isCurrentPlaylistPlaying());
        if (playButton == null){
            playButton = findViewById(R.id.play);
        }
        if (playButton != null){
            if (showPause){
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reached from RemoteTrackInfoListener and from the path where there is no new status. It
     * clears the fetch state at once and posts the dialog swap to the handler, so the dialogs
     * change on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null){
            handler.post(new Runnable(){
                public void run() {
                    Audio622223.this.removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // With no status, or with the shared empty status compared by reference, only
                    // the item's title is shown.
                    if (result == null || result == ShoutcastStatus.empty()){
                        trackInfoTitle = item.title;
                    } else {
                        int length = result.getSongTitle().length();
                        if (length > 0){
                            // A non-empty song title is added after a blank line. For example,
                            // item "Radio" and song "Song" give "Radio", two line separators, then
                            // "Song".
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline; current and unique listeners together;
                        // peak; max; and bitrate. Each line is formatted from its own resource
                        // string.
                        shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, new Object[]{
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
                                }) + newLine +
                                getString(R.string.metadata_peak_listeners, new Object[]{ Integer.valueOf(result.peakListeners) }) +
                                newLine +
                                getString(R.string.metadata_max_listeners, new Object[]{ Integer.valueOf(result.maxListeners) }) + newLine
                                + getString(R.string.metadata_bitrate, new Object[]{ Integer.valueOf(result.bitrate) });
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * A null uri is never new; otherwise any value different from lastBadStatusUri is.
     */
    private boolean hasNewStatus(String uri) {
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    /**
     * Links a RemoteInfoTask back to its activity: a result goes to showTrackInfo, and some errors
     * are remembered on the owner.
     */
    static final class RemoteTrackInfoListener
            implements RemoteInfoTask.LoadListener {

        @Override
        public void onLoaded(ShoutcastStatus result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public void onError(String uri, int errorCode) {
            // Only a timeout or a page that is not a status page remembers the stream's URL on the
            // owner, so the next request shows the title at once. Other codes are dropped.
            if (errorCode == RemoteInfoTask.TIMED_OUT || errorCode == RemoteInfoTask.BAD_PAGE)
                owner.lastBadStatusUri = uri;
        }

        /**
         * Keeps the activity and the item so the callbacks can reach both.
         */
        RemoteTrackInfoListener(Audio622223 activity, final AudioItem item) {
            owner = activity;
            this.item = item;
        }

        final Audio622223 owner;
        final AudioItem item;
    }

    /**
     * Receives the metadata read by the asset or stream task and replaces the progress dialog with
     * dialog 2. A null info blanks artist, album and year while keeping the title and description.
     */
    static final class AssetTrackInfoListener
            implements TrackInfoListener {

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Works on the owner directly; unlike showTrackInfo, nothing here is posted to the
            // handler.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.trackInfoItem = null;
            owner.showDialog(2);
        }

        AssetTrackInfoListener(Audio622223 activity, final AudioItem item) {
            owner = activity;
            this.item = item;
        }

        final Audio622223 owner;
        final AudioItem item;
    }

    /**
     * Posted by onPrepareDialog when an asset cannot be opened for reading its details.
     */
    static final class AssetErrorRunnable
            implements Runnable {

        /**
         * Path without track details: only title and description come from the item, and the
         * other info fields are blanked before dialog 2 opens.
         */
        @Override
        public void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        AssetErrorRunnable(Audio622223 activity, final AudioItem item) {
            owner = activity;
            this.item = item;
        }

        final Audio622223 owner;
        final AudioItem item;
    }

    /**
     * Removes the progress dialog and reports with a toast that no details could be fetched.
     */
    static final class NoTrackInfoRunnable
            implements Runnable {

        @Override
        public void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        NoTrackInfoRunnable(Audio622223 activity) {
            owner = activity;
        }

        final Audio622223 owner;
    }

    /**
     * statusText is updated even when the view is not found, so later comparisons and the saved
     * state see the newest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null){
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null){
                // INVISIBLE keeps the text's space while hidden. Each run flips between the two.
                int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Caches the view on first use. blinkTask and resetTimeView act only once this field is set,
     * so blinking does nothing before the first call here.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null){
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null){
            currentTimeView.setText(time);
        }
    }

    /**
     * Caches the total time view on first use, just as setCurrentTimeText does.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null){
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null){
            totalTimeView.setText(time);
        }
    }

    /**
     * Finds the bar again on each call. Without the service on this list, it shows the idle state:
     * disabled, zero times and the no_track title. Otherwise it sets the maximum to the duration
     * and fills both times, with -1 shown as 0:00. It starts progressUpdater when playing and
     * installs a listener that seeks only on user drags while the service holds this list.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null){
            if (audioService == null || !isCurrentPlaylistPlaying()){
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()){
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no title is set, when it is still
                    // no_track, or when the view is not cached, so a message from an ERROR
                    // broadcast stays on screen.
                    if (trackTitleView == null || statusText == null||(statusText != null && statusText.equals(getString(R.string.no_track)))){
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String time;
                    if (seekPosition != -1){
                        seekBar.setProgress(seekPosition);
                        time = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    if (duration != -1){
                        time = TimeFormat.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()){
                        // One tick a second; progressUpdater keeps rescheduling itself while the
                        // service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()){
                                audioService.seekTo(progress);
                            }
                            // The time text follows the drag even when the service is on another
                            // list and no seek happens.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position once a second while it plays. It stops when playback stops, when
     * the service is gone, or when onStop clears seekBar. A -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null){
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1){
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()){
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Zeroes the bar and the current time for a stopped track; the total time is left as it is.
     */
    private void resetSeekBarAndTime() {
        if (seekBar == null){
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops blinking and leaves the time visible, whichever phase the blink was in when it
     * stopped.
     */
    private void resetTimeView() {
        if (blinkTask != null && currentTimeView != null){
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it records
     * the request, so onCreateOptionsMenu can start the spinner later.
     */
    private void showRefreshAction() {
        boolean refreshPending = true;
        if (refreshMenuItem != null){
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        startProgressWhenReady = refreshPending;
    }

    /**
     * Collapses the action view if there is one and clears any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null){
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
