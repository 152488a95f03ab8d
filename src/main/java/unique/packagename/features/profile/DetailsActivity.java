/*
 * Loads the stored profile into four edit fields, and on save writes the trimmed values back
 * through a profile editor and uploads them. The screen stays open until the upload listener
 * reports success, which shows a toast and finishes. An error only shows a toast, leaving the
 * edits in place for another try.
 */
package unique.packagename.features.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

/**
 * Edits the user's profile and uploads it to the web server; closes once the server took it.
 */
public class DetailsActivity extends VippieActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_details);
		// The fields show the values stored on the device, not a fresh download.
		IUserProfile profile = UserProfileProvider.getMyProfile();
		field(R.id.details_first_name).setText(profile.getFirstName());
		field(R.id.details_last_name).setText(profile.getLastName());
		field(R.id.details_email).setText(profile.getEmail());
		field(R.id.details_city).setText(profile.getCity());
		findViewById(R.id.details_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Assumes every id names an EditText in profile_details; the cast fails otherwise.
	 */
	private EditText field(int id) {
		return (EditText) findViewById(id);
	}

	private void save() {
		// Values are trimmed, so input of only spaces is saved as an empty string.
		UserProfileProvider.getMyProfile().edit()
				.setFirstName(field(R.id.details_first_name).getText().toString().trim())
				.setLastName(field(R.id.details_last_name).getText().toString().trim())
				.setEmail(field(R.id.details_email).getText().toString().trim())
				.setCity(field(R.id.details_city).getText().toString().trim())
				.commitAndUpload(this, new UserProfileProvider.OnProfileListener() {
					@Override
					public void onProfileDownloaded(IUserProfile userProfile) {
						Toast.makeText(DetailsActivity.this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onProfileError() {
						// The activity stays open with the typed values, so saving can be retried.
						Toast.makeText(DetailsActivity.this, R.string.profile_save_error, Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	public String getName() {
		return getString(R.string.profile_details);
	}
}
