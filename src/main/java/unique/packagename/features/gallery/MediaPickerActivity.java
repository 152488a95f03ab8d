/*
 * Runs a two-step picture picker inside one container. On first creation an album fragment is
 * added; showItemPickerFragment then swaps in a grid of the chosen album's items and puts a
 * back-stack entry. A tap on an item ends the activity with the file's Uri as the result. The grid
 * reads its list from a field that the activity sets before the transaction, so the list is not
 * kept when the fragment is recreated.
 */
package unique.packagename.features.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Picks a picture of the device: first its album, then the picture. The result's data is the
 * file's Uri.
 */
public class MediaPickerActivity extends VippieActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_picker_activity);
		// Only on a fresh start: after recreation the fragment manager restores the fragment
		// already in the container, and adding it again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.media_picker_container, AlbumsGalleryPickerFragment.newInstance()).commit();
		}
	}

	public void showItemPickerFragment(AlbumsGalleryPickerFragment.DisplayMode displayMode, List<MediaContent> items) {
		ItemsGalleryPickerFragment fragment = new ItemsGalleryPickerFragment();
		// The list is handed over by field, not by arguments, so a recreated fragment has mItems
		// null.
		fragment.mItems = items;
		// With this back-stack entry, Back returns to the album list instead of closing the
		// picker.
		getSupportFragmentManager().beginTransaction().replace(R.id.media_picker_container, fragment)
				.addToBackStack(null).commit();
	}

	void onMediaPicked(MediaContent item) {
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(item.getPath()))));
		finish();
	}

	@Override
	public String getName() {
		return getString(R.string.media_picker_title);
	}

	/**
	 * The pictures of one album; a tap picks one.
	 */
	public static class ItemsGalleryPickerFragment extends GalleryFragment {

		List<MediaContent> mItems;

		@Override
		public void onResume() {
			super.onResume();
			// Skips the grid when the list was lost on recreation, which would otherwise give the
			// adapter a null list.
			if (mItems != null) {
				showGallery();
			}
		}

		@Override
		protected GalleryAdapter getAdapter() {
			return new GalleryAdapter<MediaContent>(mItems, getSpanCount()) {
				@Override
				protected void setThumbnail(ViewHolder holder, MediaContent item) {
					AppImageLoader.getInstance().displayImage(FileUtils.fixImagePath(item.getPath()), holder.imageView,
							null);
				}
			};
		}

		/**
		 * Only the first forwarded object is used, and the cast assumes the host activity is a
		 * MediaPickerActivity.
		 */
		@Override
		protected void forwardItems(List<Object> objects) {
			((MediaPickerActivity) getActivity()).onMediaPicked((MediaContent) objects.get(0));
		}

		@Override
		protected void deleteItem(Object item) {
		}

		@Override
		protected int getSpanCount() {
			// Three thumbnails per grid row.
			return 3;
		}
	}
}
