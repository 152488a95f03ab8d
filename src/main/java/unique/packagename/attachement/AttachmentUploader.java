/*
 * Uploads a file attachment in two phases: a multipart POST carrying the recipients and an
 * optional thumbnail, whose reply body is an attachment id, then a chunked upload of the file
 * itself to the chunk URI with that id appended. When an EventData is supplied, upload progress is
 * published as Progress events and the outcome as a ProgressStateChange, both through the Progress
 * classes below. The task runs as an AsyncTask or synchronously through uploadToServerSync, which
 * calls the same lifecycle methods directly on the calling thread. A separate static PUT sends the
 * recipients for an existing attachment id.
 */
package unique.packagename.attachement;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.jalvatra.settings.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.TextUtils;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

/**
 * <h1>Attachment uploader</h1>
 * <p/>
 * <p><strong>to upload file:</strong>
 * <pre>
 *     <code>
 *         AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(...); // sync mode
 *     </code>
 * </pre>
 * </p>
 * <p><strong>to upload recipients of file:</strong>
 * <pre>
 *     <code>
 *         int statusCode = AttachmentUploader.uploadParticipantsToServer(...);
 *     </code>
 * </pre>
 * </p>
 */
public class AttachmentUploader extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.Result> {
    public static final String TAG = "AttachmentUploader";

    // execution mode; switched to SYNC by runInSyncMode()
    enum Mode {
        SYNC, ASYNC
    }
    private Mode mode = Mode.ASYNC;

    /**
     * On success statusCode holds the attachment id returned by the server; otherwise it holds a
     * numeric code such as "-1", "0" or an HTTP status like "404". Callers tell the two apart by
     * length, as onPostExecuteSync does. size is the uploaded file's byte length, or 0 when the
     * chunk phase was never reached.
     */
    public class Result {
        public final String statusCode;
        public final long size;

        public Result(String statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }
    }

    private final String path;
    private final String destinationNumber;
    private final String contentType;
    private final EventData eventForProgress;
    private String thumbPath;

    /**
     * Instances come only from uploadToServerSync; thumbPath may be null or empty to send no
     * thumbnail, and event may be null to publish nothing.
     */
    private AttachmentUploader(String path, String destinationNumber, String contentType, String thumbPath,
            @Nullable EventData event) {
        this.path = path;
        this.destinationNumber = destinationNumber;
        this.contentType = contentType;
        this.thumbPath = thumbPath;
        this.eventForProgress = event;
    }

    /**
     * Does all network I/O on the calling thread, so it must not be called from the Android main
     * thread.
     */
    public static Result uploadToServerSync(String path, String destinationNumber, String contentType,
        String thumbPath, @Nullable EventData event) {
        return new AttachmentUploader(path, destinationNumber, contentType, thumbPath, event).runInSyncMode();
    }

    /**
     * Sends a PUT to the attachment link plus "/" plus attachmentId, with the recipients in
     * multipart field "r". It returns the HTTP status, or 998 when execute throws IOException. The
     * finally block shuts the connection manager down on both paths.
     */
    public static int uploadParticipantsToServer(String recipientsList, String attachmentId) {
        HttpClient client = new DefaultHttpClient();

        HttpPut put = buildHttpPutRequest(attachmentId);

        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody("r", recipientsList);

        put.setEntity(builder.build());

        try {
            HttpResponse response = client.execute(put);
            return response.getStatusLine().getStatusCode();
        }
        catch (IOException e) {
            Log.e(TAG, "UploadRecipientsToServer", e);
            return 998;
        }
        finally {
            client.getConnectionManager().shutdown();
        }
    }


