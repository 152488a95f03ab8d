/*
 * Hosts LoginViaQrCodeFragment as the content of an InnerActivity screen.
 */
package unique.packagename.features.qrCode;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

/**
 * The web portal's QR log-in screen, opened from the more menu.
 */
public class LoginViaQrCodeActivity extends InnerActivity {

	@Override
	public Fragment getFragment() {
		return new LoginViaQrCodeFragment();
	}
}
