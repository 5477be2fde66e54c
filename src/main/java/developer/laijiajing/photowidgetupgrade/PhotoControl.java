package developer.laijiajing.photowidgetupgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import developer.laijiajing.photowidgetupgrade.database.PhotoBaseHelper;
import developer.laijiajing.photowidgetupgrade.database.PhotoCursorWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance holds the single writable database handle; every read and write for the
 * "photos" table goes through it, with rows keyed by the widget id.
 */
public class PhotoControl {

    private static PhotoControl sPhotoControl;

    private Context mContext;
    private SQLiteDatabase mDatabase;

    //This method makes sure there is always only one PhotoControl object as a HUB for accessing data in the SQLite database
    public static PhotoControl get(Context context) {
        if (sPhotoControl == null) {
            sPhotoControl = new PhotoControl(context);
        }
        return sPhotoControl;
    }

    //we create a PhotoControl constructor with the context of our application
    private PhotoControl(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext();

        PhotoBaseHelper photoBaseHelper = new PhotoBaseHelper(mContext);
        mDatabase = photoBaseHelper.getWritableDatabase();
    }

    //This method adds information to the SQLite database
    public void addPhoto(Photo photo) {

        ContentValues eachPhoto = getContentValues(photo);
        mDatabase.insert("photos", null, eachPhoto);
    }

    //This method update information in the SQLite database
    public void updatePhoto(Photo photo) {
        // The widget id is matched as a string because selection arguments are bound as text.
        String widgetId = photo.getWidgetId() + "";
        ContentValues eachPhoto = getContentValues(photo);
        // Only rows whose WidgetId equals the photo's id change; if no row matches, nothing is
        // written and no row is inserted.
        mDatabase.update("photos", eachPhoto, "WidgetId = ?", new String[] {widgetId});
    }

    //This method delete information in the SQLite database
    public void deletePhoto(int widgetId) {
        // Deleting an id that has no row changes nothing.
        mDatabase.delete("photos", "WidgetId = ?", new String[] {widgetId + ""});
    }

    //This method gets information from the SQLite database and return them in a List
    public List<Photo> getPhotos() {
        List<Photo> photos = new ArrayList<>();
        PhotoCursorWrapper photoCursorWrapper = queryPhoto(null, null);

        try{
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            photoCursorWrapper.moveToFirst();
            while(!photoCursorWrapper.isAfterLast()) {
                photos.add(photoCursorWrapper.getPhoto());
                photoCursorWrapper.moveToNext();
            }
        } finally {
            // The cursor is closed even if building a Photo throws.
            photoCursorWrapper.close();
        }

        return photos;
    }

    //This method return one single object that stored in the SQLite database
    public Photo getPhoto(int widgetId) {
        PhotoCursorWrapper photoCursorWrapper = queryPhoto("WidgetId = ?", new String[] {widgetId + ""});

        try {
            // No matching row gives null, so callers must handle a widget that was never added.
            if(0 == photoCursorWrapper.getCount()) {
                return null;
            }
            photoCursorWrapper.moveToFirst();
            // If several rows share the id, only the first one is returned.
            return photoCursorWrapper.getPhoto();
        } finally {
            photoCursorWrapper.close();
        }
    }

    //This method builds the ContentValues of one row of the Photo table
    private static ContentValues getContentValues(Photo photo) {
        ContentValues contentValues = new ContentValues();
        // The id is stored as text, matching the string arguments used in the where clauses.
        contentValues.put("WidgetId", String.valueOf(photo.getWidgetId()));
        contentValues.put("Path", photo.getPath());
        contentValues.put("Album", photo.getAlbum());
        contentValues.put("Frame", photo.getFrame());
        return contentValues;
    }

    //This method is responsible for querying and return cursor with the correct table and clause
    private PhotoCursorWrapper queryPhoto(String whereClause, String[] whereArgs) {
        Cursor cursor = mDatabase.query("photos",
                                        null, // columns - null selects all columns
                                        whereClause,
                                        whereArgs,
                                        null, // groupBy
                                        null, // having
                                        null);
        return new PhotoCursorWrapper(cursor);
    }
}
