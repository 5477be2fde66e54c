/*
 * Drives DialogFrame and DialogGallery directly from a bare Robolectric activity, with no widget
 * placed, and checks what each dialog shows and what it hands to its result listener. Each
 * listener call appends to the shared results list, so the assertions read the reported values in
 * the order the dialog produced them.
 */
package developer.laijiajing.photowidgetupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import host.HomeScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The other version's dialogs, each opened by a caller as its code offers. */
@RunWith(RobolectricTestRunner.class)
public class OtherDialogsTest {

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();
    /**
     * Built in setUp before each test, so the media store lists only this test's temporary folder.
     */
    Fixture f;
    /**
     * A started Activity with no layout of its own; it serves only as the context the dialogs are
     * built on.
     */
    Activity caller;
    /**
     * Final, yet empty at each test's start, because JUnit makes a new instance of the class for
     * every test method.
     */
    final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        f = new Fixture(photos.getRoot());
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void frameDialogTicksTheCurrentCodeAndReportsEachTap() {
        // With 5 as the current code, the ab tick is expected to show and the iop tick to stay
        // hidden as soon as the dialog is shown.
        DialogFrame dialog = new DialogFrame(caller, 5);
        dialog.setOnDialogResultListener(new DialogFrame.OnDialogResult() {
            @Override
            public void DialogResult(int result) {
                results.add(result);
            }
        });
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ab_checked).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iop_checked).getVisibility());

        dialog.findViewById(R.id.iop).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iop_checked).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ab_checked).getVisibility());
        dialog.findViewById(R.id.remove_frame).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remove_frame_checked).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iop_checked).getVisibility());
        // Each tap reports at once and in tap order: iop gives 14, then remove_frame gives 13. The
        // dialog is still open after both taps, so a tap alone does not close it.
        assertEquals(Arrays.<Object>asList(14, 13), results);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void galleryGoesFromAlbumsToPhotosAndBackThenReportsThePick() throws Exception {
        // The widths 600, 700 and 800 let the last assertion tell which file the reported link
        // names.
        f.photo("Trips", "beach.jpg", 600, 500, 1, 100);
        f.photo("Trips", "hill.jpg", 700, 500, 1, 300);
        f.photo("Family", "cat.jpg", 800, 500, 1, 200);
        DialogGallery gallery = new DialogGallery(caller);
        gallery.setOnDialogResultListener(new DialogGallery.OnDialogResult() {
            @Override
            public void DialogResult(String AlbumName, String PhotoLink) {
                results.add(AlbumName);
                results.add(PhotoLink);
            }
        });
        gallery.show();
        // Albums come first, one cell each, and the test expects Trips before Family.
        assertEquals(Arrays.asList("Trips", "Family"), WidgetSetupTest.texts(HomeScreen.cells(gallery)));
        Fixture.cell(gallery, "Trips").performClick();
        assertEquals(2, HomeScreen.cells(gallery).size());
        // Back returns to the album list, so the pick that follows starts from the albums again.
        gallery.findViewById(R.id.back).performClick();

        Fixture.pick(gallery, "Family", 0);
        assertEquals("Family", results.get(0));
        // The link is read back as a uri, and its width of 800 shows it is cat.jpg. The gallery
        // closes once a photo is picked.
        assertEquals(800, f.width((String) results.get(1)));
        assertFalse(gallery.isShowing());
    }
}
