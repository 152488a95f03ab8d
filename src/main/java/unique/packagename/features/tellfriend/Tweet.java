/*
 * Opens Twitter's tweet page with the intent's EXTRA_MESSAGE appended, encoded, to the
 * twitter_tweet_link string, and then closes without showing any screen of its own.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalvatra.util.Log;

import unique.packagename.R;

/**
 * Posts EXTRA_MESSAGE on Twitter: hands it to Twitter's tweet page and closes.
 */
public class Tweet extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("EXTRA_MESSAGE");
		try {
			// If no app can open the link, the exception is logged and nothing else happens.
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.twitter_tweet_link) + Uri.encode(message))));
		} catch (Exception e) {
			Log.e(e);
		}
		// finish runs on every path, so this activity never stays on the back stack.
		finish();
	}
}
