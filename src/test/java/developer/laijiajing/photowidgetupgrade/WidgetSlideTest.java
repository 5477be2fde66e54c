/*
 * Exercises the screen a placed widget opens when its photo is tapped. That screen steps through
 * the widget's album, zooms, opens the configuration and shows the RateUsDialog prompt. The three
 * photos in album A are 600, 700 and 800 wide and modified at seconds 100, 200 and 300, so the
 * width of a stored uri names its photo. The prompt's state lives in the rate_us_dialog
 * preferences, and the tests write these directly to jump the count of openings forward.
 */
package developer.laijiajing.photowidgetupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3 and 4: browsing the album from a widget tap, and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSlideTest {

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();
    Fixture f;
    File newest;
    int id;

    @Before
    public void setUp() throws Exception {
        f = new Fixture(photos.getRoot());
        f.photo("A", "oldest.jpg", 600, 500, 1, 100);
        f.photo("A", "middle.jpg", 700, 500, 1, 200);
        newest = f.photo("A", "newest.jpg", 800, 500, 1, 300);
        f.photo("B", "other.jpg", 900, 500, 1, 400);
        // Listed newest first, place 1 of album A is middle.jpg, 700 wide.
        id = f.widgetWith("A", 1);
    }

    @Test
    public void tapBrowsesTheAlbumClampedAndOkSetsTheShownPhoto() throws Exception {
        Activity slide = f.home.tap(id, R.id.photo);
        // Right steps toward older photos, so two steps from middle reach oldest, 600 wide, and ok
        // stores it.
        click(slide, R.id.right, R.id.right, R.id.ok);
        assertEquals(600, f.width(f.row(id).getPath()));
        assertEquals(600, f.shown(id).getWidth());

        // Three lefts from oldest pass middle and reach newest, 800 wide. The third step is held
        // at the end of the album rather than wrapping around.
        click(slide, R.id.left, R.id.left, R.id.left, R.id.ok);
        assertEquals(800, f.width(f.row(id).getPath()));
        assertEquals(800, f.shown(id).getWidth());
        assertEquals("A", f.row(id).getAlbum());
        assertTrue(f.drawnWith(id, R.layout.widget_black));

        // At second 50 the broken file is the oldest. Three rights from the stored newest photo
        // land on it, and ok is expected to leave both the stored and the shown photo at 800.
        f.notAPicture("A", "broken.jpg", 50);
        click(f.home.tap(id, R.id.photo), R.id.right, R.id.right, R.id.right, R.id.ok);
        assertEquals(800, f.width(f.row(id).getPath()));
        assertEquals(800, f.shown(id).getWidth());
    }

    @Test
    public void storagePromptOnATapOpensTheSlideOnceAllowed() {
        // With storage denied, the tap asks for permission first. A grant keeps the slide screen
        // open with the preview hidden.
        shadowOf(f.home.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity slide = f.home.tap(id, R.id.photo);
        f.home.answerPermission(slide, true);
        assertFalse(slide.isFinishing());
        assertEquals(View.GONE, slide.findViewById(R.id.preview_layout).getVisibility());
    }

    @Test
    public void zoomShowsThePreviewUntilCloseOrBack() {
        Activity slide = f.home.tap(id, R.id.photo);
        View preview = slide.findViewById(R.id.preview_layout);
        assertEquals(View.GONE, preview.getVisibility());
        click(slide, R.id.zoom);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // While the preview shows, ok is not clickable. Closing the preview restores ok, and back
        // closes the preview instead of finishing the activity.
        assertFalse(slide.findViewById(R.id.ok).isClickable());
        click(slide, R.id.preview_close);
        assertEquals(View.GONE, preview.getVisibility());
        assertTrue(slide.findViewById(R.id.ok).isClickable());

        click(slide, R.id.zoom);
        slide.onBackPressed();
        assertEquals(View.GONE, preview.getVisibility());
        assertTrue(slide.findViewById(R.id.zoom).isClickable());
        assertFalse(slide.isFinishing());
    }

    @Test
    public void settingOpensTheWidgetsConfiguration() {
        click(f.home.tap(id, R.id.photo), R.id.setting);
        Activity config = f.home.openNext();
        assertTrue(config instanceof WidgetConfig);
        assertEquals(id, config.getIntent().getIntExtra("widgetid", -1));
    }

    @Test
    public void photoGoneFromTheAlbumOnlyShowsImageGoneAndStillZooms() throws Exception {
        // Place 0 is newest.jpg, which is then deleted. Left, right and ok each only show the
        // image_gone toast, which makes 3 new toasts, and the stored path is unchanged.
        int gone = f.widgetWith("A", 0);
        String path = f.row(gone).getPath();
        assertTrue(newest.delete());
        Activity slide = f.home.tap(gone, R.id.photo);
        int toasts = shadowOf(f.home.app).getShownToasts().size();
        click(slide, R.id.left, R.id.right, R.id.ok);
        assertEquals(toasts + 3, shadowOf(f.home.app).getShownToasts().size());
        assertEquals(slide.getString(R.string.image_gone), ShadowToast.getTextOfLatestToast());
        assertEquals(path, f.row(gone).getPath());

        // Album B has a single photo. Once that photo is deleted the album is empty, yet zoom
        // still opens the preview.
        int alone = f.widgetWith("B", 0);
        assertTrue(new File(photos.getRoot(), "B/other.jpg").delete());
        Activity empty = f.home.tap(alone, R.id.photo);
        click(empty, R.id.zoom);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.preview_layout).getVisibility());
    }

    @Test
    public void ratePromptOpensOnThe5thAnd15thOpeningUntilRated() {
        List<Integer> prompted = new ArrayList<>();
        // Over 16 openings from fresh preferences, the prompt is expected only at the 5th and the
        // 15th.
        for (int opening = 1; opening <= 16; opening++) {
            Dialog before = ShadowDialog.getLatestDialog();
            f.home.tap(id, R.id.photo);
            if (ShadowDialog.getLatestDialog() != before) {
                assertTrue(ShadowDialog.getLatestDialog() instanceof RateUsDialog);
                prompted.add(opening);
            }
        }
        assertEquals(Arrays.asList(5, 15), prompted);

        // Setting count to 4 makes the next opening the 5th, which would prompt, but user_rated
        // set to true stops it.
        prefs().edit().putInt("count", 4).putBoolean("user_rated", true).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        f.home.tap(id, R.id.photo);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void rateRemembersItAndOpensTheStorePageWhileLaterJustCloses() {
        // Counts of 4 and 14 jump straight to the 5th and the 15th opening, so each tap below
        // brings a prompt.
        prefs().edit().putInt("count", 4).commit();
        f.home.tap(id, R.id.photo);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.later).performClick();
        assertFalse(prompt.isShowing());
        // Later closes the prompt without writing user_rated, which is why the prompt at the 15th
        // opening can still appear.
        assertFalse(prefs().getBoolean("user_rated", false));

        prefs().edit().putInt("count", 14).commit();
        f.home.tap(id, R.id.photo);
        prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.rate).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(prefs().getBoolean("user_rated", false));
        Intent store = shadowOf(f.home.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store uri is built from the app's package name.
        assertEquals("market://details?id=developer.laijiajing.photowidgetupgrade", store.getDataString());
    }

    private SharedPreferences prefs() {
        return f.home.app.getSharedPreferences("rate_us_dialog", Context.MODE_PRIVATE);
    }

    /**
     * Clicks each view in turn, so a run of moves reads as one call.
     */
    static void click(Activity activity, int... ids) {
        for (int viewId : ids) {
            activity.findViewById(viewId).performClick();
        }
    }
}
