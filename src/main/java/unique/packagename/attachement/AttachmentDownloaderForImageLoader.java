/*
 * A downloader for the image-loading library that fetches an attachment from a network URI. It
 * reads the id, width and height from the URI's query string, then POSTs a multipart form to that
 * same URI. The form carries a fixed Authorization header, the dialer user agent, the id, the user
 * name and, when both sizes are positive, w and h. The response body is buffered and returned as
 * the image stream.
 */
package unique.packagename.attachement;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.jalvatra.settings.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class AttachmentDownloaderForImageLoader extends BaseImageDownloader {

	public static final String TAG = "AttachmentDownloader";
	private static final String BASIC_AUTH = "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);
	private static final String DownloadLink = "/download.ashx";

	
	
	public AttachmentDownloaderForImageLoader(Context context) {
		super(context);
	}

	@Override
	public InputStream getStreamFromNetwork(String uri, Object extra) throws IOException {
		// These defaults are sent when the query lacks a parameter: an empty id and no size parts.
		String id = "";
		int width = 0;
		int height = 0;
		try {
			URI dstUri = new URI(uri);
			List<NameValuePair> params = URLEncodedUtils.parse(dstUri, "UTF-8");

			for (NameValuePair param : params) {
				if ("id".equals(param.getName())) {
					id = param.getValue();
				} else if ("width".equals(param.getName())) {
					// A non-numeric width or height throws NumberFormatException, which is not
					// caught here.
					width = Integer.parseInt(param.getValue());
				} else if ("height".equals(param.getName())) {
					height = Integer.parseInt(param.getValue());
				}
			}

		} catch (URISyntaxException ex) {
			Log.e(TAG, "cannot parse uri", ex);
			// An unparsable URI yields a null stream instead of an exception.
			return null;
		}

		HttpClient httpClient = new DefaultHttpClient();
		// The request goes to the given URI, query string included; for example,
		// "...?id=abc&width=200&height=100" sends id "abc" with w 200 and h 100.
		HttpPost post = new HttpPost(uri);
		post.setHeader("Authorization", BASIC_AUTH);
		post.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		
		Settings settings = VippieApplication.getSettings();
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("id", new StringBody(id, "text/plain", Charset.forName("UTF-8")));
		entity.addPart("l", new StringBody(settings.getUserName(), "text/plain", Charset.forName("UTF-8")));
		
		if (width > 0 && height > 0) {
			entity.addPart("w", new StringBody(String.valueOf(width), "text/plain", Charset.forName("UTF-8")));
			entity.addPart("h", new StringBody(String.valueOf(height), "text/plain", Charset.forName("UTF-8")));
		}
		
		post.setEntity(entity);

		// A new DefaultHttpClient is created for each image, and the response body is used
		// whatever its status code.
		HttpResponse responsePOST = httpClient.execute(post);
		HttpEntity resEntity = responsePOST.getEntity();
		// BufferedHttpEntity reads a non-repeatable body fully into memory, so the returned stream
		// does not depend on the live connection.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resEntity);
		return bufHttpEntity.getContent();
	}
}
