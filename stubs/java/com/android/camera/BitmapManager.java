package com.android.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Stands in for the camera app's BitmapManager (it ships with no library): hands out the media
 * store's thumbnails of a picture or a video.
 */
public class BitmapManager {

	private static final BitmapManager sManager = new BitmapManager();

	public static BitmapManager instance() {
		return sManager;
	}

	public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options, boolean isVideo) {
		if (isVideo) {
			return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
		}
		return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
	}
}
