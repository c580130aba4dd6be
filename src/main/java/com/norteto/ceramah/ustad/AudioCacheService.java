/*
 * Keeps an in-memory map of audio items keyed by source URI, tied to a named cache file, and
 * drives separate downloader, loader, saver and updater services through intents and local
 * broadcasts. A download starts in downloadFile, which marks the item queued, raises a foreground
 * notification, starts the downloader and records the URI as pending. The downloader's broadcasts
 * then update item status and the progress notification, and each end result releases one counted
 * transfer; the last release saves unsaved changes and stops the service. Loads and saves are
 * tracked by loadingFilename and savingFilename so late or foreign broadcasts are ignored. Maps
 * are shared by filename through a static registry, and change times decide whether a save is
 * needed.
 */
package com.norteto.ceramah.ustad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both bound, through the public methods a ServiceBinder exposes, and started, through
 * onStartCommand actions. All state changes happen on the broadcast receivers and these calls,
 * with the current map held in cache.
 */
public class AudioCacheService extends Service implements AudioInfoLoader {
    /**
     * Receives the downloader's broadcasts. An event counts as this service's own when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the URI is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentCache = false;
            // A missing filename leaves isCurrentCache false, so only the cache.contains check can
            // admit the event.
            String audioCacheFilename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null) {
                isCurrentCache = audioCacheFilename.equals(currentFilename);
            }

            if ("com.norteto.ceramah.ustad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.norteto.ceramah.ustad.extra.TO_PATH");
                        // The map was given saveCallback as its status listener, so status changes
                        // here also mark the cache changed and broadcast STATUS_CHANGE.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URI lets its later DOWNLOADED, CANCELLED or ERROR release
                        // a transfer, even for a download this instance did not start itself; the
                        // set ignores a URI that downloadFile already added.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.norteto.ceramah.ustad.extra.TO_PATH");
                        // The downloaded flag is set before the status so anything reacting to the
                        // DOWNLOADED status sees the item as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Autoplay is the PendingIntent the caller handed to downloadFile; a
                        // cancelled one is skipped silently.
                        boolean autoplay = intent.getBooleanExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Evaluated before removePendingDownload, which would otherwise make
                        // isPendingDownload false and skip the release.
                        boolean managed = isCurrentCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        // The broadcast goes out before releaseTransfer, because the last release
                        // calls stopSelf.
                        broadcastDownloaded(fromUri, toPath);
                        // Transfers that were neither for the current file nor pending were never
                        // counted here, so they must not decrement activeTransfers.
                        if (managed) {
                            releaseTransfer();
                        }
                    }
                    // When the download belongs to a different cache file, the updater is asked to
                    // record it in that file. This also runs when the URI happens to be in the
                    // current map under another file name.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.norteto.ceramah.ustad.extra.TO_PATH");
                        sendSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        // Both sizes default to 0 when absent. The int casts keep only the low 32
                        // bits, so values of 2^31 bytes or more become negative.
                        long progress = intent.getLongExtra("com.norteto.ceramah.ustad.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.norteto.ceramah.ustad.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.norteto.ceramah.ustad.extra.TO_PATH");
                        // Shows only the last path segment, for example "/data/files/a.mp3"
                        // becomes "a.mp3"; a missing path shows an empty text.
                        String message = (toPath != null) ? getFileName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int)totalSize, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        // Cancellation is reported to screens only through the status change; no
                        // separate broadcast is sent.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Only transfers counted by this service release the foreground state.
                        if (isCurrentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            releaseTransfer();
                        }
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.norteto.ceramah.ustad.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the URI in FILE; otherwise
                        // broadcastError sends a generic error with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(Broadcast.ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.norteto.ceramah.ustad.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.norteto.ceramah.ustad.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            releaseTransfer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the updater's results, keyed by the KEY extra that carries the source URI. Unlike
     * the downloader receiver it does not check the current map, because the updater writes to
     * other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norteto.ceramah.ustad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norteto.ceramah.ustad.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.norteto.ceramah.ustad.extra.PATH");

                    // The updater's broadcast may carry the autoplay intent, so playback can start
                    // once the other file has recorded the download.
                    boolean autoplay = intent.getBooleanExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a pending URI releases a
                    // transfer, keeping activeTransfers matched to the downloads counted.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        releaseTransfer();
                    }
                    else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norteto.ceramah.ustad.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // The updater's cancel and error results only matter for counting: a pending
                    // URI frees its transfer, others are ignored.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        releaseTransfer();
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norteto.ceramah.ustad.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        releaseTransfer();
                    }
                }
            }
        }
    }

    /**
     * Receives the loader's results. A MERGE_AND_DELETE load folds another file's map into the
     * current one; a plain load makes the loaded file current. A plain result is ignored unless it
     * matches the current or in-flight file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.norteto.ceramah.ustad.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDelete returns false when no map is registered under that name
                        // or the name is the current file; then neither a change nor LOADED is
                        // reported.
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With true, any map now registered under the name gets the in-memory
                        // entries merged in and becomes current. If none is registered, the
                        // in-memory map is registered instead; startLoader then does nothing,
                        // because loadingFilename still equals filename until it is cleared below.
                        switchCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
                // Only the load in flight counts; a stale cancel for an earlier file is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norteto.ceramah.ustad.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is remembered, so loadAndMerge does not ask for
                // it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norteto.ceramah.ustad.extra.MERGE_AND_DELETE", false);
                // Errors while merging are not reported, since the current cache is unaffected;
                // only the in-flight plain load produces an ERROR broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the saver's results for the file in savingFilename. Each outcome (saved, cancelled
     * or error) clears savingFilename and then starts any queued load, so a load waits for the
     * save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norteto.ceramah.ustad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED advances lastSaveTime; after a cancel or error
                    // hasChangedSinceSave stays true and a later saveIfChanged tries again.
                    markSaved();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // startLoader clears queuedFilename only when it starts a load; clearing it
                    // here also covers the case where that name is already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.norteto.ceramah.ustad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Intent actions accepted by onStartCommand. START and SET_ITEM run no code there; START only
     * puts the service in the started state.
     */
    public static final class Action {
        public static final String START = "com.norteto.ceramah.ustad.AudioCache.action.START";
        public static final String SAVE_CACHE = "com.norteto.ceramah.ustad.AudioCache.action.SAVE_CACHE";
        public static final String LOAD_CACHE = "com.norteto.ceramah.ustad.AudioCache.action.LOAD_CACHE";
        public static final String SET_ITEM = "com.norteto.ceramah.ustad.AudioCache.action.SET_ITEM";
        public static final String DOWNLOAD = "com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD";
        public static final String DELETE = "com.norteto.ceramah.ustad.AudioCache.action.DELETE";
    }

