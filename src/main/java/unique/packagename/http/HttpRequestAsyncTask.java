/*
 * A thin AsyncTask around HttpRequestTask.execute; subclasses override onResponseResult to use the
 * outcome.
 */
package unique.packagename.http;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs an IHttpAction in the background and hands the response to onResponseResult on the UI
 * thread; runInSyncMode does the same on the calling thread and returns it.
 */
public class HttpRequestAsyncTask extends AsyncTask<IHttpAction, Void, HttpActionResponse> {

	protected final Context mContext;

	public HttpRequestAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected HttpActionResponse doInBackground(IHttpAction... actions) {
		// Only the first action is run and any others are ignored; an empty array throws.
		return HttpRequestTask.execute(mContext, actions[0]);
	}

	@Override
	protected void onPostExecute(HttpActionResponse response) {
		onResponseResult(response);
	}

	public void onResponseResult(HttpActionResponse response) {
	}

	/** Blocking: never on the UI thread. */
	public HttpActionResponse runInSyncMode(IHttpAction action) {
		// Calls the hooks in AsyncTask's order but skips onPostExecute, so onResponseResult runs
		// exactly once, on the calling thread.
		onPreExecute();
		HttpActionResponse response = doInBackground(action);
		onResponseResult(response);
		return response;
	}
}
