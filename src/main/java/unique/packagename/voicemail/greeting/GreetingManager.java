/*
 * Uploads and deletes a voicemail greeting on the server and reports the outcome to one optional
 * listener. Each public action starts its own thread, which makes a blocking HTTP request to the
 * URI built from Link by the servers provider, maps the result to a Status and passes it to
 * onResponseStatus. The listener is therefore called on that worker thread, not the UI thread.
 * getUriToStreaming builds the same URI for reading the greeting back.
 */
package unique.packagename.voicemail.greeting;

import android.net.Uri;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuthDelete;

/**
 * Manage voicemail greeting
 *  
 */
@Deprecated
public class GreetingManager {

	/*
	 * Content type
	 */
	public static final String CONTENT_TYPE = "audio/mpeg";

	/*
	 * Link to action in server
	 */
	public static final String Link = "/voicemail/greeting";

	/*
	 * Status of delete and send actions
	 */
	public enum Status {
		UPLOAD_OK, UPLOAD_ERROR, DELETE_OK, DELETE_ERROR
	}

	/**
	 * The only shared state: written by the caller and read from worker threads. When it is null,
	 * results are dropped.
	 */
	private GreetingManagerListener greetingManagerListener;

	/**
	 * @param greetingManagerListener
	 */
	public void setGreetingManagerListener(
			GreetingManagerListener greetingManagerListener) {
		this.greetingManagerListener = greetingManagerListener;
	}

	public void removeGreetingManagerListener() {
		greetingManagerListener = null;
	}

	/**
	 * Start new thread to send voicemail greeting file
	 * 
	 * @param file
	 */
	public void sendFile(final File file) {

		// Every call starts a fresh thread, and nothing orders them, so two quick calls can report
		// their results in either order.
		Thread thread = new Thread() {
			@Override
			public void run() {
				sendFileThread(file);
			}
		};
		thread.start();
	}

	private void sendFileThread(File file) {
		List<AvatarManager.MultiPartFile> multiPartFiles = new ArrayList<AvatarManager.MultiPartFile>(1);
		// The file goes out as a single multipart part under the field name "datafile".
		multiPartFiles.add(new AvatarManager.MultiPartFile(
				file.getAbsolutePath(), "audio/wav", "datafile"));
		String response = AvatarManager
				.sendMultiPartRequest(multiPartFiles,
						VippieApplication.getWAServersProvider()
								.createUri(Link), new ArrayList<>(),
						true, false);
		
		// Only the exact string "200" counts as success; any other reply, such as "500", reports
		// UPLOAD_ERROR.
		if (response.equals("200")) {
			onResponseStatus(Status.UPLOAD_OK);
		} else {
			onResponseStatus(Status.UPLOAD_ERROR);
		}
	}

	/**
	 * Start new thread to send delete voicemail greeting file
	 */
	public void sendDeleteFile() {

		Thread thread = new Thread() {
			@Override
			public void run() {
				sendDeleteFileThread();
			}
		};
		thread.start();
	}

	private void sendDeleteFileThread() {
		// Starts from an empty response so the status check below still has an object to read when
		// the request throws.
		FastPostHttp.FullResponse fr = FastPostHttp.FullResponse.getEmptyResponse();
		try {
			FastPostHttp httpPost = new FastPostHttpUserAuthDelete();
			fr = httpPost.requestFullResponse(null, null, VippieApplication
					.getWAServersProvider().createUri(Link), null);
		} catch (Exception e) {
			Log.e("GreetingManager error delete  ", e);
		}

		// Only HTTP 200 counts as deleted; any other code, such as 204, reports DELETE_ERROR.
		if (fr.httpResponse == 200) {
			onResponseStatus(Status.DELETE_OK);
		} else {
			onResponseStatus(Status.DELETE_ERROR);
		}
	}

	/**
	 * Runs on the worker thread, so a listener that touches views has to switch to the UI thread
	 * itself.
	 */
	private void onResponseStatus(Status status) {
		if (this.greetingManagerListener != null) {
			greetingManagerListener.onResponseStatus(status);
		}
	}

	public Uri getUriToStreaming() {
		return Uri.parse(VippieApplication.getWAServersProvider().createUri(
				Link));
	}

	/**
	 * Listener to receive events connected with deleting and sending
	 * voicemail greeting file to server
	 * 
	 */
	public interface GreetingManagerListener {
		public void onResponseStatus(Status status);
	}
}
