package com.norteto.ceramah.ustad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way its users run it, with Robolectric as the Android host: each screen the
 * manifest lists as a launcher entry is started through its launcher intent, and what it shows
 * (title, rows, controls) is printed. The host's part is only what Android would do: create the
 * services the screens bind and start, and run them. Not a test; scripts/start.sh runs it with
 * the track servers up (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        bind(AudioService.class, "audio.action.START");
        bind(AudioCacheService.class, "AudioCache.action.START");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(entry.activityInfo.name);
            ActivityController<Activity> screen = Robolectric.buildActivity(type, intent).setup();
            RecyclerView rows = screen.get().findViewById(R.id.recycler);
            for (int i = 0; i < 300 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++) {
                runHost();
                Thread.sleep(10);
            }
            runHost();
            print(screen.get(), rows);
            screen.pause().stop().destroy();
        }
    }

    private void bind(Class<? extends Service> type, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.norteto.ceramah.ustad." + action, null, app, type),
                new ComponentName(app, type), service(type.getName()).onBind(null));
    }

    @SuppressWarnings("unchecked")
    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** Runs the main looper and hands each started service its intent, as Android would. */
    private void runHost() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            service(next.getComponent().getClassName()).onStartCommand(next, 0, i + 1);
        }
    }

    private static void print(Activity screen, RecyclerView rows) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("   row " + (i + 1) + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        System.out.println("   controls: " + text(screen.findViewById(R.id.music_controls), R.id.track_title)
                + " " + text(screen.findViewById(R.id.music_controls), R.id.time_current)
                + "/" + text(screen.findViewById(R.id.music_controls), R.id.time_total)
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : "")
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : "")
                + " [prev] [next] [shuffle] [repeat]");
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
