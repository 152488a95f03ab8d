/*
 * A list adapter that renders FoundUser rows in one of three layouts, chosen by the type given at
 * construction; any unknown type falls back to the mail layout. Rows reuse recycled views through
 * a ViewHolder kept in the view's tag. Each layout fills two text rows, an optional country row
 * whose flag is read from the app's assets, and an avatar taken from a thumbnail file in the temp
 * storage folder, or a default drawn by the image loader. The entry list is whatever the caller
 * last passed to setEntries, held by reference, and it counts as empty while null.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;

class SearchListAdapter extends BaseAdapter{

	private final static String TAG = "SearchListAdapter";

	/**
	 * The only type visible to the package; the other two are private, so outside callers can
	 * select only this layout.
	 */
	final static int TYPE_VIPPIE_ID = 1;
	private final static int TYPE_PHONE_NO = 2;
	private final static int TYPE_MAIL = 3;

	/**
	 * Stays null until setEntries is called. getCount then reports 0, so the list never asks for a
	 * row.
	 */
	private ArrayList<FoundUser> mEntries;
	private LayoutInflater mLayoutInflater;
	private AppImageLoader imageLoader;
	private int adapterType;
	private Context mContext;

	public SearchListAdapter(Context context, int type) {
		adapterType = type;
		mLayoutInflater = LayoutInflater.from(context);
		imageLoader = AppImageLoader.getInstance();
		mContext = context;
	}

	public void setEntries(ArrayList<FoundUser> entries) {
		this.mEntries = entries;
	}

	@Override
	public int getCount() {
		int nr = 0;
		if (mEntries != null)
			nr = mEntries.size();
		return nr;
	}

	@Override
	public Object getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; clicks are resolved by position in the fragment, not by id.
		return 0;
	}
	
	public void clearAdapter(){
		if(mEntries != null){
			// Empties the caller's list object itself, and notifies only when a list exists.
			mEntries.clear();
			notifyDataSetChanged();
		}
	}

	static class ViewHolder {
		private ImageView avatar;
		private TextView firstRow, secondRow, countryName;
		private LinearLayout countryRow;
		private ImageView flag;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		ViewHolder viewHolder;
		// A new row is inflated and its child views are looked up once into the holder. A recycled
		// row gets its holder back from the tag, so setTag and getTag must stay paired.
		if (ret == null) {
			ret = mLayoutInflater.inflate(R.layout.search_list_row, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) ret.findViewById(R.id.search_row_avatar);
			viewHolder.firstRow = (TextView) ret.findViewById(R.id.search_first_row);
			viewHolder.secondRow = (TextView) ret.findViewById(R.id.search_second_row);
			viewHolder.countryRow = (LinearLayout) ret.findViewById(R.id.search_country_row);
			viewHolder.flag = (ImageView) ret.findViewById(R.id.flag);
			viewHolder.countryName = (TextView) ret.findViewById(R.id.label);

			ret.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) ret.getTag();
		}

		FoundUser u = mEntries.get(position);

		// The type is fixed per adapter instance, so every row in one list uses the same builder.
		switch (adapterType) {
		case TYPE_VIPPIE_ID:
			return getVippieIDView(mEntries.get(position), ret, viewHolder);
		case TYPE_PHONE_NO:
			return getPhoneNumberView(u, ret, viewHolder);
		case TYPE_MAIL:
			return getMailView(u, ret, viewHolder);
			
		default:
			return getMailView(u, ret, viewHolder);
		}
	}

	/**
	 * The email goes to the second row first, then is overwritten if the name is blank. The name
	 * is joined as first + " " + last; with both empty this gives " ", which is blank when
	 * trimmed, so the second row falls back to phone, then email, then country.
	 */
	private View getMailView(FoundUser u, View ret, ViewHolder viewHolder){
		viewHolder.secondRow.setText(u.getEmail());

		String name = u.getFirstName() + " " + u.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(name)) {
			viewHolder.firstRow.setText(name);
			viewHolder.firstRow.setVisibility(View.VISIBLE);
		} else {
			if (!TextUtils.isEmpty(u.getPhoneNumber())) {
				viewHolder.secondRow.setText(u.getPhoneNumber());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(u.getEmail())) {
				viewHolder.secondRow.setText(u.getEmail());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			} else {
				viewHolder.secondRow.setText(u.getCountry());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			}
		}

		// The country row appears only for a non-empty country. The same string names the flag
		// asset and fills the label.
		if (u.getCountry() != null && !u.getCountry().equals("")) {
			viewHolder.countryRow.setVisibility(View.VISIBLE);
			updateFlag(viewHolder.flag, u.getCountry());
			viewHolder.countryName.setText(u.getCountry());
		} else {
			viewHolder.countryRow.setVisibility(View.GONE);
		}

		// The thumbnail is read only when the user reports a stored file; otherwise the loader
		// default is drawn from the name.
		if (u.isFileExist())
			loadAvatarIfFound(u.getLogin(), viewHolder.avatar, name);
		else
			resetAvatarToDefault(viewHolder.avatar, name);

		return ret;
	}
	
	/**
	 * Same fallback chain as the mail row, but the phone number leads in the first row and the
	 * real name goes second.
	 */
	private View getPhoneNumberView(FoundUser u, View ret, ViewHolder viewHolder) {
		viewHolder.firstRow.setText(u.getPhoneNumber());

		String name = u.getFirstName() + " " + u.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(name)) {
			viewHolder.secondRow.setText(name);
			viewHolder.secondRow.setVisibility(View.VISIBLE);
		} else {
			if (!TextUtils.isEmpty(u.getPhoneNumber())) {
				viewHolder.secondRow.setText(u.getPhoneNumber());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(u.getEmail())) {
				viewHolder.secondRow.setText(u.getEmail());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			} else {
				viewHolder.secondRow.setText(u.getCountry());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			}
		}

		if (u.getCountry() != null && !u.getCountry().equals("")) {
			viewHolder.countryRow.setVisibility(View.VISIBLE);
			updateFlag(viewHolder.flag, u.getCountry());
			viewHolder.countryName.setText(u.getCountry());
		} else {
			viewHolder.countryRow.setVisibility(View.GONE);
		}

		if (u.isFileExist())
			loadAvatarIfFound(u.getLogin(), viewHolder.avatar, name);
		else
			resetAvatarToDefault(viewHolder.avatar, name);
		return ret;
	}

	/**
	 * The user name leads in the first row and is forced visible, since recycled rows may have
	 * hidden it.
	 */
	private View getVippieIDView(FoundUser u, View ret, ViewHolder viewHolder) {
		viewHolder.firstRow.setText(u.getUserName());
		viewHolder.firstRow.setVisibility(View.VISIBLE);

		String name = u.getFirstName() + " " + u.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(name)) {
			viewHolder.secondRow.setText(name);
			viewHolder.secondRow.setVisibility(View.VISIBLE);
		} else {
			if (!TextUtils.isEmpty(u.getPhoneNumber())) {
				viewHolder.secondRow.setText(u.getPhoneNumber());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(u.getEmail())) {
				viewHolder.secondRow.setText(u.getEmail());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			} else {
				viewHolder.secondRow.setText(u.getCountry());
				viewHolder.secondRow.setVisibility(View.VISIBLE);
			}
		}

		if (u.getCountry() != null && !u.getCountry().equals("")) {
			viewHolder.countryRow.setVisibility(View.VISIBLE);
			updateFlag(viewHolder.flag, u.getCountry());
			viewHolder.countryName.setText(u.getCountry());
		} else {
			viewHolder.countryRow.setVisibility(View.GONE);
		}

		if (u.isFileExist())
			loadAvatarIfFound(u.getLogin(), viewHolder.avatar, name);
		else
			resetAvatarToDefault(viewHolder.avatar, name);
		return ret;
	}

	/**
	 * The flag view is passed in directly, and View.findViewById returns the view itself when its
	 * own id matches. Any failure, such as a missing asset, is logged and leaves the flag cleared
	 * instead of showing a stale bitmap.
	 */
	protected void updateFlag(View v, String prefix) {
		ImageView ivFlag = (ImageView) v.findViewById(R.id.flag);
		ivFlag.setVisibility(View.VISIBLE);
		boolean setCorrectFlag = false;
		if (null != prefix) {
			try {
				// Lowercased with the default locale, so "US" looks for "flags/us.png".
				prefix = prefix.toLowerCase();
				ivFlag.setImageBitmap(getBitmapFromAsset(getAssetFlagFilePathForPrefix(prefix)));
				setCorrectFlag = true;
			} catch (Throwable e) {
				Log.w(TAG, String.format("RegistrationActivity error loading flag for prefix:%s e:%s", prefix, e));
			}
		}

		if (setCorrectFlag) {
			return;
		}

		ivFlag.setImageBitmap(null);
	}

	/**
	 * AssetManager.open throws IOException for a missing file, which reaches updateFlag. The
	 * stream is always closed in finally, and errors while closing are ignored.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException {
		AssetManager assetManager = mContext.getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open(strName);
			Bitmap bitmap = BitmapFactory.decodeStream(istr);
			return bitmap;
		} finally {
			if (istr != null)
				try {
					istr.close();
				} catch (Exception e) {
				}
		}
	}

	private String getAssetFlagFilePathForPrefix(String prefix) {
		String format = "flags/%s.png";
		return String.format(format, prefix);
	}

	/**
	 * Does nothing when login is null or empty.
	 */
	private void loadAvatarIfFound(String login, ImageView iView, String name) {
		if (!TextUtils.isEmpty(login))
			loadAvatar(login, iView, name);
	}

	private void loadAvatar(String login, ImageView iView, String name) {
		try {

			// For example, login "bob" reads "bob_thumbnail.jpg" inside the temp folder returned
			// by StorageUtils.
			String thumbnail = StorageUtils.getFolder("temp/") + login + "_thumbnail.jpg";

			InputStream in = new BufferedInputStream(new FileInputStream(thumbnail));
			// The file is decoded once here to check that it yields an image. Only then is the
			// bitmap shown and the same path handed to the image loader.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			try {
				in.close();
			} catch (IOException e) {
			}

			if (bitmap != null) {
				iView.setImageBitmap(bitmap);
				imageLoader.displayPhoto(thumbnail, iView, name);
			}

		} catch (FileNotFoundException e) {
			resetAvatarToDefault(iView, name);
			e.printStackTrace();
		}
	}


	/**
	 * Hands the image loader an empty path along with the row's name. Also used when the thumbnail
	 * file cannot be opened.
	 */
	private void resetAvatarToDefault(ImageView iView, String name) {
		imageLoader.displayPhoto("", iView, name);
	}
}
