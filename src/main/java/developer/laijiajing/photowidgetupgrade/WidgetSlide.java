/*
 * Opens full screen when a widget is tapped. It loads the widget's saved Photo record, lists every
 * MediaStore image in the same album newest first, and lets the user step through them, enlarge
 * one, and commit the shown photo back to the widget. The image lists are filled in one cursor
 * pass, so index i of AlbumNameAll and PhotoLinkAll describes the same image. position and
 * imagegone are shared by all the click handlers. Committing rebuilds the widget with the record's
 * frame layout and stores the new path, and a rating dialog may appear on some launches.
 */
package developer.laijiajing.photowidgetupgrade;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WidgetSlide extends AppCompatActivity {

    /**
     * Album name per MediaStore image, aligned by index with PhotoLinkAll. A null bucket name
     * becomes the string "null" through the + "" concatenation.
     */
    ArrayList<String> AlbumNameAll = new ArrayList<>();
    /**
     * Content URI per image, in the cursor's newest-modified-first order.
     */
    ArrayList<Uri> PhotoLinkAll = new ArrayList<>();
    /**
     * The entries of PhotoLinkAll whose album equals the saved record's album, in the same order.
     * Left and right move through this list.
     */
    ArrayList<Uri> PhotoLinkSelected = new ArrayList<>();
    /**
     * position is the index in PhotoLinkSelected of the photo on screen. widgetid is 0 if the
     * intent has no "widgetid" extra.
     */
    int widgetid, position;
    /**
     * Starts true and becomes false only when the saved path is found in PhotoLinkSelected. While
     * it is true, left, right and ok only show a toast.
     */
    boolean imagegone = true;

    ImageView photo, left, ok, right, setting, zoom, preview_photo, preview_close;
    Photo po;
    PhotoControl poc;

    RelativeLayout preview_layout;
    /**
     * Held so onDestroy can dismiss it; null unless askForReview showed it.
     */
    RateUsDialog rud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same permission gate as WidgetSetup: setup runs at once when access is already granted
        // or the device predates runtime permissions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ask_permission), Toast.LENGTH_LONG).show();
                }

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

        // A denial or an empty result ends the activity before any layout is set, which is why
        // onPause checks photo for null.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            permissionAllowed();
        }
        else {
            finish();
        }
    }

    /**
     * Must run only with read access, because the MediaStore query and the saved content URIs both
     * need it.
     */
    private void permissionAllowed(){

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetid = extras.getInt("widgetid", 0);
        }

        // Only the id and the album name are read; each URI is rebuilt from the id.
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

        // Sorting by DATE_MODIFIED DESC puts the newest photos first, so left moves toward newer
        // photos and right toward older ones.
        Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        while(cursor.moveToNext()){

            //compile and store all albums and photos avaiable

            AlbumNameAll.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)) + "");

            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            // The string form of this rebuilt URI must equal the saved path for the photo to be
            // found below.
            Uri photo_link = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            PhotoLinkAll.add(photo_link);

        }

        if (cursor != null)
            cursor.close();

        poc = PhotoControl.get(getApplicationContext());
        // Fetches the record WidgetSetup saved for this widget id.
        po = poc.getPhoto(widgetid);

        // Relies on the two lists sharing indexes: each image whose album name equals the record's
        // album is selected.
        for(int i = 0; i < AlbumNameAll.size(); i++){
            if(AlbumNameAll.get(i).equals(po.getAlbum()))
                PhotoLinkSelected.add(PhotoLinkAll.get(i));
        }

        //record current position of showing image

        for(int i = 0; i < PhotoLinkSelected.size(); i++){
            // Compares string forms. If nothing matches, position stays 0 and imagegone stays
            // true; if several match, the last one wins.
            if((PhotoLinkSelected.get(i) + "").equals(po.getPath())) {
                position = i;
                imagegone = false; //check if image is available
            }
        }

        setContentView(R.layout.slide_widget);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //avoid screen sleep when viewing

        photo = findViewById(R.id.photo);

        // The first image shown comes from the saved path itself, not from PhotoLinkSelected, so
        // it still appears after the photo has left the album.
        Glide.with(getApplicationContext()).load(Uri.parse(po.getPath())).into(photo);

        left = findViewById(R.id.left);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(imagegone == false) {
                    // Stops at index 0, the newest photo, with no wrap-around.
                    if (position > 0) {
                        position -= 1;
                        Glide.with(getApplicationContext()).load(PhotoLinkSelected.get(position)).into(photo);
                    }
                }
                else
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.image_gone),Toast.LENGTH_LONG).show();
            }
        });

        ok = findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(imagegone == false) {

                    // Any frame value outside 2 to 13, including the 1 written by WidgetSetup,
                    // keeps the black layout.
                    int layout = R.layout.widget_black; //default frame

                    switch (po.getFrame()) {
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

                    // Same retry loop as in WidgetSetup. An OutOfMemoryError or a failed
                    // updateAppWidget doubles the sample size and tries again. A photo that
                    // cannot be read or decoded returns, leaving the widget and its record as
                    // they were.
                    for (int scale_picture = 1; ; scale_picture = scale_picture * 2) {

                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        RemoteViews views = new RemoteViews(getPackageName(), layout);

                        InputStream input = null;
                        InputStream input_size = null;
                        InputStream input_rotation = null;
                        Bitmap bm = null;

                        try {
                            // Uses the photo currently on screen, which after left or right may
                            // differ from the saved one.
                            Uri uri = PhotoLinkSelected.get(position);
                            ContentResolver cr = getApplicationContext().getContentResolver();
                            BitmapFactory.Options options = new BitmapFactory.Options();

                            input = cr.openInputStream(uri);
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(input, null, options);


                            int h = options.outHeight;
                            int w = options.outWidth;

                            // Same rule as in WidgetSetup. A 1200x800 photo gives 800/2=400, which
                            // is below 500, so the first pass stays at 1.
                            while ((h / (scale_picture * 2)) >= 500 && (w / (scale_picture * 2)) >= 500)
                                scale_picture *= 2;

                            input_size = cr.openInputStream(uri);
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = scale_picture;
                            bm = BitmapFactory.decodeStream(input_size, null, options);
                            if(bm == null) return;

                            input_rotation = cr.openInputStream(uri);
                            ExifInterface exif = new ExifInterface(input_rotation);
                            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            Matrix matrix = new Matrix();
                            switch (rotation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    matrix.postRotate(90);
                                    break;

                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    matrix.postRotate(180);
                                    break;

                                case ExifInterface.ORIENTATION_ROTATE_270:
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
                        // The request code matches the one WidgetSetup used for this widget, so
                        // the widget keeps a tap target with the same id extra.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetid, intent, 0);

                        views.setOnClickPendingIntent(R.id.photo, pendingIntent);
                        try {
                            appWidgetManager.updateAppWidget(widgetid, views);

                            break;
                        }
                        catch(IllegalArgumentException e){

                        }


                    }

                    // Only the path really changes; setting widget id, album and frame again
                    // writes back the values the record already holds.
                    po.setWidgetId(widgetid);
                    // Stored as the URI string, the same form that is compared on the next launch.
                    po.setPath(PhotoLinkSelected.get(position) + "");
                    po.setAlbum(po.getAlbum());
                    po.setFrame(po.getFrame());
                    // Reached only after a successful widget update; an unreadable photo returns
                    // earlier and leaves the record unchanged.
                    poc.updatePhoto(po);
                }
                else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_gone), Toast.LENGTH_LONG).show();
                }
            }
        });

        right = findViewById(R.id.right);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(imagegone == false) {
                    // Stops at the last entry, the oldest photo.
                    if (position < PhotoLinkSelected.size() - 1) {
                        position += 1;
                        Glide.with(getApplicationContext()).load(PhotoLinkSelected.get(position)).into(photo);
                    }
                }
                else
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.image_gone),Toast.LENGTH_LONG).show();

            }
        });

        setting = findViewById(R.id.setting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the widget id on to WidgetConfig and closes the slide; onPause would end
                // it anyway once WidgetConfig covers it.
                Intent intent = new Intent(getApplicationContext(), WidgetConfig.class);
                intent.putExtra("widgetid", widgetid);
                startActivity(intent);
                finish();

            }
        });

        zoom = findViewById(R.id.zoom);
        preview_layout = findViewById(R.id.preview_layout);
        preview_photo = findViewById(R.id.preview_photo);
        zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The preview covers the slide. The five buttons under it stay unclickable until
                // preview_close or back restores them.
                preview_layout.setVisibility(View.VISIBLE);

                zoom.setClickable(false);
                setting.setClickable(false);
                left.setClickable(false);
                ok.setClickable(false);
                right.setClickable(false);

                // The preview shows the photo on screen: the saved one while it has left the album.
                Glide.with(getApplicationContext()).load(imagegone ? Uri.parse(po.getPath()) : PhotoLinkSelected.get(position)).into(preview_photo);


            }
        });

        preview_close = findViewById(R.id.preview_close);
        preview_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                preview_layout.setVisibility(View.GONE);

                zoom.setClickable(true);
                setting.setClickable(true);
                left.setClickable(true);
                ok.setClickable(true);
                right.setClickable(true);

            }
        });

        askForReview();
    }

    @Override
    public void onBackPressed(){

        // Back first closes an open preview and re-enables the buttons; the activity is left only
        // when no preview is showing.
        if(preview_layout.getVisibility() != View.GONE){
            preview_layout.setVisibility(View.GONE);

            zoom.setClickable(true);
            setting.setClickable(true);
            left.setClickable(true);
            ok.setClickable(true);
            right.setClickable(true);
        }
        else
            super.onBackPressed();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The activity finishes whenever it leaves the foreground, so it always restarts with
        // fresh media data from the widget. Until the slide is shown, the pause is the storage
        // prompt's, and the activity waits for its answer.
        if(photo != null)
            finish();

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the rating dialog's window from outliving the activity.
        if(rud != null)
            rud.dismiss();

        super.onDestroy();

    }

    /**
     * Counts the launches that reach the slide in the "rate_us_dialog" preferences and may show
     * the rating dialog.
     */
    private void askForReview(){
        int count;

        SharedPreferences sp = getApplicationContext().getSharedPreferences("rate_us_dialog", MODE_PRIVATE);
        boolean user_rated = sp.getBoolean("user_rated", false);
        count = sp.getInt("count", 0);

        // The count rises only while below 16, so it stays bounded and no writes happen after
        // that. The fifth launch stores 5 and shows the dialog, the fifteenth stores 15 and shows
        // it again, and later launches never match.
        if(count < 16) {
            count++;
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("count", count);
            // commit writes synchronously, unlike apply, so the new count is on disk before this
            // method goes on.
            spe.commit();
        }

        // user_rated is only read here. When it is true, the dialog never shows, whatever the
        // count.
        if(user_rated == false && (count==5 || count==15)) {
            rud = new RateUsDialog(WidgetSlide.this);
            // Touches outside the dialog do not close it, so it has to be closed through its own
            // controls or back.
            rud.setCanceledOnTouchOutside(false);
            rud.show();
        }
    }

}
