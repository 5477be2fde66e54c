/*
 * Checks the redraw paths for widgets that already have stored rows: the update and delete
 * broadcasts to WidgetProvider, the RecoveryActivity launcher entry, and WidgetProvider10 called
 * directly. The two arrays give, indexed by frame code, the layout each path is expected to draw.
 * WidgetProvider's update uses WIDGET_LAYOUTS, while the launcher entry and WidgetProvider10 use
 * FRAME_LAYOUTS. setUp places lost on gone.jpg, the newer photo, and kept on kept.jpg.
 */
package developer.laijiajing.photowidgetupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Jobs 6, 7 and the other version's provider: redrawing stored widgets, dropping removed ones. */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateTest {

    /**
     * The index is the stored frame code, over 15 codes. Codes 0, 1 and 14 all expect
     * widget_black, code 5 expects widget_dark and code 13 expects widget_no_frame.
     */
    static final int[] WIDGET_LAYOUTS = {R.layout.widget_black, R.layout.widget_black, R.layout.widget_white,
            R.layout.widget_brown, R.layout.widget_yellow, R.layout.widget_dark, R.layout.widget_pink,
            R.layout.widget_blue, R.layout.widget_green, R.layout.widget_wood, R.layout.widget_orange,
            R.layout.widget_red, R.layout.widget_silver, R.layout.widget_no_frame, R.layout.widget_black};
    /**
     * Indexed the same way over 19 codes. Codes 0, 1 and 18 all expect frame_double_classic, and
     * code 14 expects frame_inout_purple.
     */
    static final int[] FRAME_LAYOUTS = {R.layout.frame_double_classic, R.layout.frame_double_classic,
            R.layout.frame_in_white, R.layout.frame_double_wood, R.layout.frame_multi_gold, R.layout.frame_all_black,
            R.layout.frame_in_pink, R.layout.frame_inout_blue, R.layout.frame_inout_red, R.layout.frame_inout_brown,
            R.layout.frame_inout_orange, R.layout.frame_inout_green, R.layout.frame_inout_ocean, R.layout.frame_x,
            R.layout.frame_inout_purple, R.layout.frame_multi_silver, R.layout.frame_inout_pink,
            R.layout.frame_inout_grass, R.layout.frame_double_classic};

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();
    Fixture f;
    File gone;
    int kept, lost;

    @Before
    public void setUp() throws Exception {
        f = new Fixture(photos.getRoot());
        f.photo("A", "kept.jpg", 600, 500, 1, 100);
        gone = f.photo("A", "gone.jpg", 700, 500, 1, 200);
        lost = f.widgetWith("A", 0);
        kept = f.widgetWith("A", 1);
    }

    @Test
    public void updateRedrawsStoredWidgetsSkippingUnreadablePhotosAndDeleteDropsTheRow() {
        // Deleting gone.jpg makes lost unreadable. The update draws kept with code 5's
        // widget_dark, while lost keeps its earlier widget_black instead of code 2's widget_white.
        setFrame(kept, 5);
        setFrame(lost, 2);
        assertTrue(gone.delete());
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {kept, lost}));
        assertTrue(f.drawnWith(kept, R.layout.widget_dark));
        assertTrue(f.drawnWith(lost, R.layout.widget_black));

        // The deleted broadcast carries a single id and drops only that row.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, lost));
        assertNull(f.row(lost));
        assertNotNull(f.row(kept));
    }

    @Test
    public void updateDrawsEachFrameCodeWithItsWidgetLayout() {
        // One widget per entry in the table, so the loop checks every code in it.
        int[] ids = widgetsWithFrames(WIDGET_LAYOUTS.length);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        for (int code = 0; code < ids.length; code++) {
            assertTrue("frame " + code, f.drawnWith(ids[code], WIDGET_LAYOUTS[code]));
        }
    }

    @Test
    public void launcherEntryRedrawsEachFrameCodeWithItsFrameLayoutAndFinishes() {
        int[] ids = widgetsWithFrames(FRAME_LAYOUTS.length);
        // The launcher entry is expected to redraw these widgets with FRAME_LAYOUTS and then
        // finish.
        Activity recovery = f.home.launch();
        assertTrue(recovery instanceof RecoveryActivity);
        for (int code = 0; code < ids.length; code++) {
            assertTrue("frame " + code, f.drawnWith(ids[code], FRAME_LAYOUTS[code]));
        }
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void otherVersionsProviderRedrawsWithFrameLayoutsAndDropsRemovedRows() {
        setFrame(kept, 14);
        WidgetProvider10 provider = new WidgetProvider10();
        // Here code 14 draws frame_inout_purple, where WidgetProvider's update would draw
        // widget_black.
        provider.onUpdate(f.home.app, AppWidgetManager.getInstance(f.home.app), new int[] {kept});
        assertTrue(f.drawnWith(kept, R.layout.frame_inout_purple));
        // onDeleted drops only the listed row, so lost's row stays.
        provider.onDeleted(f.home.app, new int[] {kept});
        assertNull(f.row(kept));
        assertNotNull(f.row(lost));
    }

    @Test
    public void everyRedrawSkipsPhotosThatAreRefusedOrNoPicture() throws Exception {
        // good.jpg is the newest at second 300, so it sits at place 0. With lost refused and
        // kept.jpg overwritten with no picture, good is the only readable row.
        f.photo("A", "good.jpg", 800, 500, 1, 300);
        int good = f.widgetWith("A", 0);
        setFrame(good, 14);
        f.refuse(f.row(lost).getPath());
        f.notAPicture("A", "kept.jpg", 100);

        // All three paths draw good with their own table for code 14, and each is expected to get
        // past the two unreadable rows.
        assertTrue(f.home.launch().isFinishing());
        assertTrue(f.drawnWith(good, R.layout.frame_inout_purple));
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {good}));
        assertTrue(f.drawnWith(good, R.layout.widget_black));
        new WidgetProvider10().onUpdate(f.home.app, AppWidgetManager.getInstance(f.home.app), new int[] {good});
        assertTrue(f.drawnWith(good, R.layout.frame_inout_purple));
    }

    /** Widgets whose stored frame codes are 0, 1, 2 ... count - 1, all on one readable photo. */
    private int[] widgetsWithFrames(int count) {
        int[] ids = new int[count];
        for (int code = 0; code < count; code++) {
            // Each id is a fresh widget on the add layout with no row yet of its own.
            ids[code] = f.home.widgets.createWidget(WidgetProvider.class, R.layout.add_widget);
            // kept's row serves as a template: only its widget id and frame change before it is
            // added, so every widget shows the readable kept.jpg.
            Photo photo = f.row(kept);
            photo.setWidgetId(ids[code]);
            photo.setFrame(code);
            PhotoControl.get(f.home.app).addPhoto(photo);
        }
        return ids;
    }

    /**
     * Rewrites one stored frame code through updatePhoto, which matches the row by widget id.
     */
    private void setFrame(int id, int frame) {
        Photo photo = f.row(id);
        photo.setFrame(frame);
        PhotoControl.get(f.home.app).updatePhoto(photo);
    }

    /**
     * Sends the intent to WidgetProvider by class, then idles the main looper so the receiver has
     * run before the test asserts.
     */
    private void broadcast(Intent intent) {
        f.home.app.sendBroadcast(intent.setClass(f.home.app, WidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
