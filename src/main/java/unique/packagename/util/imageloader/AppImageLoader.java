/*
 * Wraps the Universal Image Loader singleton. init configures it once with the app's attachment
 * downloader, getInstance makes sure that has happened and hands out one shared AppImageLoader,
 * and the display methods pass URIs and options on to it.
 */
package unique.packagename.util.imageloader;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloaderForImageLoader;

/**
 * The app's image loader (Universal Image Loader): contact photos, gallery images and, from the web
 * server, attachment images.
 */
public class AppImageLoader {

	private static AppImageLoader sInstance;

	/**
	 * Contact photos show the placeholder while loading, for an empty URI and on failure; they are
	 * cached in memory and on disk and rotated by their EXIF orientation.
	 */
	private final DisplayImageOptions mPhotoOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar_placeholder)
			.showImageForEmptyUri(R.drawable.avatar_placeholder)
			.showImageOnFail(R.drawable.avatar_placeholder)
			.cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();

	public static synchronized void init(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			// The loader lives for the whole process, so it keeps the application context rather
			// than holding a passed-in activity.
			Context appContext = context.getApplicationContext();
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(appContext)
					.imageDownloader(new AttachmentDownloaderForImageLoader(appContext)).build());
		}
	}

	public static synchronized AppImageLoader getInstance() {
		// init is called on every access, so the loader is configured even if nobody called init
		// first.
		init(VippieApplication.getContext());
		if (sInstance == null) {
			sInstance = new AppImageLoader();
		}
		return sInstance;
	}

	/** Shows the photo at uri, or the placeholder when there is none; name describes it. */
	public void displayPhoto(String uri, ImageView imageView, String name) {
		imageView.setContentDescription(name);
		// An empty string becomes null, so the loader shows its empty-URI placeholder instead of
		// trying to load it.
		ImageLoader.getInstance().displayImage(TextUtils.isEmpty(uri) ? null : uri, imageView, mPhotoOptions);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}
}
