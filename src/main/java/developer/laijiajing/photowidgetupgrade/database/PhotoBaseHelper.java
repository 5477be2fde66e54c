/*
 * Opens the app's SQLite database and creates its photos table the first time the file is made;
 * VERSION governs when onUpgrade runs.
 */
package developer.laijiajing.photowidgetupgrade.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhotoBaseHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "developersamplephotowidgetupgrade.db";
    public PhotoBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns after _id have no declared type, so SQLite keeps each value as it was written,
        // and readers convert types themselves.
        db.execSQL("create table photos"+
                "( _id integer primary key autoincrement, " +
                "WidgetId, " +
                "Path, " +
                "Album, " +
                "Frame)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase oldDatabase, int oldVersion, int newVersion) {

    }
}
