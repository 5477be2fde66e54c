/*
 * Draws widgets from the database on each update broadcast and removes rows when widgets are
 * deleted. onUpdate loads all rows through PhotoControl and, for each row, picks the frame layout,
 * decodes the picture downsampled and rotated by EXIF, makes a tap open WidgetSlide, and pushes
 * the views. onDeleted removes the rows of deleted widget ids, so later updates no longer draw
 * them.
 */
package developer.laijiajing.photowidgetupgrade;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        List<Photo> photos = PhotoControl.get(context.getApplicationContext()).getPhotos();

        int layout;
        Bitmap bitmap;

        for(int i = 0 ; i < photos.size() ; i++) {

            Photo photo = photos.get(i);
            // Reset for each photo, so retries on one large picture do not shrink the next widget.
            int sampleSize = 1;

            // Any frame value without a case, such as 1, keeps the black layout; 13 gives the
            // frameless one.
            layout = R.layout.widget_black;
            switch (photo.getFrame()) {
                case 2:
                    layout = R.layout.widget_white;
                    break;
                case 3:
                    layout = R.layout.widget_brown;
                    break;
                case 4:
                    layout = R.layout.widget_yellow;
                    break;
                case 5:
                    layout = R.layout.widget_dark;
                    break;
                case 6:
                    layout = R.layout.widget_pink;
                    break;
                case 7:
                    layout = R.layout.widget_blue;
                    break;
                case 8:
                    layout = R.layout.widget_green;
                    break;
                case 9:
                    layout = R.layout.widget_wood;
                    break;
                case 10:
                    layout = R.layout.widget_orange;
                    break;
                case 11:
                    layout = R.layout.widget_red;
                    break;
                case 12:
                    layout = R.layout.widget_silver;
                    break;
                case 13:
                    layout = R.layout.widget_no_frame;
                    break;
            }

            // Retries at a smaller size on out of memory or a rejected update; a photo that
            // cannot be opened, read or decoded skips this widget and moves to the next.
            while(true) {

                // Opened fresh on each attempt and closed in finally, which also runs on break and
                // continue.
                InputStream inputStream = null;
                InputStream secondInputStream = null;
                InputStream thirdInputStream = null;

                try {
                    Uri uri = Uri.parse(photo.getPath());

                    ContentResolver cr = context.getApplicationContext().getContentResolver();
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // The first stream only reads the picture bounds to choose the inSampleSize
                    inputStream = cr.openInputStream(uri);
                    options.inJustDecodeBounds = true;
                    // Only fills outWidth and outHeight; no pixels are allocated.
                    BitmapFactory.decodeStream(inputStream, null, options);

                    int requestedHeight = options.outHeight;
                    int requestedWidth = options.outWidth;

                    // For a 1200 x 900 picture, 900 / 2 is 450, under 500, so sampleSize stays 1
                    // and the picture decodes at full size.
                    while(requestedHeight / (sampleSize * 2) >= 500 && requestedWidth / (sampleSize * 2) >= 500) {
                        sampleSize *= 2;
                    }

                    // The first stream was consumed by the bounds pass, so the picture is opened
                    // again for the real decode.
                    secondInputStream = cr.openInputStream(uri);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;

                    Bitmap desired = BitmapFactory.decodeStream(secondInputStream, null, options);
                    if (desired == null) {
                        // This break leaves only the retry loop, so the for loop moves on to the
                        // next photo.
                        break;
                    }

                    thirdInputStream = cr.openInputStream(uri);
                    ExifInterface exifInterface = new ExifInterface(thirdInputStream);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    Matrix matrix = new Matrix();
                    // Orientations other than the three rotations keep the identity matrix.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(-90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                    }

                    // Filtered copy with the rotation applied; a 90 or 270 turn swaps width and
                    // height.
                    bitmap = Bitmap.createBitmap(desired, 0, 0, desired.getWidth(), desired.getHeight(), matrix, true);
                } catch (IOException | SecurityException ignored) {
                    break;
                } catch (OutOfMemoryError error) {
                    // Retries the same photo. The halving loop then starts from this doubled
                    // value, so the bitmap shrinks at least twofold per side.
                    sampleSize *= 2;
                    continue;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (secondInputStream != null) {
                        try {
                            secondInputStream.close();
                        } catch (IOException ignored) {

                        }
                    }
                    if (thirdInputStream != null) {
                        try {
                            thirdInputStream.close();
                        } catch (IOException ignored) {

                        }
                    }
                }

                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

                RemoteViews views = new RemoteViews(context.getPackageName(), layout);
                views.setImageViewBitmap(R.id.photo, bitmap);

                Intent intent = new Intent(context.getApplicationContext(), WidgetSlide.class)
                        .putExtra("widgetid", photo.getWidgetId());
                // Each widget id is its own request code, so each widget's tap opens WidgetSlide
                // with its own id.
                PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), photo.getWidgetId(), intent, 0);
                views.setOnClickPendingIntent(R.id.photo, pendingIntent);

                // A rejected update is retried with a smaller bitmap
                try {
                    widgetManager.updateAppWidget(photo.getWidgetId(), views);
                    // A successful update ends the retries for this photo.
                    break;
                } catch (IllegalArgumentException e) {
                    // A rejected update loops back and decodes again at half the size per side.
                    sampleSize *= 2;
                }
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // widgetid here counts positions in appWidgetIds; the value passed to deletePhoto is the
        // element at that position.
        for(int widgetid = 0 ; widgetid < appWidgetIds.length ; widgetid++) {
            PhotoControl.get(context.getApplicationContext()).deletePhoto(appWidgetIds[widgetid]);
        }
    }
}
