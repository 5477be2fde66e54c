/*
 * Lets the user change the picture and frame of one home-screen widget. onCreate loads that
 * widget's saved row into the path, album and frame fields. Each of the three options changes some
 * of those fields, then calls updateWidget, which redraws the widget from them, and saveData,
 * which writes them back to the database. The activity finishes whenever it is paused, and
 * onDestroy closes any dialog it opened.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class WidgetConfig extends AppCompatActivity {

    /**
     * Content URI string of the shown picture; updateWidget passes it to Uri.parse and opens it
     * three times per attempt.
     */
    String path;
    String album;
    /**
     * Chooses the layout in updateWidget. 13 means no frame, and any value without a case there,
     * including 1, gives the black layout.
     */
    int frame;
    /**
     * Key for every database read and write and for the widget update; stays 0 if the intent has
     * no extras.
     */
    int widgetid;

    OptionPickPhoto opp;
    OptionChangeFrame ocf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            widgetid = extras.getInt("widgetid", 0);
        }

        // The whole saved row is loaded first, so an option that changes only the frame still
        // saves the stored picture unchanged.
        Photo photo = PhotoControl.get(getApplicationContext()).getPhoto(widgetid);
        path = photo.getPath();
        album = photo.getAlbum();
        frame = photo.getFrame();

        setContentView(R.layout.config_widget);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView pickPhoto = findViewById(R.id.pick_photo);
        pickPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opp = new OptionPickPhoto(WidgetConfig.this);
                opp.setOnDialogResultListener(new OptionPickPhoto.OnDialogResult() {
                    @Override
                    public void DialogResult(String Album, String Path) {
                        // Both picture fields change together before the redraw, because
                        // updateWidget and saveData read the fields, not these arguments.
                        path = Path;
                        album = Album;
                        updateWidget();
                        saveData();
                    }
                });
                opp.show();
            }
        });

        TextView changeFrame = findViewById(R.id.change_frame);
        changeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ocf = new OptionChangeFrame(WidgetConfig.this);

                ocf.setOnDialogResultListener(new OptionChangeFrame.OnDialogResult() {
                    @Override
                    public void DialogResult(int Frame) {
                        frame = Frame;
                        updateWidget();
                        saveData();
                    }
                });
                ocf.show();
            }
        });

        //This method are used to remove exist picture frames
        TextView removeFrame = findViewById(R.id.remove_frame);
        removeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 13 is the case that selects widget_no_frame in updateWidget.
                frame = 13;
                updateWidget();
                saveData();
            }
        });
    }

    /**
     * Rebuilds the widget from the current fields: it picks the frame layout, decodes the picture
     * downsampled and turned upright by its EXIF orientation, makes a tap open WidgetSlide for
     * this widget, and hands the views to AppWidgetManager.
     */
    private void updateWidget() {
        int layout = R.layout.widget_black;
        switch (frame) {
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

        Bitmap bitmap;
        // Kept outside the retry loop, so each retry starts from the last, larger value instead of
        // 1.
        int sampleSize = 1;

        // Each failure doubles sampleSize and decodes again, so a retry always yields a smaller
        // bitmap; a picture that cannot be opened, read or decoded ends the method with the
        // widget unchanged.
        while(true) {

            // Declared inside the loop and closed in finally, so each attempt releases its
            // streams, even one that ends by return or continue.
            InputStream inputStream = null;
            InputStream secondInputStream = null;
            InputStream thirdInputStream = null;

            try {
                Uri uri = Uri.parse(path);

//                The first stream only reads the picture bounds, which decide the inSampleSize
//                used to decode the second stream
                ContentResolver cr = getApplicationContext().getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();

                inputStream = cr.openInputStream(uri);
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
                // outWidth and outHeight.
                BitmapFactory.decodeStream(inputStream, null, options);

                int requestedHeight = options.outHeight;
                int requestedWidth = options.outWidth;

                // Doubles while both sides would stay at least 500 after halving again. For 4000 x
                // 3000 it goes from 1 to 2 (2000 x 1500), then to 4 (1000 x 750), and stops
                // because 3000 / 8 is 375, under 500.
                while(requestedHeight / (sampleSize * 2) >= 500 && requestedWidth / (sampleSize * 2) >= 500) {
                    sampleSize *= 2;
                }

                // The bounds pass has consumed the first stream, so the picture is opened again.
                // inJustDecodeBounds must be cleared to get real pixels.
                secondInputStream = cr.openInputStream(uri);
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;

                Bitmap desired = BitmapFactory.decodeStream(secondInputStream, null, options);
                if (desired == null) {
                    // An undecodable picture leaves the widget as it was, but the click handler
                    // still calls saveData with the new fields.
                    return;
                }

//                ExifInterface tells whether the original picture is rotated 90, 180 or 270 degrees
                thirdInputStream = cr.openInputStream(uri);
                ExifInterface exifInterface = new ExifInterface(thirdInputStream);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                Matrix matrix = new Matrix();
                // Normal, flipped and transposed orientations match no case and keep the identity
                // matrix.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // A turn of -90 is the same as 270 degrees clockwise.
                        matrix.postRotate(-90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                }

                // Builds a filtered copy with the rotation applied; for a 90 or 270 turn, width
                // and height swap.
                bitmap = Bitmap.createBitmap(desired, 0, 0, desired.getWidth(), desired.getHeight(), matrix, true);
            } catch (IOException | SecurityException ignored) {
                return;
            } catch (OutOfMemoryError error) {
                // The next attempt reads the bounds again but starts halving from this doubled
                // value, so the decoded bitmap is at most half as wide and half as tall.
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

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            RemoteViews views = new RemoteViews(getPackageName(), layout);
            // The bitmap travels inside the RemoteViews to the host; a rejection by
            // updateAppWidget is caught below.
            views.setImageViewBitmap(R.id.photo, bitmap);

            Intent intent = new Intent(getApplicationContext(), WidgetSlide.class)
                            .putExtra("widgetid", widgetid);
            // Using the widget id as the request code keeps each widget's PendingIntent distinct,
            // so a tap opens WidgetSlide with that widget's own id.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetid, intent, 0);
            views.setOnClickPendingIntent(R.id.photo, pendingIntent);

            // A rejected update is retried with a smaller bitmap
            try {
                appWidgetManager.updateAppWidget(widgetid, views);
                return;
            } catch (IllegalArgumentException e) {
                // Goes round the loop again and decodes with the doubled sampleSize.
                sampleSize *= 2;
            }
        }
    }

//    This method to store the picked photo into Database, so that widget provider able to get the information
    private void saveData() {
        // Reads the row again, overwrites all four fields and updates the row whose WidgetId
        // matches, so WidgetProvider redraws from the same values.
        Photo photo = PhotoControl.get(getApplicationContext()).getPhoto(widgetid);

        photo.setWidgetId(widgetid);
        photo.setPath(path);
        photo.setAlbum(album);
        photo.setFrame(frame);

        PhotoControl.get(getApplicationContext()).updatePhoto(photo);
    }

//    The activity finishes itself whenever it is paused
    @Override
    protected void onPause() {
        super.onPause();
        // Finishing here leads to onDestroy, which closes any dialog still open.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Each dialog is only created when its option is clicked, so either can still be null.
        if (opp != null) {
            opp.dismiss();
        }

        if (ocf != null) {
            ocf.dismiss();
        }
        super.onDestroy();
    }
}