    /**
     * Actions of the local broadcasts this service sends to the rest of the app.
     */
    public static final class Broadcast {
        public static final String DOWNLOADING = "com.norteto.ceramah.ustad.AudioCache.broadcast.DOWNLOADING";
        public static final String DOWNLOADED = "com.norteto.ceramah.ustad.AudioCache.broadcast.DOWNLOADED";
        public static final String DELETED = "com.norteto.ceramah.ustad.AudioCache.broadcast.DELETED";
        public static final String LOADED = "com.norteto.ceramah.ustad.AudioCache.broadcast.LOADED";
        public static final String SAVED = "com.norteto.ceramah.ustad.AudioCache.broadcast.SAVED";
        public static final String CANCELLED = "com.norteto.ceramah.ustad.AudioCache.broadcast.CANCELLED";
        public static final String ERROR = "com.norteto.ceramah.ustad.AudioCache.broadcast.ERROR";
        public static final String STATUS_CHANGE = "com.norteto.ceramah.ustad.AudioCache.broadcast.STATUS_CHANGE";
        public static final String ALREADY_IN_CACHE = "com.norteto.ceramah.ustad.AudioCache.broadcast.ALREADY_IN_CACHE";
    }
    
    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() { return 1024; }
    
    /**
     * Process-wide map from cache filename to its AudioCacheMap, shared with the loader and saver
     * through getCache. It is created on the first registerCache with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    
    /**
     * Name of the file the current map belongs to; "" means none chosen yet, and setCurrentFile
     * then keeps the in-memory entries.
     */
    private String currentFilename = "";
    /**
     * File the loader is reading, or ""; used to drop duplicate load requests and stale loader
     * broadcasts.
     */
    private String loadingFilename = "";
    /**
     * File the saver is writing, or ""; a second save of the same name is not started while this
     * is set.
     */
    private String savingFilename = "";
    /**
     * A load to start after the current save ends, or "".
     */
    private String queuedFilename = "";
    /**
     * Times in milliseconds from System.currentTimeMillis; 0 before the first change or save.
     */
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    private long savingStartTime = 0;
    /**
     * Extra listener told about status changes after saveCallback has done its own work.
     */
    private CacheStatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download result will release a transfer; null instead of empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground starts not yet released; the foreground state and started state end
     * when it reaches zero.
     */
    private int activeTransfers;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Given to every map made current here; it turns delete results into DELETED broadcasts or
     * ERROR broadcasts with a message that names the file.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Declared after deleteCallback so that callback is already set when this initializer runs;
     * onCreate replaces the map if it is null or EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * Installed as the current map's status listener; each change marks the cache as changed,
     * broadcasts STATUS_CHANGE and forwards it to statusListener if one is set.
     */
    private CacheStatusListener saveCallback = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus newStatus) {
            markChanged();
            broadcastStatusChange(uri, newStatus);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, newStatus);
            }
        }
    };

    /**
     * A null map removes the entry; a null or empty name does nothing. The guard keeps null keys
     * and values out of ConcurrentHashMap, which rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Stores a flag per file in the private "AudioCacheService" preferences under "notfound_" plus
     * the filename; apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name or a name never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Takes the text after the last '/', or after the last '\' only when there is no '/'. For
     * example "dir\x/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", a name without separators
     * is returned whole, and null gives "".
     */
    private static String getFileName(String path) {
        String result = "";
        if (path != null) {
            result = path;
            int indexOfSlash = result.lastIndexOf('/');
            if (indexOfSlash < 0) {
                indexOfSlash = result.lastIndexOf('\\');
            }
            if (indexOfSlash >= 0) {
                result = result.substring(indexOfSlash + 1);
            }
        }
        return result;
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /** A change made while the saver wrote may not be in the file, so it counts from the start. */
    private void markSaved() {
        // Example: a save starts at 1000, an item changes at 1500 and SAVED arrives at 2000;
        // lastSaveTime becomes 1000, which is less than 1500, so the cache still counts as
        // changed.
        lastSaveTime = savingStartTime;
    }

    private boolean hasChangedSinceSave() {
        // Both times start at 0, so a new instance needs no save until something calls
        // markChanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update changes only the text and bar of the same
     * notification. The "audio_cache" channel it names is created in onCreate on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Counted before startForeground so that every transfer's releaseTransfer has a matching
        // increment.
        activeTransfers++;        
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called once per finished, cancelled or failed transfer this service manages. The count is
     * clamped at zero. The last release saves pending changes, removes the download
     * notification and ends the started state a transfer began.
     */
    private void releaseTransfer() {
        activeTransfers--;
        if (activeTransfers <= 0) {
            // Example: with one counted transfer, two releases give 0 and then -1, which is reset
            // to 0; the second release saves and stops again.
            activeTransfers = 0;
            // Saves before stopSelf; the later saveIfChanged in onDestroy then finds
            // savingFilename set to the same name and starts no second save.
            saveIfChanged();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Creates the set on first use.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            // Dropping the empty set lets isPendingDownload stop at the null check.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    private void sendSetDownloaded(String audioCacheFilename, String fromUri, String toPath, Intent referenceIntent) {
        // All three values must be non-empty or nothing is sent; a download for an unnamed cache
        // file is therefore not recorded anywhere else.
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.norteto.ceramah.ustad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (referenceIntent != null) {
                // Copies every extra of the downloader broadcast, then overwrites the file name,
                // key and path with the names the updater reads.
                intent.putExtras(referenceIntent.getExtras());
            }
            intent.putExtra("com.norteto.ceramah.ustad.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.norteto.ceramah.ustad.extra.KEY", fromUri);
            intent.putExtra("com.norteto.ceramah.ustad.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }
    
    /**
     * If no map is registered under the filename, an empty one (with updateFromMemoryCache, the
     * current one) is registered and a load is
     * started. The LOADED broadcast later calls back in with updateFromMemoryCache set. If a map
     * is registered, it becomes current and keeps its entries.
     */
    private void switchCurrentFile(String filename, boolean updateFromMemoryCache) {
        AudioCacheMap savedCache = getCache(filename);
        if (savedCache == null) {
            // Example: on the first setCurrentFile with no map registered, the in-memory map is
            // kept and registered under the new name, so items added earlier are not lost while
            // the file loads.
            cache = (updateFromMemoryCache && cache != null) ? cache : new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            // The map is wired to saveCallback before it is registered, so status changes made
            // after registration mark the cache changed.
            cache.statusListener = saveCallback;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else {
            // A registered map may have been built without this instance's callbacks, so both are
            // reattached before it becomes current.
            savedCache.deleteCallback = deleteCallback;
            savedCache.statusListener = saveCallback;
            if (updateFromMemoryCache) {
                // The identity check keeps a map from being merged into itself.
                if (cache != null && savedCache != cache) {
                    savedCache.mergeFrom(cache);
                }
            }
            cache = savedCache;
        }
        currentFilename = filename;
    }

    /**
     * Starts the loader unless the same file is already loading. loadingFilename is set before
     * startService, so the loader's broadcasts for this name are accepted.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.norteto.ceramah.ustad.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Folds a map from another file into the current one and removes that file. It works only when
     * a map is registered under that name and the name is not the current file; it then returns
     * true.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap savedCache = getCache(filename);
                if (savedCache != null) {
                    if (savedCache != null) {
                        savedCache.deleteCallback = deleteCallback;
                        savedCache.statusListener = saveCallback;
                        // The current in-memory entries are merged into the other file's map,
                        // which then takes the place of the current map.
                        if (savedCache != cache && cache != null) {
                            savedCache.mergeFrom(cache);
                        }
                        cache = savedCache;
                        // The merged map is registered under the current name, and the other name
                        // is removed from the registry below.
                        registerCache(currentFilename, cache);
                    }
                    result = true;
                    // The other file lies in the app's private files directory; its delete result
                    // is ignored.
                    File file = getFileStreamPath(filename);
                    String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean ignored) { }
                        });
                        fileDeleter.execute(new String[] { filePath });
                    }
                    // Marked so a later loadAndMerge skips the deleted file.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                        cacheRegistry.remove(filename);
                    }
                }
            }
        }
        return result;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void saveCurrentCache() {
        // Registering first makes the current map reachable through getCache under its name before
        // the saver starts.
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }
    
    /**
     * The saver's intent carries only the filename, so the map is registered under that name for
     * the saver to find. The start time is recorded for markSaved. A null or empty name, a null
     * map, or a save already running for the name does nothing.
     */
    private void startSaver(String filename, AudioCacheMap savedCache) {
        if (filename != null && filename.length() > 0) {
            if (savedCache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, savedCache);
                    intent.putExtra("com.norteto.ceramah.ustad.extra.FILENAME", filename);
                    savingFilename = filename;
                    savingStartTime = System.currentTimeMillis();
                    // ContextCompat starts it as a foreground service on Android O and later, and
                    // with plain startService before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void saveIfChanged() {
        // Saves only the current file, and only if something changed after the start of the last
        // completed save.
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", fromUri);
        intent.putExtra("com.norteto.ceramah.ustad.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", fromUri);
        intent.putExtra("com.norteto.ceramah.ustad.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", fromUri);
        intent.putExtra("com.norteto.ceramah.ustad.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty because the error is not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", fromUri);
        intent.putExtra("com.norteto.ceramah.ustad.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus newStatus) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name.
        intent.putExtra("com.norteto.ceramah.ustad.extra.STATUS", newStatus.name());
        intent.putExtra("com.norteto.ceramah.ustad.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder that holds this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Set in onCreate; every broadcast of this service and all four receivers go through it, so
     * they stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Creates a low-importance notification channel without lights, vibration, badge or
     * lock-screen display, makes sure a usable map is wired to saveCallback, and registers each
     * receiver once. Clearing loadingFilename and savingFilename lets a new instance start loads
     * and saves at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map from the field initializer is normally kept; only a null or EMPTY map is
        // replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        cache.statusListener = saveCallback;
        
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norteto.ceramah.ustad.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norteto.ceramah.ustad.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norteto.ceramah.ustad.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norteto.ceramah.ustad.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norteto.ceramah.ustad.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norteto.ceramah.ustad.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norteto.ceramah.ustad.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norteto.ceramah.ustad.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norteto.ceramah.ustad.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norteto.ceramah.ustad.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norteto.ceramah.ustad.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so the saver's result for the save started below never
        // reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save of unsaved changes; it runs in the saver service after this instance
        // is gone.
        saveIfChanged();
        // The map can outlive the service in the static registry, so callbacks into this instance
        // are removed from it.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it.
        String action = intent.getAction();
        if (action.equals(Action.START)) {
        }
        else if (action.equals(Action.SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
            // Without a filename the current file is saved; if there is no current file either,
            // startSaver ignores the empty name.
            if (filename == null || filename.length() == 0) {
                // If no filename specified, use the current cache's filename
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.norteto.ceramah.ustad.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // completed save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals(Action.LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.norteto.ceramah.ustad.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // If no filename specified, use the current cache's filename
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // A plain load; its LOADED result is applied only if the name is still currentFilename
            // when it arrives.
            startLoader(filename);
        }
        else if (action.equals(Action.SET_ITEM)) {
        }
        else if (action.equals(Action.DOWNLOAD)) {
            // The downloadFile result is dropped here; its outcome is seen through broadcasts.
            downloadFile(intent.getStringExtra("com.norteto.ceramah.ustad.extra.FROM_URI"),
                         intent.getBooleanExtra("com.norteto.ceramah.ustad.extra.OVERWRITE", false),
                         intent.getBooleanExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", false),
                         intent.getParcelableExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals(Action.DELETE)) {
            deleteItem(intent.getStringExtra("com.norteto.ceramah.ustad.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These setters do nothing once onDestroy has set cache to null.
     */
    public final void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, size, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setItemFlag(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }
    
    /**
     * Same name: nothing happens. No current file yet: the switch keeps and merges the in-memory
     * entries. Otherwise the current map is saved under its old name first and the new file's map
     * replaces it without merging. With a null map the switch happens without a save.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                   return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCurrentFile(filename, false);
        }
    }

    /**
     * Asks the loader to read another file for merging; the result goes to mergeAndDelete. The
     * current file and files marked not found are skipped, and loadingFilename is not touched, so
     * a plain load can run at the same time.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.norteto.ceramah.ustad.extra.FILENAME", filename);
                    intent.putExtra("com.norteto.ceramah.ustad.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when a download is already pending, when the file is already in the cache, or
     * when a new download starts. Returns false for a null or empty URI, a null map, or when
     * CacheSettings reports no cache.
     */
    public final boolean downloadFile(String uri, boolean overwriteIfExists, boolean autoplay, PendingIntent pendingIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            // The shortcut needs both the downloaded flag and the file on disk; a flagged item
            // whose file is gone is downloaded again.
            if (!overwriteIfExists && cache.isDownloaded(uri)) {
                String filePath = cache.getFilePath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    // The item goes back to READY and autoplay fires at once, as if the download
                    // had just finished.
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    if (autoplay && pendingIntent != null) {
                        try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) { }
                    }
                    return true;
                }
            }

            if (CacheSettings.isCacheAvailable()) {
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The item's path is set before the intent is built, so TO_PATH and the stored
                // path are the same.
                String tempPath = cache.createFilePath(uri);
                cache.setFilePath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", uri);
                intent.putExtra("com.norteto.ceramah.ustad.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.norteto.ceramah.ustad.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", autoplay);
                // The file name travels with the download and comes back in each broadcast; that
                // is how the receiver sees whether the result belongs to the current file.
                intent.putExtra("com.norteto.ceramah.ustad.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.norteto.ceramah.ustad.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always receives false here; overwriteIfExists only decides
                // whether the cached-file shortcut above is taken.
                intent.putExtra("com.norteto.ceramah.ustad.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.norteto.ceramah.ustad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
                Notification notification = builder.build();
                // Foreground starts before the downloader, so its first PROGRESS update changes a
                // notification that is already showing.
                startForegroundNotification(notification);
                startService(intent);
                // Started as well as bound, so a screen that unbinds meanwhile does not end the
                // service before the transfer's outcome (and its autoplay) arrives.
                startService(new Intent(Action.START, null, this, AudioCacheService.class));
                // Added last; a DOWNLOADING broadcast for the same URI adds nothing new, since the
                // set holds each URI once.
                addPendingDownload(uri);
                return true;
            }
        }

        return false;
    }

    public final boolean downloadFileDefault(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel; the result comes back as the
     * downloader's CANCELLED broadcast, which releases the transfer.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.norteto.ceramah.ustad.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", uri);
                intent.putExtra("com.norteto.ceramah.ustad.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.norteto.ceramah.ustad.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when a delete was attempted for a downloaded item with the cache available; the
     * file is deleted in the background, and the outcome arrives later as DELETED or ERROR. If the
     * file is already gone, the item is only reset to not downloaded and READY, with no DELETED
     * broadcast.
     */
    public final boolean deleteItem(String uri) {
        boolean success = false;
        if (cache != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAvailable() && cache.isDownloaded(uri)) {
            success = true;
            final String filePath = cache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // Runs after the background delete; the item is marked not downloaded
                            // before its status returns to READY.
                            if (success) {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, filePath);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    fileDeleter.execute(new String[]{filePath});
                }
                else {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
        }
        return success;
    }

    /**
     * Once the service is destroyed and cache is null, these getters return empty values instead
     * of failing.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        else {
            return false;
        }
    }

    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        else {
            return false;
        }
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        else {
            return "";
        }
    }

    public final String getTempPath(String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        }
        else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        else {
            return "";
        }
    }
}
