/*
 * Loads a saved cache file on the IntentService worker thread, one request at a time. It publishes
 * the map through AudioCacheService's static registry, so other components can fetch it by
 * filename. The outcome comes back only as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR; callers listen for that, since there is no return value.
 */
package com.norteto.ceramah.ustad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (in the app's files) into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * Exactly one broadcast per request, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.norteto.ceramah.ustad.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            // read() either returns a complete map or throws, so a partly read map is never
            // registered.
            AudioCacheService.registerCache(filename, read(this, filename));
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.norteto.ceramah.ustad.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is not acted on here; it is passed back for the receiver and defaults
        // to false.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map saved in the app's file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Capacity comes from AudioCacheService, and no delete callback is attached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        InputStream in = context.openFileInput(filename);
        try {
            map.readFrom(in);
        }
        finally {
            // The stream is closed even when readFrom throws.
            in.close();
        }
        return map;
    }
}