    @Override
    protected Result doInBackground(Void... params) {
        try {
            return uploadAttachment(path, destinationNumber, contentType, thumbPath, eventForProgress);
        }
        catch (IOException e) {
            Log.e(TAG, "", e);
            return new Result("-1", 0);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        onPostExecuteSync(result);
    }

    /**
     * Shared by the async path and runInSyncMode. A statusCode longer than three characters counts
     * as an id and publishes SUCCESSFUL with the file size. "200", "404", "-1" or "0" publish
     * FAILED with that string as failCode. Nothing is published without an event.
     */
    protected void onPostExecuteSync(Result result) {
        if (eventForProgress != null) {
            if (result.statusCode.length() > 3)
                ProgressStateChange.newInstance(eventForProgress, result.size).publish();
            else
                ProgressStateChange.newErrorInstance(eventForProgress, result.statusCode).publish();
        }
    }

    @Override
    protected void onProgressUpdate(Pair<Long, Long>... params) {
        if (eventForProgress != null) {
            Progress.newInstance(eventForProgress, params[0].first, params[0].second).publish();
        }
    }

    /**
     * A non-200 POST returns its status with size 0. A 200 reply with a body of three characters
     * or fewer returns that body as the code. Otherwise the chunk phase runs, and its non-200
     * status is returned as a code alongside the size.
     */
    private Result uploadAttachment(String path, String receivers, String contentType, String thumbPath, @Nullable EventData event)
            throws IOException {
        StringBuilder log = new StringBuilder("uploadAttachment");
        log.append(" path:");
        log.append(path);
        log.append(" receivers:");
        log.append(receivers);

        HttpClient client = new DefaultHttpClient();
        HttpPost post = buildHttpRequest();

        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody("r", receivers);
        // The thumbnail part is added only when a path is given and the file exists; otherwise the
        // request carries only "r".
        if (!TextUtils.isEmpty(thumbPath)) {
            final File thumbFile = new File(thumbPath);
            if (thumbFile.exists()) {
                builder.addPart("thumbnail",
                        new FileBody(thumbFile, ContentType.create("image/jpg"), thumbFile.getName()));
            }
        }
        post.setEntity(builder.build());

        HttpResponse response = client.execute(post);
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            String responseBody = getBodyResponse(response);
            log.append(" status:").append(status)
                    .append(" uri for chunking:").append(responseBody);

            // a body longer than a status code is the id of the created attachment
            if (responseBody.length() > 3) {
                String uri = VippieApplication.getWAServersProvider().createUri(UploadLink) + "/" + responseBody;
                Result result = sendBigFileViaChunkingSender(uri, path, contentType, event);
                // The chunk sender returns "0" after an IOException, so that case parses to 0 and
                // takes the error branch.
                int sendStatus = Integer.parseInt(result.statusCode);
                long size = result.size;
                if (sendStatus == HttpStatus.SC_OK) {
                    return new Result(responseBody, size);
                } else {
                    return new Result(Integer.toString(sendStatus), size);
                }
            } else {
                return new Result(responseBody, 0);
            }
        }

        client.getConnectionManager().shutdown();
        return new Result(Integer.toString(status), 0);
    }

