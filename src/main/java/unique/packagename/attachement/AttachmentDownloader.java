/*
 * Downloads an attachment and writes it to a file, either as an AsyncTask or on the caller's
 * thread through runInSyncMode. A non-null type selects a GET for the original or the thumbnail
 * using the user's credentials. A null type selects a multipart POST that can ask for a maximum
 * width and height. The body is streamed into a timestamped temporary file and then renamed to the
 * target path. Incoming media originals may be moved to public storage and registered with the
 * media provider when policy allows. When an event is given, byte counts and the final result are
 * published as progress objects for the UI.
 */
package unique.packagename.attachement;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.jalvatra.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StorageUtils;

/**
 * Sends http request to servers to download the content
 *
 */
public class AttachmentDownloader extends AsyncTask<Void,Pair<Long,Long> ,AttachmentDownloader.Result>{
	
	private static final String TAG = "AttachmentDownloader";
	public static final String DownloadLinkGET = "/attachment";
	public static final String DownloadLink = "/download.ashx";
	/**
	 * The Authorization header for the POST request, built once from a fixed string rather than
	 * from the user's settings.
	 */
	private static final String BASIC_AUTH = "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);
	
	private Context context;
	/**
	 * Null selects the POST request; ORIG or THUMB select the GET request.
	 */
	private Type type = null;
	private String path;
	private String attachmentId;
	/**
	 * Zero means no size limit: the w and h parts are sent only when both values are positive.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	private EventData eventForProgress;
	/**
	 * Switched to SYNC by runInSyncMode, which makes updateProgress call the UI handler directly
	 * instead of publishProgress.
	 */
	private Mode mode = Mode.ASYNC;

	public enum Type{
		/**
		 * The subpath goes between the base link and the id: THUMB with id "42" gives
		 * <server>/attachment/thumbnail/42, and ORIG gives <server>/attachment/42.
		 */
		ORIG(""),
		THUMB("/thumbnail");
		
		private String subpath;
		private Type(String subpath){
			this.subpath = subpath;
		}
		public final String getSubpath() {
			return subpath;
		}
	}
	
	/**
	 * 
	 * @param type - determines if a thumb or original should be downloaded
	 * @param path - place where the result will be saved
	 * @param eventForProgress - If this is a non null value then the progress will be sent to UI
	 */
	public AttachmentDownloader(Context context, Type type, String path, String attachmentId, @Nullable EventData eventForProgress) {
		this.context = context;
		this.type = type;
		this.path = path;
		this.attachmentId = attachmentId;
		this.eventForProgress = eventForProgress;
	}
	
	/**
	 * 
	 * @param type - determines if a thumb or original should be downloaded
	 * @param path - place where the result will be saved
	 * @param eventForProgress - If this is a non null value then the progress will be sent to UI
	 */
	public AttachmentDownloader(Context context, Type type, String path, String attachmentId, int maxWidth, int maxHeight, @Nullable EventData eventForProgress) {
		this.context = context;
		this.type = type;
		this.path = path;
		this.attachmentId = attachmentId;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.eventForProgress = eventForProgress;
	}
	
	@Override
	protected void onPostExecute(Result result){
		onPostExecuteSync(result);
	}

	protected void onPostExecuteSync(Result result){
		// Nothing is published without an event or a result. Status 200 publishes completion with
		// the written size; any other status, including -1 from a caught exception, publishes an
		// error that carries the status as text.
		if(eventForProgress != null && result != null) {
			(result.statusCode.equals(HttpURLConnection.HTTP_OK) ?
					ProgressStateChange.newInstance(getAttachmentTypeForProgress(), eventForProgress, result.size) :
					ProgressStateChange.newErrorInstance(getAttachmentTypeForProgress(), eventForProgress, result.statusCode.toString()))
			.publish();
		}
	}
	
	@Override
	protected void 	onProgressUpdate(Pair<Long, Long>... progress){
		onProgressUpdateSync(progress);
	}
	
	protected void 	onProgressUpdateSync(Pair<Long, Long>... progress){
		if(eventForProgress != null) {
			// first is the bytes read so far and second the declared total, which can be -1 when
			// the server sends no length.
			Progress.newInstance(getAttachmentTypeForProgress(), eventForProgress, progress[0].first, progress[0].second).publish();
		}
	}

