/*
 * Wraps a query cursor over the photos table and turns its current row into a Photo; callers move
 * the cursor before each getPhoto call.
 */
package developer.laijiajing.photowidgetupgrade.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import developer.laijiajing.photowidgetupgrade.Photo;

public class PhotoCursorWrapper extends CursorWrapper {

    public PhotoCursorWrapper(Cursor cursor) {
        super(cursor);
    }
    public Photo getPhoto(){
        String widgetIdString = getString(getColumnIndex("WidgetId"));
        String path = getString(getColumnIndex("Path"));
        String album = getString(getColumnIndex("Album"));
        int frame = getInt(getColumnIndex("Frame"));

        Photo photo = new Photo();
        // WidgetId is read as text and then parsed, so a null or non-numeric value throws
        // NumberFormatException.
        photo.setWidgetId(Integer.parseInt(widgetIdString));
        photo.setPath(path);
        photo.setAlbum(album);
        photo.setFrame(frame);

        return photo;
    }
}
