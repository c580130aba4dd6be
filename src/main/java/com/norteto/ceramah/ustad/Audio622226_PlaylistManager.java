/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action, and loadPlaylist
 * and savePlaylist do the file work through a Playlist.PlaylistStore. Expansion builds a larger
 * playlist from four string-array resources through a Playlist.PlaylistBuilder. Every status
 * change is written to shared preferences, so the static is* queries can read it without a service
 * instance. The loaded or expanded playlist is kept in a static field that outlives the service,
 * and a CANCEL intent is acted on in onStartCommand, before it reaches the worker queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622226_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status; setStatus and saveStatus mirror it to preferences. It is
     * volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save. onStartCommand and onDestroy reach it from the main thread
     * to mark it cancelled.
     */
    private volatile Playlist.PlaylistStore fileHandler;
    /**
     * Set only by an EXPAND request, and kept afterwards so that later loads and cancels can check
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it survives the service being stopped. LOAD and EXPAND replace it, SAVE writes it
     * out, and callers can swap it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker. Nothing in this class
     * resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any onHandleIntent call, so every broadcast helper
     * can use it.
     */
    private LocalBroadcastManager broadcaster;
    
    public Audio622226_PlaylistManager() {
        super("Audio622226_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The maximum age of 0 makes loadPlaylist
     * accept a stored file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
            "com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.LOAD",       // action
            null,                                       // uri
            context,                                    // context
            Audio622226_PlaylistManager.class            // class
        );
        intent.putExtra(
            "com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME",               // name
            fileName      // value
        );
        intent.putExtra(
            "com.norteto.ceramah.ustad.PlaylistManager.extra.MAX_AGE_MILLISECS",      // name
            0L   // value
        );
        return intent;
    }
    
    /**
     * Returns the stored playlist, or null when it is missing, too old or unreadable. A missing
     * file leaves NOT_FOUND, an old one STALE and an I/O error ERROR_LOADING. If the store reports
     * itself cancelled or failed without throwing, no status is written here, and the caller's
     * LOADING stays in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistStore();
        PlaylistStatus newStatus = null;
        if (fileHandler != null) {
            try {
                // The clock is read before open, so the file's age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();
                fileHandler.open(
                    this, // context
                    fileName // fileName
                );
                if (!fileHandler.isCancelled() &&
                        !fileHandler.hasFailed()) {
                    long ageMilliSecs = now - fileHandler.timestamp;
                    // A limit of 0 or less accepts any age. With one day (86,400,000 ms) as the
                    // limit, a file stamped two hours ago has an age of 7,200,000 and is read. A
                    // file stamped after now has a negative age and becomes STALE.
                    if (maxAgeMilliSecs <= 0L ||
                            (ageMilliSecs >= 0L &&
                            ageMilliSecs <= maxAgeMilliSecs)) {
                        playlist = fileHandler.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told of the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(
                            playlist
                        );
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException fnf) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that saveStatus stored, so it reflects the last worker step even when no
     * service instance is running. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = null;

        sharedPrefs = contextWrapper.getSharedPreferences(
            "com.norteto.ceramah.ustad.Audio622226.PlaylistManager",                          // name
            Context.MODE_PRIVATE                        // mode
        );
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS",
                                          PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return result;
    }

    /**
     * Every action and broadcast name used here starts with this string.
     */
    public static String getActionPrefix() {
        return "com.norteto.ceramah.ustad.Audio622226.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist to the named file. SAVED and PLAYLIST_SAVED follow only a write that
     * returns normally. A null playlist, a null or empty name, or an IOException ends in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (playlist != null &&
                fileName != null && !"".equals(fileName)) {
            // SAVING is stored before the write starts, so isSavingOrExpanding reports true while
            // it runs.
            status = PlaylistStatus.SAVING;
            saveStatus("STATUS", status);
            fileHandler = new Playlist.PlaylistStore(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.write(
                        this,
                        fileName
                    );
                    success = true;
                    status = PlaylistStatus.SAVED;
                    saveStatus("STATUS", status);
                    // PLAYLIST_SAVED is sent only after write returns without an exception.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!success) {
            status = PlaylistStatus.ERROR_SAVING;
            saveStatus("STATUS", status);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the field and the stored copy together, so getStatus and the broadcasts that carry
     * status agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME",
            fileName
        );
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void saveStatus(String settingName, PlaylistStatus status) {
        SharedPreferences sharedPrefs = null;
        SharedPreferences.Editor editor = null;

        sharedPrefs = getSharedPreferences(
            "com.norteto.ceramah.ustad.Audio622226.PlaylistManager",                          // name
            Context.MODE_PRIVATE                        // mode
        );
        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(
                    settingName, // key
                    status.name() // value
                );
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field. Callers therefore set the failure status
     * first, and each one in this class does. The file name and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.norteto.ceramah.ustad.PlaylistManager.extra.STATUS",                     // name
            status.name()       // value
        );
        if (fileName != null) {
            intent.putExtra(
                "com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME",
                fileName
            );
        }
        if (playlistID != null) {
            intent.putExtra(
                "com.norteto.ceramah.ustad.PlaylistManager.extra.PLAYLIST_ID",
                playlistID
            );
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two queries below, this checks the stored status. A status left over from an
     * earlier run therefore counts until a new one replaces it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(
            contextWrapper              // contextWrapper
        );
        isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(
            contextWrapper                      // contextWrapper
        );
        isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(
            contextWrapper                      // contextWrapper
        );
        isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A load is marked cancelled only while the
        // handler has yet to read or is still reading or writing.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null) {
                if (fileHandler.isRunning() ||
                    fileHandler.isPending()) {
                    // The store is marked through its state field. loadPlaylist and onHandleIntent
                    // then see isCancelled.
                    fileHandler.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one intent after another. Each branch
     * sets a starting status, does the work and ends with exactly one result broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean                 saveAfterExpanding;
        String                  fileName;
        long                    maxAgeMilliSecs;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(
                    "com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME"
                );
                // The default of one day applies only when the extra is absent.
                // createLoadIntent always sends 0.
                maxAgeMilliSecs = intent.getLongExtra(
                    "com.norteto.ceramah.ustad.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS
                );
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(
                        fileName,
                        maxAgeMilliSecs
                    );
                    // Cancellation is checked before the result. A cancel that arrives during the
                    // read reports CANCELLED_LOADING even when a playlist was read.
                    if (cancelled ||
                            (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // listeners hear PLAYLIST_LOADED.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(
                                "com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME",
                                fileName
                            );
                            loadedIntent.putExtra(
                                "com.norteto.ceramah.ustad.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                            );
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The STATUS extra tells listeners why nothing was loaded, for example
                        // NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                            "com.norteto.ceramah.ustad.PlaylistManager.extra.STATUS", // name
                            status.name() // value
                        );
                        notLoadedIntent.putExtra(
                            "com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", // name
                            fileName // value
                        );
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on whatever playlist is current, so a LOAD or setCurrentPlaylist
                // must come first. With no current playlist it ends in ERROR_EXPANDING, and the
                // ERROR broadcast carries no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    int                     filesResID = 0,  titlesResId = 0,  descriptionsResId = 0,  trackTypesResId = 0;
                    String                  output;
                    String[]                extFiles,  extTitles,  extDescs,  extTrackTypes;
                    Playlist                playlistExpanded = null;
                    Resources               resources;
                    String playlistID = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent. The four arrays are
                    // passed together to addTracks as files, titles, descriptions and track types.
                    filesResID           = intent.getIntExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId          = intent.getIntExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId    = intent.getIntExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId      = intent.getIntExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    output = intent.getStringExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME");
                    // A save follows only when the flag is set and the name is not empty. A null
                    // name passes this check, and savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = ("".equals(output) == false &&
                              intent.getBooleanExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that arrived before this intent was handled stops the expansion
                    // before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source playlist's id and name. The remaining
                            // metadata is copied over, and the arrays are added as new tracks.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                                             playlist.name);
                            if (expander != null) {
                                extFiles = resources.getStringArray(filesResID);
                                extTitles = resources.getStringArray(titlesResId);
                                extDescs = resources.getStringArray(descriptionsResId);
                                extTrackTypes =
                                    resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                playlistExpanded = expander.addTracks(
                                    extFiles,
                                    extTitles,
                                    extDescs,
                                    extTrackTypes
                                ).build();
                            }
                        }
                    }
                    // A cancel that reached the builder while it ran takes precedence over any
                    // result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlistExpanded != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before
                            // PLAYLIST_EXPANDED goes out, so a later SAVE writes the expanded
                            // version.
                            currentPlaylist = playlistExpanded;
                            expandedIntent.putExtra(
                                "com.norteto.ceramah.ustad.PlaylistManager.extra.PLAYLIST_ID",
                                playlistExpanded.id
                            );
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, output);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.SAVE".equals(action)) {
                // The current playlist is saved under the FILENAME extra. With no current
                // playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist, // playlist
                    intent.getStringExtra(
                        "com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME"
                    )
                );
            } else if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as the intent arrives, not in worker order. CANCEL can
     * therefore flag a load or expansion that is still running, and then it stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String  action;

            action = intent.getAction();
            if ("com.norteto.ceramah.ustad.Audio622226.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is volatile, so the worker sees it at its next check in onHandleIntent.
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService to queue. CANCEL then
        // does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
