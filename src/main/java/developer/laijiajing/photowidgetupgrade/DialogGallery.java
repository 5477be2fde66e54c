/*
 * A two-step image picker dialog: it first lists albums from the device media store, then lists
 * the photos of the chosen album. The tapped photo's album name and URI string go to a listener,
 * and the dialog closes. onCreate queries all images once, newest modified first, and builds a
 * deduplicated album list whose cover is each album's newest photo. Tapping an album swaps the
 * content view to the photo grid, filled from PhotoLinkSelected. Back clears that list and
 * rebuilds the album grid at its saved scroll position. Both layouts use the recycler_view id and
 * two columns.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class DialogGallery extends Dialog {
    Context c;
    RecyclerView rv_album, rv_photo;
    GridLayoutManager lm_album, lm_photo;
    /**
     * First visible album index and that item's top offset in pixels, captured when an album opens
     * and reapplied on back.
     */
    int position_album, offset_album;

    /**
     * AlbumNameAll and PhotoLinkAll are parallel, so index i in each describes the same image. The
     * two Unique lists are parallel in the same way.
     */
    ArrayList<String> AlbumNameAll = new ArrayList<>();
    ArrayList<Uri> PhotoLinkAll = new ArrayList<>();
    ArrayList<String> AlbumNameUnique = new ArrayList<>();
    ArrayList<Uri> PhotoLinkUnique = new ArrayList<>();
    /**
     * Photos of the open album only. They are filled on album click and cleared on back.
     */
    ArrayList<Uri> PhotoLinkSelected = new ArrayList<>();
    String AlbumNameSelected;

    public interface OnDialogResult {
        void DialogResult(String AlbumName, String PhotoLink);
    }

    OnDialogResult mOnDialogResult;
    public void setOnDialogResultListener(OnDialogResult dialogResult){
        mOnDialogResult = dialogResult;
    }

    public DialogGallery(Context c) {
        super(c);
        this.c = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the adapter is attached, so getItemCount already sees the full album list.
        getGalleryData();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_gallery_album);

        rv_album = findViewById(R.id.recycler_view);

        lm_album = new GridLayoutManager(c.getApplicationContext(),2);
        rv_album.setLayoutManager(lm_album);
        rv_album.setAdapter(new AlbumAdapter());
    }

    private void getGalleryData(){
        String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
        // There is no selection, so every external image is returned. Sorting newest first makes
        // each album's first row, and therefore its cover, its most recently modified image.
        Cursor cur = c.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
        while (cur.moveToNext()) {
            // Appending "" turns a null bucket name into the text "null", so equals never receives
            // null and such images group under that label.
            AlbumNameAll.add(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)) + "");
            long id = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            PhotoLinkAll.add(uri);
        }
        if (cur != null) {
            cur.close();
        }
        //Remove Duplicate Item
        try{
            // Seeds both lists with the first image. With no images, get(0) throws and the
            // exception is swallowed, leaving both lists empty.
            AlbumNameUnique.add(AlbumNameAll.get(0));
            PhotoLinkUnique.add(PhotoLinkAll.get(0));
        }catch (Exception e){

        }
        // An album is added only when its name differs from every name collected so far, which
        // happens when mismatch equals the list size. Names [A, B, A, C] give [A, B, C] with
        // covers from indices 0, 1 and 3. Index 0 matches itself, so it is not added twice.
        for(int i = 0; i< AlbumNameAll.size(); i++){
            int mismatch = 0;
            for (int j = 0; j< AlbumNameUnique.size(); j++){
                if(!AlbumNameUnique.get(j).equals(AlbumNameAll.get(i))){
                    mismatch++;
                }
            }
            if(mismatch == AlbumNameUnique.size()){
                AlbumNameUnique.add(AlbumNameAll.get(i));
                PhotoLinkUnique.add(PhotoLinkAll.get(i));
            }
        }
    }

    private class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Stored by bind so that onClick knows which album was tapped.
         */
        int position;
        public AlbumHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }
        public void bind(int position) {
            this.position = position;
            ImageView image = itemView.findViewById(R.id.image);
            TextView text = itemView.findViewById(R.id.text);

            Glide
                    .with(c.getApplicationContext())
                    .load(PhotoLinkUnique.get(position))
                    .apply(new RequestOptions().placeholder(R.drawable.dialog_gallery_preview))
                    .into(image);

            text.setText(AlbumNameUnique.get(position));
        }
        @Override
        public void onClick(View view) {
            // Saved before setContentView replaces the album grid. getChildAt(0) is the first
            // laid-out child, so its top is the scroll offset.
            position_album = lm_album.findFirstVisibleItemPosition();
            offset_album = rv_album.getChildAt(0).getTop();
            //Changing Layout and Adding Album Name
            AlbumNameSelected = AlbumNameUnique.get(position);
            // Collects the album's photos in the same newest-first order as the query.
            for(int i = 0; i< AlbumNameAll.size(); i++){
                if(AlbumNameAll.get(i).equals(AlbumNameSelected)){
                    PhotoLinkSelected.add(PhotoLinkAll.get(i));
                }
            }
            setContentView(R.layout.dialog_gallery_photo);

            rv_photo = findViewById(R.id.recycler_view);

            lm_photo = new GridLayoutManager(c.getApplicationContext(),2);
            rv_photo.setLayoutManager(lm_photo);
            rv_photo.setAdapter(new PhotoAdapter());

            RelativeLayout back             = findViewById(R.id.back);

            back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clearing stops photos of the previous album from piling onto the next one
                    // opened.
                    PhotoLinkSelected.clear();
                    setContentView(R.layout.dialog_gallery_album);
                    rv_album = findViewById(R.id.recycler_view);

                    lm_album = new GridLayoutManager(c.getApplicationContext(),2);
                    rv_album.setLayoutManager(lm_album);
                    rv_album.setAdapter(new AlbumAdapter());
                    // A fresh layout manager starts at the top, so the saved index and offset
                    // return the grid to where it was.
                    lm_album.scrollToPositionWithOffset(position_album, offset_album);
                }
            });
        }
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder> {
        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(c.getApplicationContext()).inflate(R.layout.dialog_gallery_album_rv_item, parent, false);
            return new AlbumHolder(view);
        }
        @Override
        public void onBindViewHolder(AlbumHolder holder, int position) {
            holder.bind(position);
        }
        @Override
        public int getItemCount() {
            return AlbumNameUnique.size();
        }
    }

    private class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        int position;
        public PhotoHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }
        public void bind(int position) {
            this.position = position;
            ImageView image = itemView.findViewById(R.id.image);

            Glide
                    .with(c.getApplicationContext())
                    .load(PhotoLinkSelected.get(position))
                    .apply(new RequestOptions().placeholder(R.drawable.dialog_gallery_preview))
                    .into(image);
        }
        @Override
        public void onClick(View view) {
            // Concatenating with "" passes the Uri's string form. The listener is called before
            // dismiss, while the selected album name is still set.
            mOnDialogResult.DialogResult(AlbumNameSelected,""+PhotoLinkSelected.get(position));
            dismiss();
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(c.getApplicationContext()).inflate(R.layout.dialog_gallery_photo_rv_item, parent, false);
            return new PhotoHolder(view);
        }
        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            holder.bind(position);
        }
        @Override
        public int getItemCount() {
            return PhotoLinkSelected.size();
        }
    }
}
