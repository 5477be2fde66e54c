/*
 * Stand-in for the device's media store, which Robolectric doesn't have: a provider for the
 * authority "media" that lists the image files below a folder (album = the file's folder name) with
 * the columns that the app reads, and opens them for ContentResolver.openInputStream.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderMediaStore extends ContentProvider {

    public File folder;
    /** A photo's id is its index here plus one, so a uri keeps naming the same file. */
    private final List<File> known = new ArrayList<>();

    public static FolderMediaStore on(File folder) {
        FolderMediaStore store = Robolectric.setupContentProvider(FolderMediaStore.class, "media");
        store.folder = folder;
        return store;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and its args are ignored, unlike the real media store, which filters rows by
        // them.
        if (!uri.getPath().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath())) {
            return null;
        }
        List<File> photos = new ArrayList<>();
        collect(folder, photos);
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byDate = Long.compare(a.lastModified(), b.lastModified());
                return byDate != 0 ? byDate : a.getPath().compareTo(b.getPath());
            }
        });
        // Only a trailing DESC is honoured, and rows sort by modification time whatever column is
        // named; the real store sorts by the column given.
        if (sortOrder != null && sortOrder.trim().toUpperCase().endsWith("DESC")) {
            Collections.reverse(photos);
        }
        // A null projection yields just three columns here, not every column as in the real store.
        if (projection == null) {
            projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File photo : photos) {
            if (!known.contains(photo)) {
                known.add(photo);
            }
            int id = known.indexOf(photo) + 1;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.Images.Media._ID.equals(projection[i])) {
                    row[i] = id;
                } else if (MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(projection[i])) {
                    row[i] = photo.getParentFile().getName();
                } else if (MediaStore.Images.Media.DATE_MODIFIED.equals(projection[i])) {
                    row[i] = photo.lastModified() / 1000;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File dir, List<File> photos) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, photos);
            } else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)")) {
                photos.add(file);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and files always open read-only, where the real store can also open
        // items for writing.
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= known.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(known.get(index), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
