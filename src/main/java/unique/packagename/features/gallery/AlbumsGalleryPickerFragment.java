/*
 * Lists the device's photo or video albums as a two-column grid and opens the chosen album in the
 * hosting MediaPickerActivity. On each resume, loadImages queries MediaStore through the current
 * DisplayMode, newest first, and groups the rows by bucket name into mBucketMap. It also adds an
 * all-files album that holds every row. One cover item per album goes into mList, which the
 * adapter renders. Tapping a cover looks up that album's full list in mBucketMap and hands it to
 * the activity. Call setDisplayMode before the fragment resumes so that the next load uses it.
 */
package unique.packagename.features.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.BitmapManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class AlbumsGalleryPickerFragment extends GalleryFragment {
    public static final String ALL_FILES_BUCKET_NAME = "ALL";
    /**
     * RGB_565 stores two bytes per pixel instead of four, and power-of-two subsampling decodes a
     * smaller bitmap. Together they keep many grid thumbnails in memory, which are cached in
     * memory and on disk and rotated by their EXIF orientation.
     */
    private static final DisplayImageOptions GALLERY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true).build();
    protected static final int SPAN_COUNT = 2;
    private DisplayMode mDisplayMode = DisplayMode.IMAGE;

    /**
     * Maps each bucket display name to its items, and the localized all-files string to every
     * item. It is created in onCreateView, so it exists before onResume calls loadImages.
     */
    private Map<String, List<MediaContent>> mBucketMap;
    /**
     * Holds one cover item per album, in first-seen order. The adapter is built over this same
     * list instance, which loadImages clears and refills in place.
     */
    protected List<MediaContent> mList = new ArrayList<MediaContent>();

    static AlbumsGalleryPickerFragment newInstance() {
        return new AlbumsGalleryPickerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("TESTY ALBUMSGELLERY", "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mBucketMap = new HashMap();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.e("TESTY ALBUMSGELLERY", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.e("TESTY ALBUMSGELLERY", "onResume");
        super.onResume();
        loadImages();
    }


    @Override
    protected GalleryFragment.GalleryAdapter getAdapter() {
        Log.e("TESTY ALBUMSGELLERY", "getAdapter");
        return new ImagePickerAdapter(mList, getSpanCount());
    }

    private void myToggleSelection(int pos) {
        mAdapter.toggleSelection(pos);
        final int checkedItemCount = mAdapter.getSelectedItemCount();
    }

    @Override
    protected void forwardItems(List<Object> objects) {

    }


    @Override
    protected void deleteItem(Object item) {

    }

    @Override
    protected int getSpanCount() {
        return SPAN_COUNT;
    }

    /**
     * Appends the item id to the mode's content URI, so id "42" in image mode yields the images
     * content URI followed by "/42".
     */
    protected Uri getMediaItemContentUri(MediaContent mediaItem) {
        return Uri.parse(new StringBuilder(mDisplayMode.getContentUri().toString())
                .append("/").append(mediaItem.getId()).toString());
    }


    /**
     * Adds an album icon, title and item count to the base holder's image view.
     */
    class AlbumViewHolder extends ViewHolder {

        public ImageView icon;
        public TextView title;
        public TextView size;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            Log.e("TESTY ALBUMSGELLERY", "AlbumViewHolder");

            icon = (ImageView) itemView.findViewById(R.id.album_icon);
            title = (TextView) itemView.findViewById(R.id.album_title);
            size = (TextView) itemView.findViewById(R.id.album_size);
        }
    }


    /**
     * Binds one album cover per row of mList. Images are loaded through the shared image loader,
     * and video frames come from BitmapManager.
     */
    public class ImagePickerAdapter extends GalleryAdapter<MediaContent> {

        private BitmapManager manager;
        AppImageLoader imageLoader;

        public ImagePickerAdapter(List<MediaContent> items, int spanCount) {
            super(items, spanCount);
            Log.e("TESTY ALBUMSGELLERY", "ImagePickerAdapter");

            manager = BitmapManager.instance();
            imageLoader = AppImageLoader.getInstance();
        }

        @Override
        public GalleryFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.e("TESTY ALBUMSGELLERY", "onCreateViewHolder");

            View galleryObjectView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.media_gallery_album_view_holder, parent, false);
            AlbumViewHolder viewHolder = new AlbumViewHolder(galleryObjectView);

            makeImageViewSquare(parent, viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final GalleryFragment.ViewHolder holder,
                                     int position) {
            Log.e("TESTY ALBUMSGELLERY", "onBindViewHolder");
            final MediaContent item = getItem(position);
            holder.item = item;
            AlbumViewHolder albumHolder = (AlbumViewHolder) holder;

            albumHolder.imageView
                    .setBackgroundColor(holder.imageView.getContext().getResources()
                            .getColor(R.color.transparent));

            setThumbnail(holder, item);


            // Position 0 is always the all-files cover, because loadImages adds it before any
            // bucket cover. Other rows clear the icon so that a recycled holder does not keep the
            // files icon.
            if (position == 0) {
                albumHolder.icon.setImageResource(R.drawable.files);
            } else {
                albumHolder.icon.setImageDrawable(null);
            }
            albumHolder.title.setText(item.bucket);
            // Shows the size of the whole album from mBucketMap, not the single cover item.
            albumHolder.size.setText(Integer.toString(getBucketSize(item)));


            // The listener captures this row's item, so a recycled view gets a new listener on
            // every bind.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePickerAdapter.this.onItemClick(item);

                }
            });
        }

        /**
         * Assumes the item's bucket is a key in mBucketMap, which holds for covers built by
         * loadImages.
         */
        private int getBucketSize(MediaContent item) {
            Log.e("TESTY ALBUMSGELLERY", "getBucketSize");
            return mBucketMap.get(item.bucket).size();
        }


        /**
         * Passes the album's complete item list, which is looked up by the cover's bucket name,
         * together with the current display mode.
         */
        @Override
        protected void onItemClick(MediaContent item) {
            Log.e("TESTY ALBUMSGELLERY", "onItemClick");
            ((MediaPickerActivity) getActivity()).showItemPickerFragment(mDisplayMode,
                    mBucketMap.get(item.getBucket()));
        }

        @Override
        protected void setThumbnail(ViewHolder holder, MediaContent item) {
            Log.e("TESTY ALBUMSGELLERY", "setThumbnail");

            // In video mode the thumbnail is fetched by the numeric MediaStore id, so the id must
            // parse as a long. Image mode loads the file path asynchronously instead.
            if (!mDisplayMode.equals(DisplayMode.IMAGE)) {
                holder.imageView.setImageBitmap(manager.getThumbnail(
                        getActivity().getContentResolver(),
                        Long.parseLong(item.getId()),
                        3, null, true));
            } else {
                imageLoader.displayImage(
                        FileUtils.fixImagePath(item.getPath()),
                        holder.imageView,
                        GALLERY_IMAGE_OPTIONS);
            }
        }
    }

    /**
     * Only the next loadImages call uses the new mode; items already listed keep the URIs and
     * thumbnails of the old mode.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
    }

    protected void loadImages() {
        Log.e("TESTY ALBUMSGELLERY", "loadImages");

        // Each load rebuilds both collections from scratch, so albums that were deleted or emptied
        // since the last resume disappear.
        mBucketMap.clear();
        mList.clear();

        String[] projection = mDisplayMode.getProjection();
        Uri uri = mDisplayMode.getContentUri();

        Context context = getActivity();
        // Rows are sorted by DATE_ADDED descending, so the first row seen for each bucket, which
        // becomes its cover, is that bucket's newest item.
        Cursor cursor = context.getContentResolver().query(uri,
                projection, null, null, Images.Media.DATE_ADDED + " DESC");

        com.jalvatra.util.Log.i("ListingImages  query count=" + cursor.getCount());
        if (cursor.moveToFirst()) {
            // The columns are read by their Images.Media names in both modes, so video mode
            // depends on its projection exposing the same column names.
            int id_index = cursor.getColumnIndex(Images.Media._ID);
            int bucket_display_name_index = cursor.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
            int date_taken_index = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
            int file_path_index = cursor.getColumnIndex(Images.Media.DATA);
            List<MediaContent> allItems = new ArrayList<>();
            do {
                // Rows from buckets Camera, Screenshots and Camera (A, B, C) give mList [all-files
                // cover from A, A, B]. The map then holds all-files to [A, B, C], Camera to [A, C]
                // and Screenshots to [B].
                String all = getString(R.string.all_files);
                String bucketDisplayName = cursor.getString(bucket_display_name_index);
                String dateTaken = cursor.getString(date_taken_index);
                String data = cursor.getString(file_path_index);
                String id = cursor.getString(id_index);
                List<MediaContent> bucketItems = mBucketMap.get(bucketDisplayName);
                MediaContent item = new MediaContent(id, data, bucketDisplayName);

                // the first row also becomes the cover of the "all files" album
                if (!(mBucketMap.containsKey(all))) {
                    mBucketMap.put(all, allItems);

                    mList.add(new MediaContent(id, data, all));
                }

                // The first time a bucket is seen, it gets its list and its cover item, and that
                // cover is the same object that is stored in the list.
                if (bucketItems == null) {
                    bucketItems = new ArrayList<>();
                    mBucketMap.put(bucketDisplayName, bucketItems);
                    mList.add(item);
                }
                allItems.add(item);
                bucketItems.add(item);

                com.jalvatra.util.Log.i("ListingImages id =" + id + " bucket=" + bucketDisplayName
                        + "  date_taken=" + dateTaken + " DATA: " + data);
            } while (cursor.moveToNext());
            // showGallery runs only when the cursor returned at least one row. An empty result
            // leaves both collections cleared and does not call it.
            showGallery();
        }
        cursor.close();
    }

    /**
     * Pairs a content URI with the projection queried from it. The two constants choose between
     * the image and video stores.
     */
    protected static abstract class DisplayMode {
        protected static final DisplayMode IMAGE = new DisplayMode() {
            String[] projection = new String[]{Media._ID, Media.BUCKET_DISPLAY_NAME,
                    Media.DATE_TAKEN, Media.DATA};

            @Override
            protected final Uri getContentUri() {
                return Media.EXTERNAL_CONTENT_URI;
            }

            @Override
            protected final String[] getProjection() {
                return projection;
            }
        };
        protected static final DisplayMode VIDEO = new DisplayMode() {
            String[] projection = new String[]{Video.Media._ID, Video.Media.BUCKET_DISPLAY_NAME,
                    Video.Media.DATE_TAKEN, Video.Media.DATA};

            @Override
            protected final Uri getContentUri() {
                return Video.Media.EXTERNAL_CONTENT_URI;
            }

            @Override
            protected final String[] getProjection() {
                return projection;
            }
        };

        protected abstract Uri getContentUri();

        protected abstract String[] getProjection();
    }
}