	private Progress.AttachmentSizeType getAttachmentTypeForProgress() {
		// A POST download has a null type, so it reports as THUMBNAIL.
		return isType(Type.ORIG)? Progress.AttachmentSizeType.FULL : Progress.AttachmentSizeType.THUMBNAIL;
	}
	
	public static class Result {
		public final Integer statusCode;
		public final long size;
		
		public Result(int statusCode, long size) {
			this.statusCode = statusCode;
			this.size = size;
		}
	}
	
	@Override
	protected Result doInBackground(Void... params){
		try {
			new StringBuilder().append("start downloading attachment").append(" id:").append(attachmentId).append(" path:").append(path);
			
			// Each download creates its own OkHttpClient and runs the call on the current thread.
			Call call = (new OkHttpClient()).newCall(type == null ? 
					buildHttpPostRequest(attachmentId, maxWidth, maxHeight) : 
					buildHttpGetRequest(type, attachmentId));
			Response postResponse = call.execute();
			int statusCode = postResponse.code();
			new StringBuilder().append("downloaded attachment").append(" id:").append(attachmentId).append(" with response:").append(statusCode);
			
			// Only a 200 response body is written to disk; for any other status the size is 0.
			long fileSize = statusCode == HttpURLConnection.HTTP_OK ? downloadStreamToFile(context, path, postResponse) : 0;
			return new Result(statusCode, fileSize);
		} catch (IOException e) {
			Log.e(TAG, "", e);
			return new Result(-1, 0);
		} catch(IllegalArgumentException e) {
			Log.e(TAG, "", e);
			return new Result(-1, 0);
		}
	}

	private long downloadStreamToFile(Context context, String newPath, Response postResponse) throws IOException {

		Calendar c = Calendar.getInstance(); 
		SafeSimpleDateFormat dateFormat = new SafeSimpleDateFormat("yyyyddMMHHmmss");
		StorageUtils.StorageType storageType = StorageUtils.StorageType.HIDDEN;
		boolean saveInProgress = false;
		File file;	
		// Redirection applies only to an incoming image, video, audio or file event when the
		// original is requested; otherwise the file stays in hidden storage.
		if(isMediaFile(eventForProgress) && eventForProgress.isIncoming() && isType(Type.ORIG)){
			saveInProgress = isSaveIncomingMediaEnabled(eventForProgress);
			if(saveInProgress){
				storageType = StorageUtils.StorageType.PUBLIC;
				// Only the file name is kept from the requested path; for example,
				// "/a/b/photo.jpg" becomes "photo.jpg" inside the public attachments folder.
				String fileName = newPath.substring(newPath.lastIndexOf("/")+1);
				newPath = StorageUtils.getFolder("attachments/", storageType) + fileName;
				// The event is flagged public and saved before the bytes arrive, so it already
				// points at public storage while the download runs.
				eventForProgress.addFlag(EventData.FLAG_PUBLIC);
				eventForProgress.saveForProcessing(context);
			}
		}
		
		// download into a temporary file first, then rename it to the target path
		String tmpPath = StorageUtils.getFolder("attachments/", storageType)+dateFormat.format(c.getTime());
		file = new File(tmpPath);
		long realSize = 0;
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			InputStream in = postResponse.body().byteStream();
			
			long size = postResponse.body().contentLength();
			// The stream is copied in chunks of up to 50 KiB, and progress is published after each
			// chunk.
			byte[] buffer = new byte[50*1024];
			int len = 0;
			long totalRead = 0;
			while ((len = in.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				totalRead+=len;
				updateProgress(size, totalRead);
			}
			// the count of bytes written, as the declared length is -1 when it is unknown
			realSize = totalRead;
			os.close();
			in.close();
			// The media provider is updated only when the rename succeeds and the file went to
			// public storage. A failed rename does not fail the download, so the temporary file
			// remains and the size is still returned.
			if(renameFile(tmpPath, newPath) && saveInProgress){
				IEventFactory factory =
						EventFactoryProvider.getFactoryByType(
								eventForProgress.getType(), eventForProgress.getSubtype());
				if(factory!=null){
					// The copy is built by the factory for the event's type and subtype; when no
					// factory exists, the media provider is not updated.
					EventData copyEvent = factory.newData(eventForProgress);
					StorageUtils.updateMediaContentProvider(context, copyEvent);
				}
			}
		} catch (Throwable e) {
			// Any failure closes the streams, deletes the partial temporary file and fails the
			// download.
			Log.e(TAG, "AttachmentManager error downloading file", e);
			postResponse.body().close();
			if (os != null) {
				os.close();
			}
			if (file.exists()) {
				file.delete();
			}
			// Any Throwable, errors included, is rethrown as an IOException so that
			// doInBackground's catch turns it into status -1.
			throw new IOException(e);
		}
		return realSize;
	}

