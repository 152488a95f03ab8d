/*
 * Hosts a recycler grid whose column count comes from the subclass; showGallery asks for a new
 * adapter and attaches it once the view exists. The inner adapter binds items, tracks selection by
 * position and sends a tapped item to forwardItems as a one-element list. Tiles are made square
 * when created, from the parent's width divided by the column count.
 */
package unique.packagename.features.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import unique.packagename.R;

/**
 * A grid of media tiles. Subclasses load the items, give the adapter and say what a picked item
 * does (forwardItems).
 */
public abstract class GalleryFragment extends Fragment {

	/**
	 * Replaced on every showGallery call; null until the first one.
	 */
	protected GalleryAdapter mAdapter;
	private RecyclerView mRecyclerView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.media_gallery_fragment, container, false);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.gallery_recycler);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getSpanCount()));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Shows the items loaded so far in a new adapter.
	 */
	protected void showGallery() {
		mAdapter = getAdapter();
		// Before onCreateView the recycler does not exist, so the adapter is kept but not shown
		// until showGallery runs again.
		if (mRecyclerView != null) {
			mRecyclerView.setAdapter(mAdapter);
		}
	}

	protected abstract GalleryAdapter getAdapter();

	protected abstract void forwardItems(List<Object> objects);

	protected abstract void deleteItem(Object item);

	protected abstract int getSpanCount();

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public View view;
		public ImageView imageView;
		public Object item;

		public ViewHolder(View itemView) {
			super(itemView);
			view = itemView;
			imageView = (ImageView) itemView.findViewById(R.id.gallery_item_image);
		}
	}

	/**
	 * Not static, so it can call the fragment's forwardItems.
	 */
	public abstract class GalleryAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

		private final List<T> mItems;
		private final int mSpanCount;
		/**
		 * Only selected positions are stored; toggling off deletes the key, so the array's size is
		 * the selected count.
		 */
		private final SparseBooleanArray mSelected = new SparseBooleanArray();

		public GalleryAdapter(List<T> items, int spanCount) {
			mItems = items;
			mSpanCount = spanCount;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_gallery_item, parent, false);
			ViewHolder holder = new ViewHolder(view);
			makeImageViewSquare(parent, holder);
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final T item = getItem(position);
			holder.item = item;
			// Selection is restored from the position each time a recycled view is bound.
			holder.view.setSelected(mSelected.get(position));
			setThumbnail(holder, item);
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// item is captured on each bind, so a reused view forwards its current item.
					onItemClick(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		public T getItem(int position) {
			return mItems.get(position);
		}

		protected void onItemClick(T item) {
			forwardItems(Collections.<Object>singletonList(item));
		}

		protected abstract void setThumbnail(ViewHolder holder, T item);

		public void toggleSelection(int position) {
			if (mSelected.get(position)) {
				mSelected.delete(position);
			} else {
				mSelected.put(position, true);
			}
			// Rebinds just this tile so its selected state is redrawn.
			notifyItemChanged(position);
		}

		public int getSelectedItemCount() {
			return mSelected.size();
		}

		/**
		 * Tiles are as high as a column is wide.
		 */
		public void makeImageViewSquare(ViewGroup parent, ViewHolder holder) {
			// For example, a parent 1080 pixels wide with 3 columns gives tiles 360 pixels high;
			// before layout the width is 0 and the height is left alone.
			int width = parent.getWidth() / mSpanCount;
			if (width > 0 && holder.imageView != null) {
				ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
				params.height = width;
				holder.imageView.setLayoutParams(params);
			}
		}
	}
}