    @NonNull
    private String getBodyResponse(HttpResponse response) {
        InputStream in;
        ByteArrayOutputStream baos;
        String responseBody;
        try {
            in = response.getEntity().getContent();
            baos = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[512];
            int byteRead;
            while ((byteRead = in.read(byteBuffer)) != -1) {
                baos.write(byteBuffer, 0, byteRead);
            }
            responseBody = new String(baos.toByteArray());
            in.close();
            baos.close();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
        return responseBody;
    }

    // rethrows any throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * UploadLink is both the target of the initial POST and the base of the chunk URI;
     * UploadParticipantsLink is the base of the recipients PUT.
     */
    private static final String UploadLink = "/attachment-chunk";
    private static final String UploadParticipantsLink = "/attachment";

    /**
     * Streams the file with MediaHttpUploader, sending basic-auth and user-agent headers on the
     * initiation request, with a null request initializer. It returns the final HTTP status and
     * the file length. After an IOException it publishes a FAILED event, whose code is " " plus
     * the status when a response exists and empty otherwise, then returns "0" with whatever size
     * was read.
     */
    private Result sendBigFileViaChunkingSender(String uri, String path, String contentType, @Nullable EventData event) {
        com.google.api.client.http.HttpResponse response = null;
        long sizeOfData = 0;
        try {
            final Settings settings = VippieApplication.getSettings();
            File data = new File(path);
            InputStreamContent inputStreamContent =
                    new InputStreamContent(contentType, new BufferedInputStream(new FileInputStream(data)));
            // The total is set from the file length so the uploader knows the size, and the
            // progress listener gets a fixed denominator.
            inputStreamContent.setLength(data.length());
            NetHttpTransport transport = new NetHttpTransport();
            sizeOfData = inputStreamContent.getLength();
            MediaHttpUploader uploader = new MediaHttpUploader(inputStreamContent, transport, null);
            if (event != null) {
                // A listener is registered only when there is an event to report progress to.
                uploader.setProgressListener(new ProgressListener(inputStreamContent.getLength()));
            }
            // 512 * 1024 = 524288 bytes per request, a multiple of the library's 256 KiB minimum
            // chunk size, which the uploader requires.
            uploader.setChunkSize(512 * 1024);
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setUserAgent(ResellerHttpAuthorizationHelper.getDialerUserAgent());
            httpHeaders.setBasicAuthentication(settings.getUserName(), settings.getPassword());
            uploader.setInitiationHeaders(httpHeaders);
            response = uploader.upload(new GenericUrl(uri));
            StringBuilder log = new StringBuilder("end sending big file");
            log.append(" for path: ").append(path)
                    .append(" with status:").append((response == null) ? "0" : response.getStatusCode());
            return new Result(String.valueOf(response.getStatusCode()), sizeOfData);
        }
        catch (IOException e) {
            Log.e(TAG, "", e);
            String message = (response != null) ? " " + response.getStatusCode() : "";
            if (event != null) {
                ProgressStateChange.newErrorInstance(event, message).publish();
            }
        }
        return new Result("0", sizeOfData);
    }

    /**
     * The uploader calls this on the uploading thread. It reports bytes uploaded against the total
     * captured at construction, and publishProgress hands the value to onProgressUpdate.
     */
    class ProgressListener implements MediaHttpUploaderProgressListener {
        private long size = 0;

        public ProgressListener(long size) {
            this.size = size;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) {
            long loaded = uploader.getNumBytesUploaded();
            updateProgress(this.size, loaded);
        }
    }

    /**
     * The Authorization header is "Basic " plus Base64 of "user:password" from Settings. NO_WRAP
     * keeps the encoded value on one header line.
     */
    private HttpPost buildHttpRequest() {
        Settings settings = VippieApplication.getSettings();
        HttpPost post = new HttpPost(VippieApplication.getWAServersProvider().createUri(UploadLink));
        post.setHeader("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
        post.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return post;
    }

    /**
     * Builds the same two headers as buildHttpRequest, but for a PUT to the attachment link plus
     * "/" plus attachmentId.
     */
    private static HttpPut buildHttpPutRequest(String attachmentId) {
        Settings settings = VippieApplication.getSettings();
        HttpPut put =
                new HttpPut(VippieApplication.getWAServersProvider().createUri(UploadParticipantsLink) + "/" + attachmentId);
        put.setHeader("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
        put.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return put;
    }

    /**
     * Runs the lifecycle steps in order on the caller's thread instead of through execute(), so
     * the outcome event is published before the result is returned.
     */
    public Result runInSyncMode() {
        mode = Mode.SYNC;
        onPreExecute();
        Result result = doInBackground();
        onPostExecuteSync(result);
        return result;
    }

    /**
     * The pair is (done, all): uploaded bytes first, total second.
     */
    private void updateProgress(long all, long done) {
        // Example: a listener with size 1000 that has uploaded 512 bytes sends Pair(512, 1000),
        // which becomes a Progress of 51 percent.
        publishProgress(new Pair<>(done, all));
    }
}
