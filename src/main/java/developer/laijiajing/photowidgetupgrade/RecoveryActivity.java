/*
 * Rebuilds the home-screen photo widgets from the photos stored by PhotoControl, then closes
 * itself. For each stored photo, the code picks a frame layout from its frame number and decodes
 * the image at a reduced sample size. It turns the image upright from its EXIF orientation and
 * pushes the result to that photo's widget through AppWidgetManager. All of this runs once on the
 * main thread, queued from onCreate, and the activity finishes as soon as the work ends or the
 * screen leaves the foreground. The decode and update steps match WidgetProvider10.onUpdate.
 */
package developer.laijiajing.photowidgetupgrade;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RecoveryActivity extends AppCompatActivity {

    /**
     * Used only as a view to queue the recovery work on; it is never updated with progress.
     */
    ProgressBar progress_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery);

        // Decoding and pushing every widget runs on the main thread, so the screen is kept on
        // until the activity finishes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progress_bar = findViewById(R.id.progress_bar);

        // Queues the work on the main thread to run after onCreate returns, instead of running it
        // inside onCreate.
        progress_bar.post(new Runnable() {
            @Override
            public void run() {
                recoverWidget();
                // Finishing right after recovery means the activity lives only as long as one pass
                // over the stored photos.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground for any reason ends the activity.
        finish();
    }

    /**
     * Redraws every widget that has a stored photo, one photo at a time, and retries with a
     * coarser sample size when memory runs out or the widget update rejects the bitmap.
     */
    private void recoverWidget() {
        List<Photo> photos = PhotoControl.get(getApplicationContext()).getPhotos();
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            Bitmap bitmap;
            // A frame number outside 1 to 17, such as 0, falls through the switch and keeps this
            // classic layout.
            int layout = R.layout.frame_double_classic;
            switch (photo.getFrame()) {
                case 1:
                    layout = R.layout.frame_double_classic;
                    break;
                case 2:
                    layout = R.layout.frame_in_white;
                    break;
                case 3:
                    layout = R.layout.frame_double_wood;
                    break;
                case 4:
                    layout = R.layout.frame_multi_gold;
                    break;
                case 5:
                    layout = R.layout.frame_all_black;
                    break;
                case 6:
                    layout = R.layout.frame_in_pink;
                    break;
                case 7:
                    layout = R.layout.frame_inout_blue;
                    break;
                case 8:
                    layout = R.layout.frame_inout_red;
                    break;
                case 9:
                    layout = R.layout.frame_inout_brown;
                    break;
                case 10:
                    layout = R.layout.frame_inout_orange;
                    break;
                case 11:
                    layout = R.layout.frame_inout_green;
                    break;
                case 12:
                    layout = R.layout.frame_inout_ocean;
                    break;
                case 13:
                    layout = R.layout.frame_x;
                    break;
                case 14:
                    layout = R.layout.frame_inout_purple;
                    break;
                case 15:
                    layout = R.layout.frame_multi_silver;
                    break;
                case 16:
                    layout = R.layout.frame_inout_pink;
                    break;
                case 17:
                    layout = R.layout.frame_inout_grass;
                    break;
            }
            // This is a retry loop. inSampleSize is set only once, so every retry keeps the larger
            // value from the last failed attempt. Only a successful update, or a source that
            // cannot be opened, read or decoded, leaves the loop.
            for (int inSampleSize = 1;;) {
                // A fresh RemoteViews is built on each attempt, so a retry does not carry over a
                // bitmap that was already rejected.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                RemoteViews remoteViews = new RemoteViews(getPackageName(), layout);
                // Each decode step consumes its stream, so the source is opened three times: once
                // for bounds, once for pixels and once for EXIF.
                InputStream inputStream = null, thirdInputStream = null, secondInputStream = null;
                try {
                    Uri sourceUri = Uri.parse(photo.getPath());
                    ContentResolver contentResolver = getApplicationContext().getContentResolver();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    inputStream = contentResolver.openInputStream(sourceUri);
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, this call fills only outWidth and outHeight. If
                    // the bounds cannot be read, both are -1, so the loop below stops at once with
                    // a sample size of 1.
                    BitmapFactory.decodeStream(inputStream, null, options);

                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    // Keep halving while both sides stay at least 500 pixels
                    boolean decodeLoop = true;
                    do {
                        // For example, with 4000x3000 the sample size goes from 1 to 2 (2000x1500)
                        // and then to 4 (1000x750). It stops at 4 because the next halving would
                        // make the height 375.
                        if ((imageWidth / (inSampleSize * 2) < 500) || (imageHeight / (inSampleSize * 2) < 500)) {
                            decodeLoop = false;
                        } else {
                            inSampleSize = inSampleSize * 2;
                        }
                    } while (decodeLoop == true);

                    secondInputStream = contentResolver.openInputStream(sourceUri);

                    options.inJustDecodeBounds = false;
                    // inSampleSize is always a power of two here, so the decoder applies it as
                    // given.
                    options.inSampleSize = inSampleSize;
                    Bitmap bitmapTemp = BitmapFactory.decodeStream(secondInputStream, null, options);
                    if (bitmapTemp == null) {
                        // The source holds no picture that can be decoded, so it is skipped too.
                        break;
                    }

                    thirdInputStream = contentResolver.openInputStream(sourceUri);
                    ExifInterface exifInterface = new ExifInterface(thirdInputStream);
                    // A photo with no orientation tag is treated as normal and left unrotated.
                    int rotate = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    Matrix matrix = new Matrix();

                    switch (rotate) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            // Rotating by -90 degrees is the same turn as 270 degrees.
                            matrix.postRotate(-90);
                            break;
                    }
                    // Orientations other than the three listed leave the matrix as identity, so
                    // the copy keeps the decoded size. A 90 or 270 degree turn swaps width and
                    // height.
                    bitmap = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), matrix, true);
                } catch (IOException | SecurityException e) {
                    // If the source cannot be opened or read, or its read permission was lost,
                    // this photo is abandoned and its widget keeps whatever it showed before.
                    break;
                } catch (OutOfMemoryError e) {
                    // Running out of memory doubles the sample size. Because the halving loop
                    // starts from this value on the next pass, it may double it further.
                    inSampleSize = inSampleSize * 2;
                    continue;
                } finally {
                    // This cleanup also runs on break and continue, so every stream opened in an
                    // attempt is closed before the next attempt or the next photo.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (thirdInputStream != null) {
                            thirdInputStream.close();
                        }
                        if (secondInputStream != null) {
                            secondInputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
                // This line is reached only after the try block completed, so bitmap holds this
                // attempt's rotated image.
                remoteViews.setImageViewBitmap(R.id.photo, bitmap);
                Intent intent = new Intent(getApplicationContext(), WidgetSlide.class);
                intent.putExtra("widgetid", photo.getWidgetId());
                // Using the widget id as the request code gives each widget its own PendingIntent.
                // With flag 0, a shared request code would return an existing PendingIntent that
                // still holds another widget's extra.
                remoteViews.setOnClickPendingIntent(R.id.photo, PendingIntent.getActivity(getApplicationContext(), photo.getWidgetId(), intent, 0));
                try {
                    appWidgetManager.updateAppWidget(photo.getWidgetId(), remoteViews);
                } catch (IllegalArgumentException e) {
                    // Bitmap too large for the widget, retry with a smaller one
                    inSampleSize = inSampleSize * 2;
                    continue;
                }
                // A successful update ends the retries for this photo.
                break;
            }
        }
    }
}
