/*
 * Lists tariff names one per row using the platform's single-text-line layout, showing each string
 * as given.
 */
package unique.packagename.features.plans;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The names of the tariffs a plan covers.
 */
public class PlanInfoAdapter extends ArrayAdapter<String> {

	public PlanInfoAdapter(Context context, ArrayList<String> nameTariffs) {
		super(context, android.R.layout.simple_list_item_1, nameTariffs);
	}
}
