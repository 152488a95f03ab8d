package unique.packagename.features.profile;

import android.support.v7.app.AppCompatActivity;

/**
 * The user's profile screen.
 */
public class MyProfileActivity extends AppCompatActivity {

	/** The e-mail of the profile last committed for upload; cleared when the main screen starts. */
	public static String email;
}
