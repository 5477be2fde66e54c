/*
 * Sets up a newly placed home-screen widget. Once storage read access is granted, it shows an
 * OptionPickPhoto picker and turns the picked photo's link into a down-sampled, EXIF-rotated
 * bitmap, which it pushes into the widget's RemoteViews. The widget id is read from the launching
 * intent in permissionAllowed and kept in a field that the picker callback reads later, so that
 * method must run before the dialog can report. After the update succeeds, the photo, album and
 * frame 1 are saved through PhotoControl for WidgetSlide to read. The activity ends either when
 * the picker closes or after saving.
 */
package developer.laijiajing.photowidgetupgrade;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class WidgetSetup extends AppCompatActivity {

    /**
     * Id of the widget being configured. It stays 0 when the intent has no extras or no "widgetid"
     * key, and it serves both as the update target and as the PendingIntent request code.
     */
    int widgetid;

    /**
     * The picker dialog, held so onDestroy can dismiss it; null until access is granted.
     */
    OptionPickPhoto opp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permission checks exist only from API 23; older devices grant read access at
        // install, so they go straight to setup.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The toast shows when the system says no rationale is needed, which covers both a
                // first request and a permanent denial.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ask_permission), Toast.LENGTH_LONG).show();
                }

                // Request code 1 is not checked in onRequestPermissionsResult, which reacts to any
                // result.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }

            else
                permissionAllowed();
        }

        else //just in case that really old devices run this app
            permissionAllowed();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when the request is interrupted, counts as a denial and ends
        // the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            permissionAllowed();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super keeps the dialog's window from outliving the activity when the
        // picker is still open.
        if(opp != null)
            opp.dismiss();

        super.onDestroy();

    }

    /**
     * Runs the rest of setup once read access is confirmed, either straight from onCreate or from
     * the permission callback.
     */
    private void permissionAllowed(){

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetid = extras.getInt("widgetid", 0);
        }

        setContentView(R.layout.setup_widget);

        opp = new OptionPickPhoto(WidgetSetup.this);

        // Closing the picker ends the activity, so cancelling it leaves no saved record and no
        // widget update.
        opp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();

            }
        });

        opp.setOnDialogResultListener(new OptionPickPhoto.OnDialogResult() {
            @Override
            public void DialogResult(String album_name, String photo_link) {

                // Each pass of this loop builds the widget once. An OutOfMemoryError or an
                // IllegalArgumentException from updateAppWidget makes it go round again with the
                // sample size doubled, so each try uses a smaller bitmap. A photo that cannot be
                // read or decoded returns with no widget update and no record saved; the picker
                // then closes, which ends the activity.
                for (int scale_picture = 1; ; scale_picture = scale_picture * 2) {

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_black);

                    InputStream input = null;
                    InputStream input_size = null;
                    InputStream input_rotation = null;
                    Bitmap bm = null;

                    try {
                        Uri uri = Uri.parse(photo_link);
                        ContentResolver cr = getApplicationContext().getContentResolver();
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        input = cr.openInputStream(uri);
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(input, null, options);

                        int h = options.outHeight;
                        int w = options.outWidth;

                        // Picks the largest power of two that keeps both sides at least 500
                        // pixels. For a 4000x3000 photo starting at 1: 3000/2=1500 gives 2,
                        // 3000/4=750 gives 4, and 3000/8=375 stops, so the decode uses 4 and
                        // yields about 1000x750. A retry then starts from 8, so the sample size
                        // only grows.
                        while ((h / (scale_picture * 2)) >= 500 && (w / (scale_picture * 2)) >= 500)
                            scale_picture *= 2;

                        input_size = cr.openInputStream(uri);
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale_picture;
                        // A second stream is needed because the bounds-only pass consumed the
                        // first one.
                        bm = BitmapFactory.decodeStream(input_size, null, options);
                        if(bm == null) return;

                        input_rotation = cr.openInputStream(uri);
                        // A third stream reads the EXIF header, since the full decode consumed the
                        // second.
                        ExifInterface exif = new ExifInterface(input_rotation);
                        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        Matrix matrix = new Matrix();
                        // Only the three plain rotations are handled; any other orientation value
                        // leaves the matrix as identity.
                        switch (rotation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                // Turning by -90 equals a 270-degree clockwise turn.
                                matrix.postRotate(-90);
                                break;

                        }
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

                    } catch (IOException e) {
                        return;
                    }

                    catch (OutOfMemoryError e) {
                        //retry with a larger sample size
                        continue;
                    }

                    finally {
                        // Runs on every exit from the try, including return and continue, so each
                        // pass closes the streams it opened.
                        try {
                            if(input != null) input.close();
                            if(input_size != null) input_size.close();
                            if(input_rotation != null) input_rotation.close();
                        } catch (IOException e) {
                        }
                    }

                    views.setImageViewBitmap(R.id.photo, bm);

                    Intent intent = new Intent(getApplicationContext(), WidgetSlide.class);
                    intent.putExtra("widgetid", widgetid);
                    // Using the widget id as the request code gives each widget its own
                    // PendingIntent, so a tap opens WidgetSlide with that widget's own extra.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetid, intent, 0);

                    views.setOnClickPendingIntent(R.id.photo, pendingIntent);
                    try {
                        // A RemoteViews whose bitmap is too large for the widget host can be
                        // rejected with IllegalArgumentException. The empty catch then falls
                        // through to the next pass, with the sample size doubled.
                        appWidgetManager.updateAppWidget(widgetid, views);

                        break;
                    }
                    catch(IllegalArgumentException e){

                    }

                }

                Photo po = new Photo();
                po.setWidgetId(widgetid);
                po.setPath(photo_link);
                po.setAlbum(album_name);
                // Frame 1 matches the widget_black layout used above; WidgetSlide also falls back
                // to black for any value outside 2 to 13.
                po.setFrame(1);

                PhotoControl poc = PhotoControl.get(getApplicationContext());
                // WidgetSlide later looks up this record by widget id through getPhoto.
                poc.addPhoto(po);
                finish();

            }
        });
        opp.show();
    }

}
