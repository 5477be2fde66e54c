/*
 * Widget provider that redraws the photo widgets when the system asks for an update and drops a
 * widget's stored photo when the widget is removed. onUpdate reads every Photo kept by
 * PhotoControl. It picks each photo's frame layout, decodes the image scaled down by a
 * power-of-two sample size and turns it upright from its EXIF orientation. It then sets the image
 * and a tap action that opens WidgetSlide for that widget. onDeleted removes the matching records,
 * so later updates no longer try to draw those widgets.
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

public class WidgetProvider10 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        List<Photo> photos = PhotoControl.get(context.getApplicationContext()).getPhotos();
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            Bitmap bitmap;
            // Frame numbers with no case below keep this default layout.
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
            // This is a retry loop whose inSampleSize grows with each failure and is never
            // reduced. Only a successful update, or a source that cannot be opened, read or
            // decoded, leaves the loop.
            for (int inSampleSize = 1;;) {
                // The widget manager and the views are recreated on each attempt, so a retry
                // starts from a RemoteViews with no earlier bitmap set.
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
                // The bounds pass, the pixel decode and the EXIF read each consume a stream, so
                // the same URI is opened once for each.
                InputStream inputStream = null, thirdInputStream = null, secondInputStream = null;
                try {
                    Uri sourceUri = Uri.parse(photo.getPath());
                    ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    inputStream = contentResolver.openInputStream(sourceUri);
                    options.inJustDecodeBounds = true;
                    // Only the size is read here, with no pixels allocated. If decoding fails,
                    // outWidth and outHeight come back as -1, and -1 / 2 is 0, which ends the
                    // halving at once.
                    BitmapFactory.decodeStream(inputStream, null, options);

                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    // Keep halving while both sides stay at least 500 pixels
                    boolean decodeLoop = true;
                    do {
                        // Halving stops before either side falls below 500. For example, 3000x2000
                        // stops at a sample size of 4, giving 750x500, since the next halving to
                        // 375x250 falls below 500.
                        if ((imageWidth / (inSampleSize * 2) < 500) || (imageHeight / (inSampleSize * 2) < 500)) {
                            decodeLoop = false;
                        } else {
                            inSampleSize = inSampleSize * 2;
                        }
                    } while (decodeLoop == true);

                    secondInputStream = contentResolver.openInputStream(sourceUri);

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = inSampleSize;
                    // A null result means the bytes are not a picture the decoder understands.
                    Bitmap bitmapTemp = BitmapFactory.decodeStream(secondInputStream, null, options);
                    if (bitmapTemp == null) {
                        // The source holds no picture that can be decoded, so it is skipped too.
                        break;
                    }

                    thirdInputStream = contentResolver.openInputStream(sourceUri);
                    ExifInterface exifInterface = new ExifInterface(thirdInputStream);
                    // Missing EXIF data yields ORIENTATION_NORMAL, which matches no case below and
                    // leaves the image as decoded.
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
                            // A 270 degree orientation is undone by turning the image 90 degrees
                            // the other way.
                            matrix.postRotate(-90);
                            break;
                    }
                    // The true flag filters the rotated pixels; with an identity matrix, the copy
                    // has the same size as bitmapTemp.
                    bitmap = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), matrix, true);
                } catch (IOException | SecurityException e) {
                    // If the source is unreadable, or its read permission was lost, the photo is
                    // skipped and its widget is left as it was.
                    break;
                } catch (OutOfMemoryError e) {
                    // Doubling after an out-of-memory error quarters the pixel count of the next
                    // decode, for example from 1000x750 to 500x375.
                    inSampleSize = inSampleSize * 2;
                    continue;
                } finally {
                    // Closing happens whether the attempt succeeded, broke out or is about to
                    // retry, and a failure to close is ignored.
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
                remoteViews.setImageViewBitmap(R.id.photo, bitmap);
                Intent intent = new Intent(context.getApplicationContext(), WidgetSlide.class);
                intent.putExtra("widgetid", photo.getWidgetId());
                // The request code is the widget id, so each widget's tap carries its own widgetid
                // extra instead of sharing one PendingIntent.
                remoteViews.setOnClickPendingIntent(R.id.photo, PendingIntent.getActivity(context.getApplicationContext(), photo.getWidgetId(), intent, 0));
                try {
                    widgetManager.updateAppWidget(photo.getWidgetId(), remoteViews);
                } catch (IllegalArgumentException e) {
                    // Bitmap too large for the widget, retry with a smaller one
                    inSampleSize = inSampleSize * 2;
                    continue;
                }
                // Leaving the retry loop here moves on to the next stored photo.
                break;
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for(int appWidgetId: appWidgetIds) {
            PhotoControl.get(context.getApplicationContext()).deletePhoto(appWidgetId);
        }
    }
}