	private boolean isType(Type typeOrig) {
		// A null type never matches, so POST downloads never count as originals.
		return this.type != null && this.type.equals(typeOrig);
	}

	private boolean isMediaFile(EventData event){
		if (event != null) {
			switch(event.getSubtype()){
			case EventsContract.SUBTYPE_IMAGE:
			case EventsContract.SUBTYPE_VIDEO:
			case EventsContract.SUBTYPE_AUDIO:
			case EventsContract.SUBTYPE_FILE:
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Group chats look up the policy by group chat id and other chats by the remote user.
	 */
	private boolean isSaveIncomingMediaEnabled(EventData eventData){
		Policy policy;
		// type 4: group chat
		if(eventData.getType() == EventsContract.TYPE_GROUP_CHAT){
			policy = new PoliciesRepository().fetch(eventData.getRemoteSipUri().getGroupChatId(), 1);
		}else{
			policy = new PoliciesRepository().fetch(eventData.getRemoteSipUri().getUser(), 0);
		}
		// A stored policy decides; if none was written, the global save-incoming-media setting
		// applies.
		return policy.wasWritten() ?
				policy.enableSaveIncomingMedia() :
				VippieApplication.getSettings().isSaveIncomingMediaEnabled();
	}
	
	private Request buildHttpGetRequest(Type type, String attachmentId) {
		StringBuilder url = new StringBuilder(VippieApplication.getWAServersProvider().createUri(DownloadLinkGET)).append(type.getSubpath()).append("/").append(attachmentId);
		
		Settings settings = VippieApplication.getSettings();
		// The GET authenticates with the user's own name and password from settings,
		// Base64-encoded without line wraps.
		String userPass = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		
		return new Request.Builder()
			.url(url.toString())
			.addHeader("Authorization", "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP))
			.addHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent())
			.build();
	}

	/**
	 * Builds http post request.
	 */
	private Request buildHttpPostRequest(String attachmentId, int width, int height) {
		Settings settings = VippieApplication.getSettings();
		
		MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
		.addFormDataPart("id", attachmentId)
		.addFormDataPart("l", settings.getUserName());
		
		// Both limits must be positive; for example, 320 by 0 sends neither part.
		if (width > 0 && height > 0) {
			requestBodyBuilder.addFormDataPart("w", String.valueOf(width))
			.addFormDataPart("h", String.valueOf(height));
		}
		
		return new Request.Builder()
			.url(VippieApplication.getWAServersProvider().createUri(DownloadLink))
			.addHeader("Authorization", BASIC_AUTH)
			.addHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent())
			.post(requestBodyBuilder.build())
			.build();
	}

	/**
	 * Updates progress.
	 */
	private void updateProgress(long size, long totalRead) {
		// Ordered as (read, total), which matches what onProgressUpdateSync reads from first and
		// second.
		Pair<Long, Long> progress = new Pair<Long, Long>(totalRead, size);
		// In sync mode the UI handler runs on the calling thread for each chunk instead of being
		// queued through publishProgress.
		if(mode == Mode.SYNC) {
			onProgressUpdateSync(progress);
		} else {
			publishProgress(progress);
		}
	}
	
	public boolean renameFile(String fromFilePath, String toFilePath) {
	    File from = new File(fromFilePath);
	    if (from.exists()) {
	            // renameTo returns false when the move fails; a missing source file also gives
	            // false.
	            return (from.renameTo(new File(toFilePath)));
	    } else {
	            return false;
	    }
	}
	
	/**
	 * Runs downloader synchronously and returns result.
	 */
	public Result runInSyncMode() {
		// The mode must be set before doInBackground runs, so that its progress updates take the
		// direct path.
		mode = Mode.SYNC;
		onPreExecute();
		// Blocks the caller until the whole file is written; onPostExecuteSync then publishes the
		// result on the same thread.
		Result result = doInBackground();
		onPostExecuteSync(result);
		return result;
	}

	/**
	 * Defines downloader mode.
	 *
	 */
	enum Mode {
		SYNC,
		ASYNC,
	}
}
