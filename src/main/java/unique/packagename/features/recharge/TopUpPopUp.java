/*
 * A popup form of the top-up web screen. On creation it keeps the soft keyboard hidden, makes the
 * close icon finish the activity, and picks the dialog title from the page key carried by the
 * launching intent. The popup layout comes from its own setupLayout. A progress bar found in
 * afterViewCreatedActions tracks page loading. The back key walks back through web history first,
 * and recheckBalance runs once the activity is destroyed.
 */
package unique.packagename.features.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class TopUpPopUp extends TopUpActivity {

	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Both helpers look up views, so they depend on the content view being set by the time
		// super.onCreate returns; otherwise findViewById yields null and they throw.
		setExitButton();
		setupTitle();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		recheckBalance();
	}

	@Override
	protected void afterViewCreatedActions() {
		// The bar is assigned before the superclass actions run, because onProgressChangedActivity
		// uses mProgressBar without a null check.
		setupProgressBar();
		super.afterViewCreatedActions();
	}

	private void setupProgressBar() {
		mProgressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
	}

	@Override
	protected void onProgressChangedActivity(WebView view, int newProgress,
			MyChromeClient mc) {
		// For example, progress 40 on a hidden bar shows it at 40. Progress 100 sets the bar to
		// 100 and then hides it, so it reappears on the next load below 100.
		if (newProgress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
		}

		mProgressBar.setProgress(newProgress);

		if (newProgress == 100)
			mProgressBar.setVisibility(ProgressBar.GONE);
	}


	private void setupTitle() {
		TextView title = (TextView) findViewById(R.id.dialog_title);
		title.setText(R.string.recharge_title);

		Intent intent = getIntent();
		// When the extra is absent, KEY_DEFAULT is used, and any value that matches no case gets
		// the fixed literal title.
		int page = intent.getIntExtra(KEY_SHOW, KEY_DEFAULT);

		switch (page) {
		case KEY_RECHARGE:
			title.setText(R.string.recharge_entry_text);
			break;
		case KEY_PLANS:
			title.setText(R.string.account_plans);
			break;
		case KEY_VOUCHER:
			title.setText(R.string.recharge_voucher);
			break;
		case KEY_VBA_SERVICES:
			title.setText(R.string.more_services);
			break;
		case KEY_RATES:
			title.setText(R.string.account_rates);
			break;
		case KEY_SPECIAL_SERVICES:
			title.setText(R.string.account_special_services);
			break;
		case KEY_DISTRIBUTOR_SERVICES:
			title.setText(R.string.menu_distributor_services);
			break;
		case KEY_LIVE_HELP:
			title.setText(R.string.live_help);
			break;
		case KEY_BALANCE:
			title.setText(R.string.account_your_balance);
			break;
		default:
			title.setText("Talkvine");
			break;
		}
	}

	@Override
	protected void setupLayout() {
		setContentView(R.layout.webview_popup);
	}

	private void setExitButton() {
		ImageView exitButton = (ImageView) findViewById(R.id.message_notification_close_btn);
		exitButton.setOnClickListener(finishOnClick());
	}

	private View.OnClickListener finishOnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCaptured, KeyEvent event) {

		Log.d("can go back?");
		// Back is consumed only while the inherited web view has history to return to; otherwise
		// the superclass decides what the key does.
		if (keyCaptured == KeyEvent.KEYCODE_BACK && mWebview.canGoBack()) {
			Log.e("go back");
			mWebview.goBack();
			return true;
		}

		return super.onKeyDown(keyCaptured, event);
	}

}
