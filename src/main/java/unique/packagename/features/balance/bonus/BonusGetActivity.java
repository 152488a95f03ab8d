/*
 * Opens the top-up pop-up on its balance page by marking the launching intent.
 */
package unique.packagename.features.balance.bonus;

import android.os.Bundle;

import unique.packagename.features.recharge.TopUpActivity;
import unique.packagename.features.recharge.TopUpPopUp;

/**
 * Where the user gets more bonus minutes: the top-up site's balance page.
 */
public class BonusGetActivity extends TopUpPopUp {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extra is set before the parent's onCreate runs.
		getIntent().putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_BALANCE);
		super.onCreate(savedInstanceState);
	}
}
