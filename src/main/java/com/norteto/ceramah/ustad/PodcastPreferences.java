/*
 * Reads the stored player type by its enum name from the default shared preferences.
 */
package com.norteto.ceramah.ustad;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    /** The chosen player type, STREAM until one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        // The stored name must match a PlayerType constant exactly, or valueOf throws
        // IllegalArgumentException.
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
