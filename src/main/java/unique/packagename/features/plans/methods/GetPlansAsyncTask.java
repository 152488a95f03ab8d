/*
 * Requests the plan list without a plan id, and can wrap the call in a blocking progress dialog.
 * The dialog opens in onPreExecute and closes in onPostExecute, before the base class hands the
 * answer to the listener.
 */
package unique.packagename.features.plans.methods;

import android.app.ProgressDialog;
import android.content.Context;

import unique.packagename.R;

/**
 * The plans on offer, with the user's state of each: a JSON array of
 * {n, ds, id, pr, pn, pc, sc, a, av, ex, dl}.
 */
public class GetPlansAsyncTask extends PlansAsyncTask {

	private final Context mContext;
	private final boolean mShowProgress;
	private ProgressDialog mProgress;

	public GetPlansAsyncTask(IPlansResponse listener, Context context) {
		// By default the progress dialog is shown.
		this(listener, context, true);
	}

	/** showProgress: a progress dialog shows until the answer (the list screen's load). */
	public GetPlansAsyncTask(IPlansResponse listener, Context context, boolean showProgress) {
		super(listener);
		mContext = context;
		mShowProgress = showProgress;
	}

	@Override
	public String getMethodName() {
		return "getPlans";
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgress) {
			mProgress = ProgressDialog.show(mContext, null, mContext.getString(R.string.please_wait));
		}
	}

	@Override
	protected void onPostExecute(String answer) {
		// mProgress stays null when showProgress was false, hence the null check.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		// Dismissing first means the listener runs with the dialog already gone.
		super.onPostExecute(answer);
	}
}
