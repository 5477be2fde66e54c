/*
 * Turns a newly placed widget into an "add" placeholder and closes at once. It reads the widget id
 * from the launching intent, points the placeholder's add button at WidgetSetup with that id,
 * pushes the views to the widget, and returns RESULT_OK with the same id so the host keeps the
 * widget.
 */
package developer.laijiajing.photowidgetupgrade;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;

public class WidgetAdd extends AppCompatActivity {
    /**
     * Stays 0 when the intent carries no extras; becomes INVALID_APPWIDGET_ID when extras exist
     * but lack the id key.
     */
    int widgetid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            widgetid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.add_widget);

        Intent intent = new Intent(getApplicationContext(), WidgetSetup.class)
                        .putExtra("widgetid", widgetid);
        // The widget id is the request code, so each widget's add intent opens WidgetSetup with its
        // own id.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetid, intent, 0);
        views.setOnClickPendingIntent(R.id.add, pendingIntent);
        appWidgetManager.updateAppWidget(widgetid, views);

        // The host reads EXTRA_APPWIDGET_ID from this result, so it must hold the same id that was
        // just updated.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
