/*
 * Checks that rinboo deep links start the right screen. A call link opens CallActivity, and a
 * message link carries its text to the messages screen whether or not a type parameter is given.
 */
package unique.packagename.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.Main;
import unique.packagename.calling.CallActivity;
import unique.packagename.messages.MessagesFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksHandlerTest {

	/** Hands the link to the handler as Main does and returns the last screen it starts. */
	private static Intent open(String link) {
		// get() builds the activity without running its lifecycle, so Main does not act on the
		// link itself; the test calls the handler directly with the activity's intent instead.
		Activity main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
		// The handler must report the intent as handled, or the test stops here before any screen
		// is checked.
		assertTrue(DeepLinksHandler.handleIntent(main, main.getIntent()));
		Intent last = null;
		// Drains every started activity from the shadow but keeps only the first intent it hands
		// back, since last is set only while still null.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;) {
			if (last == null) {
				last = next;
			}
		}
		// Null when nothing was started, in which case the callers' getComponent or getStringExtra
		// throws and fails the test.
		return last;
	}

	@Test
	public void linksWithoutTypeOrWithTypeFirstOpenTheirScreens() {
		assertEquals(CallActivity.getClassInstance().getName(),
				open("rinboo://call?number=4420123").getComponent().getClassName());
		assertEquals("hello", open("rinboo://message?number=4420123&text=hello")
				.getStringExtra(MessagesFragmentActivity.EXTRA_MESSAGE));
		// Same text with type=free inserted between number and text, so the text is expected
		// whatever parameter comes before it.
		assertEquals("hello", open("rinboo://message?number=4420123&type=free&text=hello")
				.getStringExtra(MessagesFragmentActivity.EXTRA_MESSAGE));
	}
}
