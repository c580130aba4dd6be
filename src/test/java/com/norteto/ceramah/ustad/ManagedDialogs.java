/*
 * Sends the four managed-dialog calls past Robolectric's own handling to Activity's real code, so
 * dialogs behave as on a device. Each override forwards unchanged through a reflector over the
 * attached realActivity, including the boolean from showDialog with args.
 */
package com.norteto.ceramah.ustad;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The screens' managed dialogs as Android has them: showDialog, dismissDialog and removeDialog run
 * Activity's own code. Robolectric's ShadowActivity keeps them in a map of its own instead: a
 * dialog shown again is not prepared again, a removed one stays on screen and a rotation saves
 * none. The one Activity shadow of the screen tests (ScreenHost); Robolectric's sandbox takes one.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(Real.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Real.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
