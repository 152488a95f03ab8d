/*
 * Exercises the profile screens end to end against the server set up by ProfileTestBase. The tests
 * cover saving details and reading the profile back after local data is cleared, refusing a
 * malformed email, and turning a picked image into the avatar. The last test buys a number and
 * chooses it as the display name. Each test builds the activities it needs with Robolectric and
 * polls through waitFor until background requests have updated the views or the user's server-side
 * data map.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ProfileScreensEndpoints;
import unique.packagename.R;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.did.AreaOffer;
import unique.packagename.features.did.DidActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends ProfileTestBase {

	/**
	 * Fills the three details fields, presses save and returns once the activity is finishing,
	 * which stands for a completed save; if it never finishes, waitFor fails the test.
	 */
	private DetailsActivity saveDetails(String firstName, String lastName, String email) throws Exception {
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		((EditText) details.findViewById(R.id.details_first_name)).setText(firstName);
		((EditText) details.findViewById(R.id.details_last_name)).setText(lastName);
		((EditText) details.findViewById(R.id.details_email)).setText(email);
		details.findViewById(R.id.details_save).performClick();
		waitFor(details::isFinishing);
		return details;
	}

	@Test
	public void editedProfileIsUploadedAndReadBack() throws Exception {
		saveDetails("Alice", "Smith", "alice@example.org");
		// The server keeps the profile per user under keys such as profile.ln, so this reads what
		// was uploaded rather than what the device kept.
		assertEquals("Smith", alice.data.get("profile.ln"));

		// the device forgets it: the profile screen shows what the server has
		RuntimeEnvironment.getApplication().getSharedPreferences("profilealice", Context.MODE_PRIVATE).edit().clear().commit();
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		// The name appears only after the download has landed, hence polling for the joined first
		// and last name.
		waitFor(() -> text(profile, R.id.profile_name).equals("Alice Smith"));
		assertEquals("alice@example.org", text(profile, R.id.profile_email));
	}

	@Test
	public void refusedEmailKeepsEmailUploadOff() throws Exception {
		// The details screen still finishes with the malformed email, so the checks are on what
		// was not uploaded.
		saveDetails("Alice", "", "alice at home");

		assertNull(alice.data.get("profile.em"));
		assertFalse(UserProfileProvider.getMyProfile().isEnableEmailUpload());
	}

	@Test
	public void pickedPhotoBecomesTheAvatar() throws Exception {
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		profile.findViewById(R.id.profile_avatar).performClick();
		// Lets the click's posted work run so the chooser dialog exists before its first item is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// An 8 by 8 PNG written to a temporary file gives the result a real, decodable image at a
		// file URI.
		File photo = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// Checked straight after receiveResult with no polling, so the avatar file must be written
		// while the result is handled.
		assertTrue(AvatarManager.getInstance().getMyAvatarFile().exists());
	}

	@Test
	public void boughtNumberCanBeChosenAsDisplayName() throws Exception {
		tables.didAreas.add(new ProfileScreensEndpoints.DidArea("GB", "United Kingdom", "geographic", "London", "4420", "1.50"));
		alice.data.put("balance", "5.00");
		// Phone sharing starts on, so the last part of the test can see that it was left
		// unchanged.
		UserProfileProvider.getMyProfile().edit().setUserName("alice").setSharePhone(true).commit();

		DidActivity did = Robolectric.buildActivity(DidActivity.class).setup().get();
		ListView offers = (ListView) ((ViewGroup) did.findViewById(android.R.id.content)).getChildAt(0);
		// The first list shows areas; clicking one swaps the items for AreaOffer entries, and
		// clicking the offer buys it, after which the activity finishes.
		waitFor(() -> offers.getCount() == 1);
		assertEquals("United Kingdom (geographic)", offers.getItemAtPosition(0).toString());
		offers.performItemClick(null, 0, 0);
		waitFor(() -> offers.getItemAtPosition(0) instanceof AreaOffer);
		offers.performItemClick(null, 0, 0);
		waitFor(did::isFinishing);
		String number = alice.data.get("did.numbers");
		// 5.00 minus 1.50, the last figure given for the area, leaves 3.50.
		assertEquals("3.50", alice.data.get("balance"));

		UserDidNumberActivity chooser = Robolectric.buildActivity(UserDidNumberActivity.class,
				UserDidNumberActivity.newInstance(did, false)).setup().get();
		RadioGroup choices = (RadioGroup) ((ViewGroup) chooser.findViewById(R.id.radiogroup_holder)).getChildAt(0);
		// Two choices are expected, and the second is the bought number, which comes back as the
		// result intent's action.
		waitFor(() -> choices.getChildCount() == 2);
		((RadioButton) choices.getChildAt(1)).performClick();
		chooser.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(number, shadowOf(chooser).getResultIntent().getAction());

		// opened to hide the sharing option, the screen leaves the profile's sharing alone
		UserDidNumberActivity hidden = Robolectric.buildActivity(UserDidNumberActivity.class,
				UserDidNumberActivity.newInstance(did, true)).setup().get();
		hidden.finish();
		assertTrue(UserProfileProvider.getMyProfile().getSharePhone());
	}
}
