/*
 * Checks PhotoControl's stored rows directly, with no widget or screen involved. Two rows are
 * added, then one is updated and deleted by its widget id, and the other must keep its values
 * throughout. The Fixture is built only for its app context and for its reset of the PhotoControl
 * singleton, which must happen before get is called.
 */
package developer.laijiajing.photowidgetupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: one stored row per widget, changed and removed by its widget id alone. */
@RunWith(RobolectricTestRunner.class)
public class PhotoControlTest {

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();

    @Test
    public void updateAndDeleteTouchOnlyTheGivenWidgetsRow() throws Exception {
        PhotoControl control = PhotoControl.get(new Fixture(photos.getRoot()).home.app);
        control.addPhoto(photo(1, "content://media/external/images/media/1", "A", 1));
        control.addPhoto(photo(2, "content://media/external/images/media/2", "B", 2));

        // The update carries widget id 1, so only that row changes. Row 2's album and frame are
        // checked afterwards to show they were left alone.
        control.updatePhoto(photo(1, "content://media/external/images/media/3", "C", 13));
        assertEquals("content://media/external/images/media/3", control.getPhoto(1).getPath());
        assertEquals("C", control.getPhoto(1).getAlbum());
        assertEquals(13, control.getPhoto(1).getFrame());
        assertEquals("B", control.getPhoto(2).getAlbum());
        assertEquals(2, control.getPhoto(2).getFrame());

        control.deletePhoto(1);
        assertNull(control.getPhoto(1));
        assertEquals(1, control.getPhotos().size());
        assertEquals(2, control.getPhotos().get(0).getWidgetId());
        // An id with no stored row gives null rather than an error.
        assertNull(control.getPhoto(99));
    }

    /**
     * Builds an unsaved Photo holding only the four fields the test compares.
     */
    private static Photo photo(int id, String path, String album, int frame) {
        Photo photo = new Photo();
        photo.setWidgetId(id);
        photo.setPath(path);
        photo.setAlbum(album);
        photo.setFrame(frame);
        return photo;
    }
}
