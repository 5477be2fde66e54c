/*
 * Lets the user pick one image from the device's MediaStore in two steps inside a single dialog:
 * first a two-column grid of albums, then a grid of the chosen album's photos. onCreate loads
 * every image's bucket name and content URI into parallel lists, newest first, and derives one
 * entry per distinct album whose cover is its newest image. Tapping an album rebuilds the content
 * view with that album's photos and a back button. Tapping a photo sends the album name and the
 * photo URI as a string to OnDialogResult and dismisses the dialog. The holders and adapters all
 * read the outer lists, so they share state with the dialog.
 */
package developer.laijiajing.photowidgetupgrade;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class OptionPickPhoto extends Dialog{

    /**
     * AlbumNameAll and PhotoLinkAll are filled together, so index i in both describes the same
     * image row.
     */
    ArrayList<String> AlbumNameAll = new ArrayList<>();
    ArrayList<Uri> PhotoLinkAll = new ArrayList<>();
    /**
     * AlbumNameUnique and PhotoLinkUnique are also parallel: one album name per entry, paired with
     * the URI of that album's first-seen, and hence newest, image as its cover.
     */
    ArrayList<String> AlbumNameUnique = new ArrayList<>();
    ArrayList<Uri> PhotoLinkUnique = new ArrayList<>();
    /**
     * Photos of the album currently open. AlbumHolder.onClick appends to it, and only the back
     * button empties it.
     */
    ArrayList<Uri> PhotoLinkSelected = new ArrayList<>();

    String AlbumNameSelected;

    Context c;
    OnDialogResult mOnDialogResult;

    public OptionPickPhoto (Context c) {
        super(c);
        this.c = c;
    }

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        // Sorting by DATE_MODIFIED descending puts the newest image first. That makes the first
        // image found for each album its cover and orders the photo grid newest first.
        Cursor cursor = c.getApplicationContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        // A null cursor skips the loop and leaves every list empty, so the album grid shows no
        // items.
        while (cursor != null && cursor.moveToNext()) {
            // Concatenating with an empty string turns a null bucket name into the text null, so
            // equals below is never called on a null element.
            AlbumNameAll.add("" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));

            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri PhotoLink= ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            PhotoLinkAll.add(PhotoLink);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Seeds the unique lists with the first image. With no images, get(0) throws
        // IndexOutOfBoundsException, which is swallowed, leaving both lists empty.
        try {
            AlbumNameUnique.add(AlbumNameAll.get(0));
            PhotoLinkUnique.add(PhotoLinkAll.get(0));
        }
        catch (Exception e) {}

        // An album is new when it differs from every unique name so far, that is, when NoMatch
        // equals the list size. Example: names A, B, A with unique starting as A; i=0 gives
        // NoMatch 0 of 1, so skip; i=1 gives 1 of 1, so add B; i=2 gives 1 of 2, so skip. Index 0
        // is compared against itself, which the seed turns into a match.
        for (int i = 0; i < AlbumNameAll.size(); i ++) {
            int j = 0;
            int NoMatch = 0;

            while (j < AlbumNameUnique.size()) {
                if (!AlbumNameUnique.get(j).equals(AlbumNameAll.get(i))) {
                    NoMatch ++;
                }
                j ++;
            }

            if (NoMatch == AlbumNameUnique.size()) {
                AlbumNameUnique.add(AlbumNameAll.get(i));
                PhotoLinkUnique.add(PhotoLinkAll.get(i));
            }
        }

        // Requested before setContentView, as Android requires for window features.
        OptionPickPhoto.this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        OptionPickPhoto.this.setContentView(R.layout.option_pick_photo);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Two columns, the same as the photo grid built later.
        recyclerView.setLayoutManager(new GridLayoutManager(c.getApplicationContext(),2));
        recyclerView.setAdapter(new AlbumAdapter());
    }

    /*
     * Callback
     */
    public interface OnDialogResult {
        void DialogResult(String AlbumSelected, String PhotoSelected);
    }

    public void setOnDialogResultListener(OnDialogResult dialogResult) {
        mOnDialogResult = dialogResult;
    }

    /*
     * Recycler View
     */
    private class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Adapter position saved at bind time so onClick knows which photo was tapped.
         */
        private int position;

        public PhotoHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            ImageView ImageThumbnail = itemView.findViewById(R.id.image);
            // Glide shows the preview drawable until the thumbnail loads.
            Glide.with(c.getApplicationContext())
                    .load(PhotoLinkSelected.get(position))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.preview))
                    .into(ImageThumbnail);
        }

        @Override
        public void onClick(View view) {
            // The URI is passed in its string form through concatenation. The callback runs before
            // the dialog closes, and a listener must be registered by then.
            mOnDialogResult.DialogResult(AlbumNameSelected, PhotoLinkSelected.get(position) + "");
            dismiss();
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(c.getApplicationContext()).inflate(R.layout.rv_item_photo, parent,false);
            return new PhotoHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Sized from PhotoLinkSelected, which AlbumHolder.onClick fills before this adapter is
            // attached.
            return PhotoLinkSelected.size();
        }
    }

    private class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;

        public AlbumHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            ImageView ImageThumbnail = itemView.findViewById(R.id.image);
            TextView album = itemView.findViewById(R.id.text);
            Glide.with(c.getApplicationContext())
                    .load(PhotoLinkUnique.get(position))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.preview))
                    .into(ImageThumbnail);
            album.setText(AlbumNameUnique.get(position));
        }

        @Override
        public void onClick(View view) {
            // Inflating the layout again replaces the album grid with fresh views, so the
            // RecyclerView and back button looked up below are new instances.
            OptionPickPhoto.this.setContentView(R.layout.option_pick_photo);
            AlbumNameSelected = AlbumNameUnique.get(position);

            // Collects the album's photos in query order, newest first, by matching each image's
            // bucket name against the selected one.
            for (int i = 0; i < AlbumNameAll.size(); i ++) {
                if (AlbumNameAll.get(i).equals(AlbumNameSelected)) {
                    PhotoLinkSelected.add(PhotoLinkAll.get(i));
                }
            }

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new GridLayoutManager(c.getApplicationContext(),2));
            recyclerView.setAdapter(new PhotoAdapter());

            // Made visible here for the photo grid; going back reinflates the layout, which
            // returns this view to the layout's own state.
            ImageView back = findViewById(R.id.back);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emptied before rebuilding the album grid so the next album opened starts
                    // with no photos.
                    PhotoLinkSelected.clear();

                    // Reinflates the layout and attaches a new AlbumAdapter over the unchanged
                    // unique lists; no new query is run.
                    OptionPickPhoto.this.setContentView(R.layout.option_pick_photo);
                    RecyclerView recyclerView = findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new GridLayoutManager(c.getApplicationContext(),2));
                    recyclerView.setAdapter(new AlbumAdapter());
                }
            });
        }
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder> {

        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(c.getApplicationContext()).inflate(R.layout.rv_item_album, parent,false);
            return new AlbumHolder(view);
        }

        @Override
        public void onBindViewHolder(AlbumHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // One cell per distinct album name.
            return AlbumNameUnique.size();
        }

    }
}
