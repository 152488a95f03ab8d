/*
 * Sends the buyPlan method with the plan id as pm through the shared plans call, which reports the
 * answer or error code to the listener.
 */
package unique.packagename.features.plans.methods;

import android.content.Context;

/**
 * Buys the plan (or extends it) from the balance: {id, av, ex}; 442 when the balance is short.
 */
public class BuyPlanAsyncTask extends PlansAsyncTask {

	public BuyPlanAsyncTask(IPlansResponse listener, int planId, Context context) {
		super(listener, planId);
	}

	@Override
	public String getMethodName() {
		return "buyPlan";
	}
}
