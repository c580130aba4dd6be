/*
 * Gives the player screens a common skeleton: subclasses supply the layout and a set of yes/no
 * hooks, and the base wires the toolbar, the Up button and a delayed ad hook around the activity
 * lifecycle. Control runs through onCreate (layout, then toolbar), then onPostCreate (toolbar
 * colour, then the ad timer), then onDestroy (timer cancelled). Up navigation asks ParentChecker
 * for the first parent class name that the package manager knows as an activity of this app.
 */
package com.norteto.ceramah.ustad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate sets the screen's layout through the setContentView()
 * hook and then, if isToolbarEnabled(), makes the layout's toolbar the action bar, with an Up
 * arrow when isParentReachable(). Once the screen's own onCreate has run (onPostCreate), the
 * toolbar colour goes to onToolbarSwatchReady, and a moment later onDelayedAdLoad runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The ad hook runs 1000 ms after onPostCreate.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Built while the activity is constructed, so it posts to the main looper. One instance lets
     * onPostCreate and onDestroy cancel the same pending runnable.
     */
    private final Handler delayHandler = new Handler();

    /**
     * A single runnable object, so removeCallbacks can find a pending post by identity and cancel
     * it.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go up: one of the class names of its
     * getParentClassNamesArray() must be an activity of this app. The style key ("material")
     * names the navigation style; there is only one, so it does not change the answer.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Walks the parent class names in order and returns the first one getActivityInfo
         * resolves; NameNotFoundException means the name is not a declared activity of this
         * package. For names {"a.B", "a.C"} where only a.C is declared, the result is a.C. It
         * returns null for activities outside this hierarchy or when no name resolves.
         */
        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // The package comes from the activity's own context, so only activities of this
                // app can match.
                ComponentName parent = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next name
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; it must hold the toolbar (R.id.toolbar) if there is one. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself; the base never tints the window. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen goes Up by closing itself instead of starting its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the activities Up may lead to, first match wins. */
    public abstract String[] getParentClassNamesArray();

    /**
     * The toolbar's background colour and the matching text colour (-1: unknown), called after
     * the screen's onCreate.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called a moment after the screen is created, to load ads; the stand-in has none. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Both conditions are needed: a screen may disable the toolbar even though its layout
        // holds one, and getSupportActionBar() is non-null only after setSupportActionBar, which
        // the next line relies on.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Not in onCreate: the screens cast R.id.music_controls to the inflated layout, which
        // is still a ViewStub until their own onCreate has run.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
        // Cancelling first keeps at most one ad load pending, even if this runs more than once.
        delayHandler.removeCallbacks(delayedAdLoad);
        delayHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Without this the runnable would still fire after the screen is gone and call
        // onDelayedAdLoad on a destroyed activity.
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets both the activity title and the action bar title. The action bar is null when the
     * toolbar is disabled or absent, hence the check.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Called by the screens at the end of onCreateOptionsMenu(Menu) once they have inflated
     * their items; the base adds none (the flag is always false) and shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home counts as Up only when the screen says its parent is reachable; otherwise the item
        // falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = ParentChecker.findParent(this);
            // A detail screen, or one whose parent cannot be resolved, just finishes and reveals
            // whatever is beneath it on the back stack. Otherwise FLAG_ACTIVITY_CLEAR_TOP clears
            // the activities above an existing parent in the task instead of piling another screen
            // on top.
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish() runs in both branches, so this screen leaves the stack whether or not a
            // parent was started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
