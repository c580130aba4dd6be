/*
 * Persists a registered cache map on the IntentService worker thread, showing a foreground
 * notification while the service is started. The static write() is shared with AudioCacheUpdater,
 * so both pass through the same class lock and the same write-to-temporary-then-rename step.
 */
package com.norteto.ceramah.ustad;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files and
 * broadcasts SAVED, or ERROR when no map is registered or writing fails; one broadcast per
 * request. The file is written beside and then renamed, so a reader never sees half of it.
 * Started as a foreground service, with a notification id of its own.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.norteto.ceramah.ustad.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, before the intent is queued, because a service started in the
        // foreground must promote itself promptly. Every start reuses the same notification id.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Looked up by filename in AudioCacheService's registry. It is null when nothing is
        // registered under that name, which leaves the result at ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.norteto.ceramah.ustad.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Locked on the class, which AudioCacheUpdater also holds while it reads and writes a file. */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // The temporary file sits next to the target in the app's files folder, so the rename
        // stays on one file system.
        File temp = new File(context.getFilesDir(), filename + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.writeTo(out);
        }
        finally {
            out.close();
        }
        // On failure the temporary file is removed and any existing file is left untouched.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("cannot replace " + filename);
        }
    }

    /** The quiet notification the saver and the updater show while they run. */
    static Notification buildNotification(Context context) {
        // On Android 8 and later it shows only if a channel with id audio_cache has been created.
        // setOnlyAlertOnce keeps repeated posts from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }
}
