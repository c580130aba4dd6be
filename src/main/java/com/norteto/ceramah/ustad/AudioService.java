package com.norteto.ceramah.ustad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. The screens start it with transport intents and bind to it
 * through ServiceBinder; the playlist managers tell it when a playlist has been loaded.
 */
public class AudioService extends Service {

    /** The player's state; the constant names are sent in broadcasts and parsed with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by the playlist managers on their worker thread once a playlist file is read. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers with the seed playlist once it has been expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
