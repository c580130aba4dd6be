/*
 * Runs one request per intent on the IntentService worker thread. It reads the track, asset folder
 * and sound type from the extras, builds a media store entry, streams the audio into it and then
 * points the system default for that type at the new entry. Any IOException or RuntimeException
 * along the way, from a missing extra to a refused insert, ends in the ERROR broadcast and a
 * failure toast. The toast is posted to the main looper because the worker thread cannot show it.
 */
package com.norteto.ceramah.ustad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): adds it to the media store as that kind of sound, in the public folder
 * of that kind on external storage, copies the asset or remote file there and sets it as the
 * default. The outcome is a toast and a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.norteto.ceramah.ustad.SetRingtoneService.";

    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the request is treated as a ringtone; any type other than alarm or
        // notification also gets the ringtone name, folder and flags.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        int typeName = type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone;
        // ERROR stays the result unless every step through setActualDefaultRingtoneUri succeeds.
        String result = ERROR;
        String message;
        try {
            Uri sound = addSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = RINGTONE_SET;
            message = getString(R.string.sound_set, item.title, getString(typeName));
        } catch (IOException | RuntimeException e) {
            message = getString(R.string.unable_to_set_sound, getString(typeName));
        }
        // The broadcast carries no extras, so listeners learn only success or failure, from its
        // action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
        final String toast = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds an entry for the track to the media store, in the external folder of the sound's
     * kind, and copies the track into it. Assets live at folder/uri (uri alone without a
     * folder); anything else is read by its URL.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment names both the file and, through its extension, the MIME type:
        // talk.mp3 gives audio/mpeg, and an unknown extension falls back to audio/mpeg below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Exactly one of the three flags is true, matching the chosen type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // From Android 10 on, the media store places the file from DISPLAY_NAME and RELATIVE_PATH,
        // so no path is written or deleted here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the entry names its file, and an earlier entry for it is replaced.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder if it is absent; an existing one is left as it is.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        }
        Uri sound = getContentResolver().insert(table, values);
        // A null URI means no entry was made; the IOException turns it into the ERROR outcome.
        if (sound == null) {
            throw new IOException("the media store did not take " + name);
        }
        // Assets are opened relative to the asset root: folder "sounds" and uri "a.mp3" open
        // sounds/a.mp3, while an empty or null folder opens a.mp3.
        try (InputStream input = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
             OutputStream output = getContentResolver().openOutputStream(sound)) {
            byte[] buffer = new byte[8192];
            // Copies until read signals the end; try-with-resources closes both streams before the
            // URI is returned, even on failure.
            for (int n; (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        return sound;
    }
}
