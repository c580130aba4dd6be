/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Progress is kept in a status value that is mirrored into shared preferences, so other components
 * can query it through the static getStatus helpers without a reference to the service. Outcomes
 * go out as local broadcasts. LOAD fills the static currentPlaylist, and EXPAND and SAVE work on
 * whatever it holds, so a load (or setCurrentPlaylist) has to come first. CANCEL is acted on in
 * onStartCommand on the main thread: it flags the running work and stops the service.
 */
package com.norteto.ceramah.ustad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622223_PlaylistManager extends IntentService {
    /**
     * Action strings that callers put on intents and broadcast strings that receivers filter on.
     * createLoadIntent spells out the same literal as ACTION_LOAD, so the equals check in
     * onHandleIntent matches.
     */
    static final String ACTION_CANCEL;
    static final String ACTION_EXPAND;
    static final String ACTION_LOAD;
    static final String ACTION_PLAYLIST_NOT_LOADED;
    static final String ACTION_SAVE;
    static final String ERROR;
    static final String EXTRA_DESCRIPTIONS_RES_ID;
    static final String EXTRA_FILENAME;
    static final String EXTRA_FILES_RES_ID;
    static final String EXTRA_MAX_AGE_MILLISECS;
    static final String EXTRA_PLAYLIST_ID;
    static final String EXTRA_SAVE_AFTER_EXPANDING;
    static final String EXTRA_STATUS;
    static final String EXTRA_TITLES_RES_ID;
    static final String EXTRA_TRACK_TYPES_RES_ID;
    static final String PLAYLIST_EXPANDED;
    static final String PLAYLIST_LOADED;
    static final String PLAYLIST_SAVED;
    /**
     * Name of the preferences file that holds the status. getActionPrefix also builds on it.
     */
    public static final String PREF_PLAYLIST_MANAGER;
    private static final String PREF_STATUS;
    /**
     * Static, so it outlives each service instance and is shared with callers. LOAD sets it,
     * EXPAND reads it and replaces it with the expanded copy, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder  expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * In-memory copy of the latest status. broadcastError and the not-loaded broadcast read it, so
     * setStatus has to run before them.
     */
    private volatile PlaylistStatus  status;
    private LocalBroadcastManager broadcastManager;

    static {
        ACTION_LOAD = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.action.LOAD";
        ACTION_EXPAND = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.action.EXPAND";
        ACTION_SAVE = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.action.SAVE";
        ACTION_CANCEL = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.action.CANCEL";
        PLAYLIST_LOADED = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_LOADED";
        ACTION_PLAYLIST_NOT_LOADED = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        PLAYLIST_EXPANDED = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        PLAYLIST_SAVED = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.PLAYLIST_SAVED";
        ERROR = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager.broadcast.ERROR";
        EXTRA_FILENAME = "com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = "com.norteto.ceramah.ustad.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = "com.norteto.ceramah.ustad.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.norteto.ceramah.ustad.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.norteto.ceramah.ustad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.norteto.ceramah.ustad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.norteto.ceramah.ustad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = "com.norteto.ceramah.ustad.PlaylistManager.extra.STATUS";
        EXTRA_PLAYLIST_ID = "com.norteto.ceramah.ustad.PlaylistManager.extra.PLAYLIST_ID";
        PREF_PLAYLIST_MANAGER = "com.norteto.ceramah.ustad.Audio622223.PlaylistManager";
        PREF_STATUS = "STATUS";
    }

    public Audio622223_PlaylistManager() {
        super("Audio622223_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * is positive.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.norteto.ceramah.ustad.Audio622223.PlaylistManager.action.LOAD", null, context, Audio622223_PlaylistManager.class);
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, store failure, a stale or missing file, or an IOException.
     * Each of these except cancellation and store failure sets its own status. In those two cases
     * the status stays LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        final Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        // Published to the field before open so that a CANCEL arriving meanwhile can mark this
        // store.
        this.loader = loader;
        if (this.loader != null) {
            try {
                // Taken before open, so the time spent opening is not counted in the age.
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return result;
                }
                // A stored playlist older than maxAge is not used
                final long age = now - this.loader.timestamp;
                // With maxAge one day (86,400,000 ms), a file stored two days earlier has age
                // 172,800,000 and is STALE. A timestamp in the future gives a negative age and is
                // also STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Builds a new playlist with the same id, name and metadata, plus tracks made from four
     * string-array resources. A missing extra leaves an id at 0, and getStringArray throws
     * Resources.NotFoundException for that, which is not caught here.
     */
    private Playlist expandPlaylist(final Playlist playlist, final Resources resources, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist result = null;
        // Stored in the field before the work starts so that onStartCommand and onDestroy can
        // cancel it.
        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
        if (this.expander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            final Playlist.PlaylistBuilder expander = this.expander;
            expander.description = playlist.description;
            expander.imageUrl = playlist.imageUrl;
            expander.author = playlist.author;
            expander.category = playlist.category;
            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return result;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored. putStatus stores name(), which valueOf
     * reverses; any other stored string makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus valueOf = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio622223_PlaylistManager.PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Audio622223_PlaylistManager.PREF_STATUS)) {
            valueOf = PlaylistStatus.valueOf(sharedPreferences.getString(Audio622223_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return valueOf;
    }

    /**
     * Appends a dot to the preferences name, giving a prefix of the form
     * "<PREF_PLAYLIST_MANAGER>.".
     */
    public static String getActionPrefix() {
        return Audio622223_PlaylistManager.PREF_PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio622223_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast. A null playlist, a null
     * or empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored value together. commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus(Audio622223_PlaylistManager.PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio622223_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio622223_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Audio622223_PlaylistManager.PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio622223_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio622223_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio622223_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio622223_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio622223_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the stored status, so they answer from any ContextWrapper, including after
     * this service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the in-memory status is reset. The stored value keeps whatever an earlier instance
        // last wrote until setStatus runs again.
        this.status = PlaylistStatus.UNKNOWN;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone, so a write already under way is not marked
        // cancelled. Otherwise a pending or running load store is cancelled through its state
        // field.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio622223_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio622223_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(Audio622223_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because CANCEL can arrive from the main thread at any
                // point during the load.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio622223_PlaylistManager.PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so that receivers calling getCurrentPlaylist already
                        // see the loaded playlist.
                        Audio622223_PlaylistManager.currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(Audio622223_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audio622223_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // The status extra says why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the store reported failure.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(Audio622223_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(Audio622223_PlaylistManager.EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(Audio622223_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
                if (Audio622223_PlaylistManager.ACTION_EXPAND.equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist playlist = Audio622223_PlaylistManager.currentPlaylist;
                    if (playlist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(Audio622223_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio622223_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio622223_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio622223_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio622223_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still reads the flag, because "".equals(null) is false.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Audio622223_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // Once set, the cancelled flag stays true for the rest of this instance's
                    // life, so every later request it handles is refused.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expandedPlaylist = this.expandPlaylist(playlist, resources, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                        }
                    }
                    // The expander may have been cancelled from the main thread while it was
                    // building.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion.
                        // currentPlaylist is swapped to the expanded copy just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio622223_PlaylistManager.PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio622223_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(Audio622223_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so receivers hear
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                if (Audio622223_PlaylistManager.ACTION_SAVE.equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Writes whatever currentPlaylist holds. If nothing was loaded it is null, and
                    // savePlaylist reports ERROR_SAVING.
                    this.savePlaylist(Audio622223_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio622223_PlaylistManager.EXTRA_FILENAME));
                } else {
                    Audio622223_PlaylistManager.ACTION_CANCEL.equals(action);
                }
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent is delivered, so CANCEL reaches running
     * work instead of waiting in the queue behind it. The CANCEL intent is still queued by super,
     * but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && Audio622223_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // The state field is set directly. The store's isCancelled, which loadPlaylist and
                // onHandleIntent check, reports it.
                this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf without a start id ends the service, so onDestroy runs next.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
