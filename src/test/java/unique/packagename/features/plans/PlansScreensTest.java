/*
 * Walks a plan purchase through the plans list and the plan info screen against the account server
 * state, answering each confirmation dialog through its positive button. The steps depend on their
 * order. First a buy fails on too little balance, then a buy succeeds after the balance is raised,
 * then the renewal is cancelled. Each step is checked through the button's label and the
 * server-side balance.
 */
package unique.packagename.features.plans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.AccountEndpoints;
import unique.packagename.R;
import unique.packagename.features.recharge.AccountTestBase;

@RunWith(RobolectricTestRunner.class)
public class PlansScreensTest extends AccountTestBase {

	/**
	 * Presses the positive button of the most recently shown dialog, so it must run after the
	 * click that opens that dialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void planIsBoughtFromTheBalanceAndItsRenewalCancelled() throws Exception {
		state.plans.put(7, new AccountEndpoints.Plan(7, "World", true, 30, "5.00", "4.00", 100, "Poland", "Germany"));
		// 1.00 is below the plan's 5.00 price shown later, so the first buy must end in the
		// not-enough-money dialog.
		alice.data.put("balance", "1.00");
		Activity list = Robolectric.buildActivity(PlansFragmentActivity.class).setup().get();
		final ListView plans = (ListView) list.findViewById(android.R.id.list);
		// The list fills from a background load, so the test waits for its single plan before
		// clicking it.
		waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 1);
		shadowOf(plans).performItemClick(0);
		// The click must start the plan info activity, and its intent is reused to build that
		// screen.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(PlanInfoFragmentActivity.class.getName(), open.getComponent().getClassName());

		final Activity info = Robolectric.buildActivity(PlanInfoFragmentActivity.class, open).setup().get();
		final ListView tariffs = (ListView) info.findViewById(android.R.id.list);
		waitFor(() -> tariffs.getAdapter() != null && tariffs.getAdapter().getCount() == 2);
		final TextView button = (TextView) info.findViewById(R.id.plan_info_row_buy_click_receiver);
		assertEquals("5.00 USD", text(info, R.id.plan_info_row_value));
		assertEquals(info.getString(R.string.plan_info_buy), button.getText().toString());

		button.performClick();
		confirm();
		waitFor(() -> info.getString(R.string.plan_info_not_enough_money).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		alice.data.put("balance", "12.50");
		button.performClick();
		confirm();
		waitFor(() -> button.getText().toString().equals(info.getString(R.string.plan_info_cancel))
				&& text(info, R.id.plan_info_time_left).startsWith("100 min left"));
		// 12.50 minus the 5.00 price leaves 7.50 on the server.
		assertEquals("7.50", alice.data.get("balance"));

		button.performClick();
		confirm();
		waitFor(() -> button.getText().toString().equals(info.getString(R.string.plan_info_extend)));
		// Cancelling the renewal refunds nothing: the balance stays at 7.50 and the button now
		// offers to extend instead.
		assertEquals("7.50", alice.data.get("balance"));
	}
}
