/*
 * Covers placing widgets and their first setup. Each placed widget's add button opens WidgetSetup
 * for that widget's own id. Granted storage leads to the album picker, and a pick stores a row and
 * draws the photo. A refused permission, a cancelled picker or a file that is no picture must each
 * end the setup with no row stored. setUp writes three photos that are 700, 800 and 900 wide, so
 * that each test can tell which file a uri or bitmap came from.
 */
package developer.laijiajing.photowidgetupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import host.HomeScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 and 2: placing a widget and setting up its photo. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSetupTest {

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();
    Fixture f;

    @Before
    public void setUp() throws Exception {
        f = new Fixture(photos.getRoot());
        // Photos are expected newest first, so in Trips place 0 is new.jpg, modified at second
        // 300, and place 1 is old.jpg.
        f.photo("Trips", "old.jpg", 700, 600, 1, 100);
        f.photo("Trips", "new.jpg", 800, 600, 1, 300);
        f.photo("Family", "cat.jpg", 900, 600, 1, 200);
    }

    @Test
    public void eachPlacedWidgetOpensItsOwnSetup() {
        int first = f.home.place();
        int second = f.home.place();
        // The second placement's add activity is expected to answer RESULT_OK carrying that second
        // widget's id.
        Activity add = f.home.opened.get(1);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(second, shadowOf(add).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        Activity setup = f.home.tap(second, R.id.add);
        assertTrue(setup instanceof WidgetSetup);
        // The id travels in the "widgetid" extra. The default of -1 makes a missing extra fail the
        // check.
        assertEquals(second, setup.getIntent().getIntExtra("widgetid", -1));
        assertEquals(first, f.home.tap(first, R.id.add).getIntent().getIntExtra("widgetid", -1));
    }

    @Test
    public void pickedPhotoIsDrawnInTheBlackFrameAndStored() throws Exception {
        int id = f.home.place();
        Activity setup = f.home.tap(id, R.id.add);
        f.home.answerPermission(setup, true);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Trips", "Family"), texts(HomeScreen.cells(picker)));

        // Place 1 in Trips is old.jpg, 700 wide, because photos are listed newest first.
        Fixture.pick(picker, "Trips", 1);

        Photo row = f.row(id);
        assertEquals("Trips", row.getAlbum());
        // A fresh setup stores frame code 1, draws widget_black and then finishes the setup
        // activity.
        assertEquals(1, row.getFrame());
        assertEquals(700, f.width(row.getPath()));
        assertTrue(f.drawnWith(id, R.layout.widget_black));
        assertEquals(700, f.shown(id).getWidth());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void deniedStorageAClosedPickerOrNoPictureEndsSetupWithNothingStored() throws Exception {
        int id = f.home.place();
        Activity denied = f.home.tap(id, R.id.add);
        f.home.answerPermission(denied, false);
        assertTrue(denied.isFinishing());
        // A denial finishes the setup at once, before any picker is shown.
        assertNull(ShadowDialog.getLatestDialog());

        Activity closed = f.home.tap(id, R.id.add);
        f.home.answerPermission(closed, true);
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper lets work posted after the cancel run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
        assertNull(f.row(id));

        // Modified at second 400, the broken file is the newest in Trips, so place 0 picks it. The
        // widget keeps its add button and no row is stored.
        f.notAPicture("Trips", "broken.jpg", 400);
        int broken = f.widgetWith("Trips", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.home.opened.get(f.home.opened.size() - 1).isFinishing());
        assertNull(f.row(broken));
        assertNotNull(f.home.widgets.getViewFor(broken).findViewById(R.id.add));
    }

    @Test
    public void pickerBackShowsTheAlbumsAndForgetsTheOpenedAlbum() {
        int id = f.home.place();
        f.home.answerPermission(f.home.tap(id, R.id.add), true);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, picker.findViewById(R.id.back).getVisibility());
        Fixture.cell(picker, "Trips").performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.back).getVisibility());
        assertEquals(2, HomeScreen.cells(picker).size());

        picker.findViewById(R.id.back).performClick();
        assertEquals(Arrays.asList("Trips", "Family"), texts(HomeScreen.cells(picker)));
        Fixture.cell(picker, "Family").performClick();
        assertEquals(1, HomeScreen.cells(picker).size());
    }

    @Test
    public void photoIsSampledToKeepBothSidesAt500AndTurnedByExif() throws Exception {
        // Expected sizes: the 2400x1100 photo is halved once to 1200x550, since a second halving
        // would bring the short side to 275, below 500. The 1000x999 photo stays whole, because
        // halving it would give 499. Orientation 6 swaps the sides, giving 550x1200. Newest first,
        // the turned photo is at place 0, square at 1 and wide at 2.
        f.photo("Big", "wide.jpg", 2400, 1100, 1, 400);
        f.photo("Big", "square.jpg", 1000, 999, 1, 500);
        f.photo("Big", "turned.jpg", 2400, 1100, 6, 600);

        int turned = f.widgetWith("Big", 0);
        assertEquals(550, f.shown(turned).getWidth());
        assertEquals(1200, f.shown(turned).getHeight());
        int square = f.widgetWith("Big", 1);
        assertEquals(1000, f.shown(square).getWidth());
        int wide = f.widgetWith("Big", 2);
        assertEquals(1200, f.shown(wide).getWidth());
        assertEquals(550, f.shown(wide).getHeight());
    }

    /**
     * Reads each cell's text view in list order; OtherDialogsTest uses this helper as well.
     */
    static List<String> texts(List<View> cells) {
        List<String> texts = new ArrayList<>();
        for (View cell : cells) {
            texts.add(((TextView) cell.findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }
}
