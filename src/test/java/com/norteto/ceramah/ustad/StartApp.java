/*
 * Goes through the manifest's launcher entries one by one, and for each entry starts that screen
 * through the host's launch and prints what it shows, then closes it before moving to the next.
 * Each screen is set as screen, so the view and close helpers act on it. Only the rows laid out in
 * the 480 by 800 list are printed, along with the player controls that are visible.
 */
package com.norteto.ceramah.ustad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Test;

/**
 * Starts the app the way its users run it, with Robolectric as the Android host (ScreenHost): each
 * screen the manifest lists as a launcher entry is started through its launcher intent, and what
 * it shows (title, rows, controls) is printed. Not a test; scripts/start.sh runs it with the track
 * servers up (README, "Start").
 */
public class StartApp extends ScreenHost<Activity> {
    @Test
    public void start() throws Exception {
        // The same launcher query that launch() checks against, so each entry found here passes
        // its assertion.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(entry.activityInfo.name);
            // Set as screen, so that activity(), view() and close() act on this screen.
            screen = launch(type, new Intent());
            print();
            // Closed before the next screen starts, so only one screen is open at a time.
            close();
        }
    }

    private void print() {
        System.out.println("== " + activity().getClass().getSimpleName() + ": " + activity().getTitle());
        // The rows printed are those that fit the fixed 480 by 800 layout, not necessarily every
        // item.
        RecyclerView rows = recycler();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("   row " + (i + 1) + ": " + text(row.findViewById(R.id.row_title)) + " | " + text(row.findViewById(R.id.row_description)));
        }
        StringBuilder controls = new StringBuilder("   controls: " + text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total));
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            if (view(id).getVisibility() == View.VISIBLE) {
                // Named by resource entry name, and only if the control is visible, so hidden
                // buttons are left out.
                controls.append(" [").append(activity().getResources().getResourceEntryName(id)).append(']');
            }
        }
        System.out.println(controls);
    }
}
