/*
 * Hosts the dialer inside the shared InnerActivity frame: getFragment returns a new DialerFragment
 * each call, and an empty nop click handler is provided.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import unique.packagename.InnerActivity;

public class DialerFragmentActivity extends InnerActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent();
	}

	@Override
	public Fragment getFragment() {
		return new DialerFragment();
	}

	public final void nop(View v) {
	}
}
