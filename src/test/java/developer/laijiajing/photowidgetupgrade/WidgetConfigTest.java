/*
 * Walks one widget's configuration screen from start to end, reaching it through the slide
 * screen's setting button. Picking a photo, changing the frame and removing the frame must each
 * update both the stored row and the drawn widget. The last two steps check that a refused uri, or
 * a file that holds no picture, leaves the widget drawn as it was.
 */
package developer.laijiajing.photowidgetupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the widget's settings change its photo or its frame. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();

    @Test
    public void pickPhotoChangeFrameAndRemoveFrameRedrawAndStore() throws Exception {
        Fixture f = new Fixture(photos.getRoot());
        f.photo("A", "a.jpg", 600, 500, 1, 100);
        f.photo("B", "b.jpg", 700, 500, 1, 200);
        f.notAPicture("C", "broken.jpg", 300);
        int id = f.widgetWith("A", 0);
        // Tapping the photo opens the slide screen, and its setting button starts the
        // configuration activity that the next line takes.
        WidgetSlideTest.click(f.home.tap(id, R.id.photo), R.id.setting);
        Activity config = f.home.openNext();

        WidgetSlideTest.click(config, R.id.pick_photo);
        Fixture.pick(ShadowDialog.getLatestDialog(), "B", 0);
        assertEquals("B", f.row(id).getAlbum());
        // The widths 600 and 700 tell the two photos apart, so 700 shows that both the row and the
        // drawn bitmap now come from b.jpg.
        assertEquals(700, f.width(f.row(id).getPath()));
        assertEquals(700, f.shown(id).getWidth());

        WidgetSlideTest.click(config, R.id.change_frame);
        ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick();
        // Blue stores frame code 7 and draws widget_blue. Remove_frame then stores code 13 and
        // draws widget_no_frame on the same 700-wide photo.
        assertEquals(7, f.row(id).getFrame());
        assertTrue(f.drawnWith(id, R.layout.widget_blue));

        WidgetSlideTest.click(config, R.id.remove_frame);
        assertEquals(13, f.row(id).getFrame());
        assertTrue(f.drawnWith(id, R.layout.widget_no_frame));
        assertEquals(700, f.shown(id).getWidth());

        // Once the stored uri is refused, a change to blue is expected to leave the last drawing
        // in place, which is still the no-frame layout.
        f.refuse(f.row(id).getPath());
        WidgetSlideTest.click(config, R.id.change_frame);
        ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick();
        assertTrue(f.drawnWith(id, R.layout.widget_no_frame));

        WidgetSlideTest.click(config, R.id.pick_photo);
        // Album C holds only a file that is no picture, so picking it is expected to leave the
        // shown 700-wide photo in place.
        Fixture.pick(ShadowDialog.getLatestDialog(), "C", 0);
        assertEquals(700, f.shown(id).getWidth());
    }
}
