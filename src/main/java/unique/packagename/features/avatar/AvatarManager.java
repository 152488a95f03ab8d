/*
 * Stores the signed-in user's avatar as a PNG in the app's private files and posts multipart forms
 * over OkHttp. The file name includes the user name, so each account keeps its own avatar. All the
 * SIP manager callbacks are empty, so registering this class as a listener changes nothing.
 */
package unique.packagename.features.avatar;

import android.graphics.Bitmap;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

/**
 * The avatars of the user and of the contacts.
 */
public class AvatarManager implements ISipManager.SipManagerListener {

	private static AvatarManager sInstance;

	public static synchronized AvatarManager getInstance() {
		if (sInstance == null) {
			sInstance = new AvatarManager();
		}
		return sInstance;
	}

	/** The user's own avatar, as a PNG file in the app's files. */
	public File getMyAvatarFile() {
		return new File(VippieApplication.getContext().getFilesDir(), "avatar_" + VippieApplication.getSettings().getUserName() + ".png");
	}

	public void setMyAvatarImageBitmap(Bitmap bitmap) {
		// try-with-resources closes the stream; a write failure is only logged, and the caller is
		// not told.
		try (FileOutputStream out = new FileOutputStream(getMyAvatarFile())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e("Cannot store my avatar", e);
		}
	}

	public void removeMyAvatar() {
		// The boolean result of delete is ignored, so a missing file is not an error.
		getMyAvatarFile().delete();
	}

	/** A file to send as one part of a multipart form. */
	public static class MultiPartFile {
		/**
		 * Path of the file on disk; its last name segment becomes the part's file name.
		 */
		final String filePath;
		final String contentType;
		final String fieldName;

		public MultiPartFile(String filePath, String contentType, String fieldName) {
			this.filePath = filePath;
			this.contentType = contentType;
			this.fieldName = fieldName;
		}
	}

	/**
	 * Posts the files and form fields as multipart/form-data, with the user's credentials when
	 * userAuth. Answers the response body when returnBody, else the HTTP status code ("200"); ""
	 * when nothing came back.
	 */
	public static String sendMultiPartRequest(List<MultiPartFile> files, String url, List<NameValuePair> params,
			boolean userAuth, boolean returnBody) {
		// Plain form fields go first, then one file part per entry, each in list order.
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (NameValuePair param : params) {
			body.addFormDataPart(param.getName(), param.getValue());
		}
		for (MultiPartFile part : files) {
			File file = new File(part.filePath);
			body.addFormDataPart(part.fieldName, file.getName(), RequestBody.create(MediaType.parse(part.contentType), file));
		}
		// Every request carries the dialer User-Agent, whether or not credentials are added.
		Request.Builder request = new Request.Builder().url(url).post(body.build())
				.header("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		if (userAuth) {
			request.header("Authorization", Credentials.basic(VippieApplication.getSettings().getUserName(),
					VippieApplication.getSettings().getPassword()));
		}
		// execute blocks until the answer arrives, so this must run off the main thread. A non-2xx
		// answer is still returned as its code or body; only an IOException gives the empty
		// string. The response is closed when the block ends.
		try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
			return returnBody ? response.body().string() : String.valueOf(response.code());
		} catch (IOException e) {
			Log.e("Multipart request to " + url + " failed", e);
			return "";
		}
	}

	@Override
	public void onRegistrationStarted(ISipManager manager) {
	}

	@Override
	public void onRegistrationResult(ISipManager manager, int code, int previousCode, String reason) {
	}

	@Override
	public void onReady(ISipManager manager) {
	}

	@Override
	public void onOpen(ISipManager manager) {
	}

	@Override
	public void onClose(ISipManager manager) {
	}

	@Override
	public void onAccounts(ISipManager manager) {
	}
}
