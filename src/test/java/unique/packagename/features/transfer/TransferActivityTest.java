/*
 * Exercises credit transfer: picking a contact through ContactPickerForTransfer, then sending
 * amounts that must be refused or accepted. The picker is built from the intent the transfer
 * screen started. Its result is handed back by hand. Each send is checked by the toast it shows
 * and by the balances on the server.
 */
package unique.packagename.features.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.AccountEndpoints;
import unique.packagename.R;
import unique.packagename.contacts.ContactsTestBase;

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest extends ContactsTestBase {

	private static void send(Activity activity, String amount, String toast) throws InterruptedException {
		((EditText) activity.findViewById(R.id.transfer_amount_editText)).setText(amount);
		activity.findViewById(R.id.transfer_send_btn).performClick();
		// Polls for up to 200 × 25 ms, about 5 seconds, idling the main looper each time so a
		// toast posted from background work gets shown. The check below fails if the text never
		// appears.
		for (int i = 0; i < 200 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void creditGoesToThePickedUserWhileAnEmptyOrTooLargeAmountIsRefused() throws Exception {
		AccountEndpoints.register(server);
		server.users.get("me").data.put("balance", "20");
		server.users.get("anna").data.put("balance", "1");
		phoneBook.add("Anna", "600 100 200");
		// A sync must succeed first so that Anna's phone-book entry is linked to the server user
		// "anna" that the picker lists.
		assertEquals("ok", sync());

		Activity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
		activity.findViewById(R.id.transfer_select_btn).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(ContactPickerForTransfer.class, pick).setup().get();
		shadowOf((ListView) picker.findViewById(R.id.message_create_list)).performItemClick(0);
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are passed to the transfer screen by hand, which
		// fills in the chosen user as "To: anna".
		shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("To: anna", ((TextView) activity.findViewById(R.id.transfer_contact)).getText().toString());

		send(activity, "", "Transfer failed: enter a whole amount");
		send(activity, "50", "Transfer failed: Transfer too big");
		// Neither refused attempt changes the sender's balance.
		assertEquals("20", server.users.get("me").data.get("balance"));
		send(activity, "5", "Credit sent: 5");
		// Sending 5 takes the sender from 20 to 15.00 and the receiver from 1 to 6.00. After this
		// success the screen finishes.
		assertEquals("15.00", server.users.get("me").data.get("balance"));
		assertEquals("6.00", server.users.get("anna").data.get("balance"));
		assertTrue(activity.isFinishing());
	}
}
