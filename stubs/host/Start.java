/*
 * The app's start here: Robolectric runs it through the home-screen stand-in on the folder of
 * photos given as -Dphotos (album = subfolder). It places a widget, taps its add button, answers the
 * storage prompt, and prints what opened and the albums that the picker shows.
 */
package host;

import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Activity;
import android.widget.TextView;

import developer.laijiajing.photowidgetupgrade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        FolderMediaStore.on(new File(System.getProperty("photos", "photos")).getAbsoluteFile());
        HomeScreen home = new HomeScreen();
        int widget = home.place();
        System.out.println("Placed widget " + widget);
        Activity setup = home.tap(widget, R.id.add);
        home.answerPermission(setup, true);
        for (Activity activity : home.opened) {
            System.out.println("Opened " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        }
        List<CharSequence> albums = new ArrayList<>();
        for (android.view.View cell : HomeScreen.cells(getLatestDialog())) {
            albums.add(((TextView) cell.findViewById(R.id.text)).getText());
        }
        System.out.println("The picker shows the albums " + albums);
    }
}
