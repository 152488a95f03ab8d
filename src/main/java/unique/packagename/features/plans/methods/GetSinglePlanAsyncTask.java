/*
 * Asks for one plan's details with the getPlan method, passing the plan id as pm in the base form.
 */
package unique.packagename.features.plans.methods;

/**
 * One plan's tariffs and the time left on each: {tp:[{n, as, ut, ft}]}.
 */
public class GetSinglePlanAsyncTask extends PlansAsyncTask {

	public GetSinglePlanAsyncTask(IPlansResponse listener, int planId) {
		super(listener, planId);
	}

	@Override
	public String getMethodName() {
		return "getPlan";
	}
}
