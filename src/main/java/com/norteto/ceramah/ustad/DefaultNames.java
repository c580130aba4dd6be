/*
 * Supplies the app's name as the default display name in two steps: first a resource id, then the
 * text for that id.
 */
package com.norteto.ceramah.ustad;

import android.content.Context;

/**
 * The name the share text uses when nothing is playing: the app's name.
 */
public final class DefaultNames {

    private DefaultNames() {
    }

    /** The string resource id of the default name. */
    public static int getDefaultNameId(Context context) {
        return R.string.app_name;
    }

    public static String getDefaultName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
