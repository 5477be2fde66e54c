package developer.laijiajing.photowidgetupgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import host.FolderMediaStore;
import host.HomeScreen;

import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/** What each test starts from: a fresh database, the media store over a folder, a home screen. */
class Fixture {

    final File folder;
    final HomeScreen home = new HomeScreen();

    Fixture(File folder) throws Exception {
        // PhotoControl keeps a static instance. Clearing it makes the next get build one on this
        // test's app instead of handing back the previous test's.
        Field instance = PhotoControl.class.getDeclaredField("sPhotoControl");
        instance.setAccessible(true);
        instance.set(null, null);
        this.folder = folder;
        FolderMediaStore.on(folder);
        // As on a device: data that holds no picture decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** Writes a file that the media store lists as a photo, but that holds no picture. */
    File notAPicture(String album, String name, long second) throws IOException {
        File file = new File(folder, album + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "no picture".getBytes());
        // This time is in milliseconds. The tests rely on the picker listing an album's photos
        // newest first by this time, so the second sets a photo's place: of seconds 100 and 300,
        // the 300 one is place 0.
        file.setLastModified(second * 1000);
        return file;
    }

    /** Writes a w x h JPEG into the album, modified at the given second, with an EXIF orientation. */
    File photo(String album, String name, int w, int h, int orientation, long second) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        // APP1 "Exif", a big-endian TIFF header and one IFD entry: Orientation, SHORT, 1 value
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        File file = new File(folder, album + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The EXIF segment goes right after the two-byte start marker, ahead of the rest of
            // the JPEG.
            out.write(image, 0, 2);
            out.write(exif);
            out.write(image, 2, image.length - 2);
        }
        file.setLastModified(second * 1000);
        return file;
    }

    /** Places a widget and picks the album's photo at the given place, as the person does. */
    int widgetWith(String album, int photo) {
        int id = home.place();
        Activity setup = home.tap(id, R.id.add);
        // Only the first setup in a test asks for storage. Once it is granted, later setups go
        // straight to the picker and there is no request to answer.
        if (shadowOf(setup).getLastRequestedPermission() != null) {
            home.answerPermission(setup, true);
        }
        pick(ShadowDialog.getLatestDialog(), album, photo);
        return id;
    }

    static void pick(Dialog picker, String album, int photo) {
        cell(picker, album).performClick();
        // The place counts within the opened album, newest first.
        HomeScreen.cells(picker).get(photo).performClick();
    }

    static View cell(Dialog picker, String album) {
        for (View cell : HomeScreen.cells(picker)) {
            if (album.equals(((TextView) cell.findViewById(R.id.text)).getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("no album " + album);
    }

    /** From now on the system refuses to open the uri, as when its read permission was lost. */
    void refuse(String uri) {
        shadowOf(home.app.getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> {
            throw new SecurityException("read permission lost");
        });
    }

    Photo row(int id) {
        return PhotoControl.get(home.app).getPhoto(id);
    }

    /** The width of the photo that a stored uri names, so a test tells its photos apart. */
    int width(String uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so the width is known without decoding any pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = home.app.getContentResolver().openInputStream(Uri.parse(uri))) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        return bounds.outWidth;
    }

    Bitmap shown(int id) {
        Drawable drawable = ((ImageView) home.widgets.getViewFor(id).findViewById(R.id.photo)).getDrawable();
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /** Whether the widget shows the given layout: each frame layout has a colour of its own. */
    boolean drawnWith(int id, int layout) {
        View expected = LayoutInflater.from(home.app).inflate(layout, null);
        // Colour alone would also match a widget whose photo never drew, and the bitmap check
        // rules that out. A layout with no background counts as colour 0.
        return colour(expected) == colour(home.widgets.getViewFor(id)) && shown(id) != null;
    }

    private static int colour(View view) {
        return view.getBackground() == null ? 0 : ((ColorDrawable) view.getBackground()).getColor();
    }
}
