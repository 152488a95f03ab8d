/*
 * Checks under Robolectric that the application-wide foreground flag read through
 * VippieApplication follows an activity's lifecycle: it is set once a VippieFragmentActivity is
 * fully set up and cleared as soon as that activity is paused.
 */
package unique.packagename;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VippieBaseActivitiesTest {

	@Test
	public void pausedScreenLeavesTheAppOutOfTheForeground() {
		ActivityController<VippieFragmentActivity> screen = Robolectric.buildActivity(VippieFragmentActivity.class).setup();
		assertTrue(VippieApplication.isApplicationInForeground());
		// Pausing alone, with no stop or destroy, must be enough to clear the flag.
		screen.pause();
		assertFalse(VippieApplication.isApplicationInForeground());
	}
}
