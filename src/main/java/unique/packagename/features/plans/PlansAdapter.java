/*
 * Binds each Plan to the platform's two-line row. The first line gets the name; the second gets
 * the expiry text for an active plan, or the formatted startup cost otherwise.
 */
package unique.packagename.features.plans;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.features.balance.Money;

/**
 * The plans list: each plan's name, and its expiry when active, else its price.
 */
public class PlansAdapter extends ArrayAdapter<Plan> {

	public PlansAdapter(ArrayList<Plan> plans, Activity activity) {
		// text1 is the view that the base adapter fills with toString(); getView overwrites it
		// with the name right after.
		super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, plans);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// An active plan shows the plan_active_until text with its expiry string; an inactive one
		// shows its startup cost, not its period cost.
		Plan plan = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(plan.getName());
		((TextView) view.findViewById(android.R.id.text2)).setText(plan.isActive()
				? getContext().getString(R.string.plan_active_until, plan.getExpiredDate())
				: Money.getFormatedValueCurrency(plan.getStartupCost()));
		return view;
	}
}
