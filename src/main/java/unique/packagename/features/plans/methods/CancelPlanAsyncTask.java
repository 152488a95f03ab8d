/*
 * Reuses BuyPlanAsyncTask's construction, plan id included, and swaps only the method name to
 * cancelPlan, so the form differs from a purchase only in m.
 */
package unique.packagename.features.plans.methods;

import android.content.Context;

/**
 * Stops the renewal of a periodic plan, which stays active until it expires: {id, av, ex}.
 */
public class CancelPlanAsyncTask extends BuyPlanAsyncTask {

	public CancelPlanAsyncTask(IPlansResponse listener, int planId, Context context) {
		super(listener, planId, context);
	}

	@Override
	public String getMethodName() {
		return "cancelPlan";
	}
}
