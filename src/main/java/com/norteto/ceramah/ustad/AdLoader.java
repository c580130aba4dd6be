/*
 * Hides the ad container a screen passes in and loads no ad. resume() does nothing, so both calls
 * can be made at any point of a screen's life and need no matching teardown.
 */
package com.norteto.ceramah.ustad;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: this build has no ad SDK, so it loads nothing and only hides the
 * screen's ad container.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into the layout (which may be null); hides it instead. */
    public static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Would resume the ad views after the screen comes back; there are none. */
    public static void resume() {
    }
}
