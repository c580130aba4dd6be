/*
 * Handles one download result per intent on the worker thread. It holds the AudioCacheSaver class
 * lock around the whole read-modify-write, so no save interleaves with it. The updated map is
 * written with AudioCacheSaver.write; a map read from disk here is not registered with
 * AudioCacheService. The result goes out as a local broadcast that carries the autoplay request on
 * to whoever starts playback.
 */
package com.norteto.ceramah.ustad;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being current. In the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the file read back, else a new one) KEY is
 * marked downloaded at PATH, and the file is saved. Broadcasts SAVED with KEY, PATH and the
 * autoplay extras, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.norteto.ceramah.ustad.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        // The same monitor as the static synchronized write(). It is reentrant, so the nested
        // write call from this thread does not block.
        synchronized (AudioCacheSaver.class) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // Prefers the registered map, so a screen that still holds it sees the change in
                // memory as well.
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    }
                    catch (FileNotFoundException e) {
                        // With no file yet, the update starts from an empty map so the download is
                        // still recorded.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // Each setter creates or updates the KEY entry and, for a registered map with a
                // listener, reports the change.
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            }
            catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.norteto.ceramah.ustad.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        // AUTOPLAY defaults to false, and the pending intent is copied only when present, so
        // receivers must allow for its absence.
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
