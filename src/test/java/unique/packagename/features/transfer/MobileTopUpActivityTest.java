/*
 * Walks the mobile top-up wizard from number entry through amount choice to a confirmed top-up. It
 * registers one operator with two products before the activity starts. It checks the amount label,
 * the normalised number on the summary, the balance left, and the top-up recorded on the server
 * state from AccountTestBase.
 */
package unique.packagename.features.transfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.AccountEndpoints;
import unique.packagename.R;
import unique.packagename.features.recharge.AccountTestBase;

@RunWith(RobolectricTestRunner.class)
public class MobileTopUpActivityTest extends AccountTestBase {

	@Test
	public void wizardTopsUpTheNumberFromTheBalance() throws Exception {
		state.operators.add(new AccountEndpoints.Operator("orange-pl", "Poland", "48").product("pl-20", "5.00", "20", "PLN")
				.product("pl-50", "11.00", "50", "PLN"));
		final Activity activity = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.sel_num_number)).setText("+48 600 100 200");
		activity.findViewById(R.id.sel_num_proceed).performClick();
		waitFor(() -> activity.findViewById(R.id.sel_amount_list) != null);

		ListView amounts = (ListView) activity.findViewById(R.id.sel_amount_list);
		// The list label joins the product's local amount and currency with its USD price: the
		// product "pl-20" with "5.00" and "20", "PLN" shows as "20 PLN (5.00 USD)".
		assertEquals("20 PLN (5.00 USD)", amounts.getAdapter().getItem(0).toString());
		shadowOf(amounts).performItemClick(0);
		waitFor(() -> activity.findViewById(R.id.confirm) != null);
		// The number typed as "+48 600 100 200" is expected on the summary as "48600100200",
		// without the plus and spaces.
		assertEquals("48600100200", text(activity, R.id.summary_number));
		activity.findViewById(R.id.confirm).performClick();
		waitFor(() -> text(activity, R.id.summary_title).equals(activity.getString(R.string.summary_done)));

		// After paying the "5.00" USD product, the test expects the balance left on alice's record
		// to be "7.50". The top-up is recorded as "number productId".
		assertEquals("7.50", alice.data.get("balance"));
		assertEquals(Arrays.asList("48600100200 pl-20"), state.topUps);
	}
}
