/*
 * Stand-in for a home screen, which Robolectric doesn't have; only the host's part: it binds widget
 * ids to WidgetProvider and runs the configure activity WidgetAdd, delivers a tap by sending the
 * widget's PendingIntent, answers the storage-permission prompt as the person would (the activity
 * stays paused behind the prompt until then), and opens the launcher entry the way a launcher does.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import developer.laijiajing.photowidgetupgrade.R;
import developer.laijiajing.photowidgetupgrade.WidgetAdd;
import developer.laijiajing.photowidgetupgrade.WidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeScreen {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /** Every activity this host opened, in order. */
    public final List<Activity> opened = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> lifecycles = new HashMap<>();

    /** Binds a new widget id to WidgetProvider, shows add_widget and runs WidgetAdd for it. */
    public int place() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.add_widget);
        open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetAdd.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        return id;
    }

    /** Taps a view of the widget; its PendingIntent starts an activity, which is opened. */
    public Activity tap(int widgetId, int viewId) {
        // The started activity is only recorded and runs once openNext opens it, whereas on a
        // device the tap starts it.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        return openNext();
    }

    /** Opens the activity that the app last asked to start. */
    public Activity openNext() {
        return open(shadowOf(app).getNextStartedActivity());
    }

    /** Opens the app's MAIN/LAUNCHER entry, as a tap on the app icon does. */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> lifecycle = Robolectric.buildActivity(type, intent).setup();
            Activity activity = lifecycle.get();
            lifecycles.put(activity, lifecycle);
            opened.add(activity);
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the activity's last permission prompt as the person would; the prompt pauses it till then. */
    public void answerPermission(Activity activity, boolean allow) {
        // The pause comes only with the answer, whereas on a device the activity pauses once the
        // prompt shows.
        lifecycles.get(activity).pause();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        if (!activity.isFinishing()) {
            lifecycles.get(activity).resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cells that a dialog's recycler_view shows once the screen is drawn. */
    public static List<View> cells(Dialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cells.add(list.getChildAt(i));
        }
        return cells;
    }
}
