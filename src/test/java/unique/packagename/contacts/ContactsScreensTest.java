/*
 * Screen tests for contacts built on ContactsTestBase, whose phoneBook and sync() are used here.
 * They check three things. The contacts list shows only app users until the all filter is chosen,
 * and an app user's actions popup starts video calls and messages. Contact info for a number that
 * is not an app user offers only a voice call, routed as an external number. Searching the
 * directory finds a user who can then be added to the phone book.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.features.search.FoundUser;
import unique.packagename.messages.MessagesFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest extends ContactsTestBase {

	/**
	 * Runs everything queued on the main looper, so that the assertions that follow see the UI
	 * after posted work has run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the popup that the last click opened. */
	private static void clickInPopup(Activity activity, int id) {
		// The popup is a window of its own added through the window manager, so it is found as the
		// newest view the shadow window manager holds.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
				activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		windows.get(windows.size() - 1).findViewById(id).performClick();
	}

	@Test
	public void listMarksAppUsersAndTheirPopupStartsCallsAndMessages() {
		phoneBook.add("Anna", "600 100 200");
		phoneBook.add("Bob", "601 200 300");
		assertEquals("ok", sync());

		Activity activity = Robolectric.buildActivity(ContactsFragmentActivity.class).setup().get();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.contacts_list);
		// After sync the default filter shows only app users, which here is Anna alone.
		assertEquals(1, list.getAdapter().getCount());

		activity.findViewById(R.id.contacts_filter_all).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		// With the all filter Anna's row comes first. Only her row shows the actions button, and
		// Bob's keeps its place but is INVISIBLE.
		View anna = list.getChildAt(0);
		assertEquals(View.VISIBLE, anna.findViewById(R.id.contacts_actions).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.contacts_actions).getVisibility());

		anna.findViewById(R.id.contacts_actions).performClick();
		clickInPopup(activity, R.id.contact_actions_video);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		SipFormattedUri uri = call.getParcelableExtra(CallActivity.EXTRA_CALL_URI);
		// The call goes to the internal user anna rather than to Anna's phone number.
		assertEquals("anna", uri.getUser());
		assertFalse(uri.isExternal());
		assertTrue(call.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false));

		// Clicking the actions button again opens a new popup, which clickInPopup then finds as
		// the newest window.
		anna.findViewById(R.id.contacts_actions).performClick();
		clickInPopup(activity, R.id.contact_actions_sms);
		assertEquals(MessagesFragmentActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void contactInfoCallsANumberThatIsNoAppUserThroughTheGateway() {
		// Bob is never synced, so he is not an app user and the info screen hides the video call.
		long bob = phoneBook.add("Bob", "+49 30 1234567");
		Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(bob);
		Activity activity = Robolectric.buildActivity(ContactInfoActivity.class,
				ContactInfoActivity.newInstance(Robolectric.buildActivity(Activity.class).get(), contact)).setup().get();

		assertEquals("Bob", ((android.widget.TextView) activity.findViewById(R.id.contact_info_name)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.contact_phone_video).getVisibility());
		activity.findViewById(R.id.contact_phone_call).performClick();
		SipFormattedUri uri = shadowOf(activity).getNextStartedActivity().getParcelableExtra(CallActivity.EXTRA_CALL_URI);
		assertTrue(uri.isExternal());
		// The call target is external, with the user part reduced to digits: +49 30 1234567
		// becomes 49301234567.
		assertEquals("49301234567", uri.getUser());
	}

	/**
	 * Types the text, presses search and polls up to 100 x 50 ms until the result list reaches the
	 * visibility given in until. For a search without matches that is GONE. The list is returned
	 * either way, so callers check what they need.
	 */
	private ListView search(Activity activity, String text, int until) throws InterruptedException {
		((EditText) activity.findViewById(R.id.add_contact_search_box)).setText(text);
		activity.findViewById(R.id.add_contact_search_button).performClick();
		ListView list = (ListView) activity.findViewById(R.id.search_results_list);
		for (int i = 0; i < 100 && list.getVisibility() != until; i++) {
			Thread.sleep(50);
			idle();
		}
		return list;
	}

	@Test
	public void searchFindsAUserWhoIsThenAddedToThePhoneBook() throws Exception {
		Activity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();

		ListView list = search(activity, "nowak", View.VISIBLE);
		assertEquals(1, list.getAdapter().getCount());
		// Searching by the surname nowak finds the user whose login is anna.
		assertEquals("anna", ((FoundUser) list.getAdapter().getItem(0)).getLogin());
		assertEquals(View.GONE, search(activity, "nobody", View.GONE).getVisibility());

		// Searches for anna again so that the list holds her before the first row is clicked.
		search(activity, "anna", View.VISIBLE);
		// Clicking the row starts ContactInfoActivity for the found user, and that screen's add
		// button stores the contact in the phone book.
		list.performItemClick(null, 0, 0);
		Intent info = shadowOf(activity).getNextStartedActivity();
		Activity infoActivity = Robolectric.buildActivity(ContactInfoActivity.class, info).setup().get();
		infoActivity.findViewById(R.id.contact_info_add).performClick();

		// The new contact must be found under 600100200 and carry the full name Anna Nowak.
		Contact added = ContactsDAOProvider.getProvider().fetchByPhoneNumber("600100200", false);
		assertEquals("Anna Nowak", added.getDisplayName());
		Intent next = shadowOf(infoActivity).getNextStartedActivity();
		// The next screen receives the stored contact, matched by its id.
		assertEquals(added.getId(), ((Contact) next.getParcelableExtra("contact")).getId());
	}
}
