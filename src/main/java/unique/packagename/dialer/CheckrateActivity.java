/*
 * Screen that looks up the call rate for a prefix through the features manager's check-rate
 * handler and shows the destination, rate and duration. The handler reports through
 * mCheckRateListener, which posts the result to mHandler, and only that Handler fills the text
 * views. When the intent carries EXTRA_PREFIX, the lookup starts at once and the input field and
 * check button are hidden. Otherwise the user types a prefix and presses the check button. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.widget.Button;

public class CheckrateActivity extends VippieActivity {

	public static final String EXTRA_PREFIX = "EXTRA_PREFIX";

	private static final int MSG_CHECK_RATE_INFO = 1;

	private String mPrefix;

	private TextView mTitle;

	private TextView mDestinationText;

	private TextView mRateText;

	private TextView mDurationText;

	private EditText mPrefixEdit;

	private Button mButtonCheck;

	private Button mButtonCancel;

	private ICheckRateHandler mCheckRateHandler;

	private ICheckRateHandler.ICheckRateListener mCheckRateListener = new ICheckRateHandler.ICheckRateListener() {

		@Override
		public void onCheckRate(ICheckRateHandler.RateInfo rateInfo) {
			// The result goes through mHandler instead of setting views here, so the views are
			// updated on the thread that created the activity.
			mHandler.sendMessage(mHandler
					.obtainMessage(MSG_CHECK_RATE_INFO, rateInfo));
		}

		@Override
		public void onError() {
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CHECK_RATE_INFO) {
				ICheckRateHandler.RateInfo rateInfo = (ICheckRateHandler.RateInfo) msg.obj;
				mDestinationText.setText(rateInfo.mDestination);
				mRateText.setText(rateInfo.mRate);
				mDurationText.setText(rateInfo.mDuration);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCheckRateHandler = VippieApplication.getFeaturesManager()
				.getCheckRateHandler();
		// Without a handler the activity finishes before setContentView, so no views are looked up
		// and the listener is never registered.
		if (mCheckRateHandler == null) {
			finish();
			return;
		}
		setContentView(R.layout.checkrate);
		mPrefix = getIntent().getStringExtra(EXTRA_PREFIX);
		mTitle = (TextView) findViewById(R.id.checkrate_title);
		mTitle.setText(R.string.checkrate_title);
		mPrefixEdit = (EditText) findViewById(R.id.checkrate_prefix);
		mDestinationText = (TextView) findViewById(R.id.checkrate_info_destination_value);
		mRateText = (TextView) findViewById(R.id.checkrate_info_rate_value);
		mDurationText = (TextView) findViewById(R.id.checkrate_info_duration_value);
		mButtonCheck = (Button) findViewById(R.id.checkrate_btn_checkrate);
		mButtonCancel = (Button) findViewById(R.id.checkrate_btn_cancel);

		mButtonCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click reads the prefix again from the edit box, replacing the extra or an
				// earlier entry.
				mPrefix = mPrefixEdit.getText().toString();
				checkRate();
			}
		});

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Registered before the automatic checkRate below, so a result for the prefix from the
		// extra reaches the listener.
		mCheckRateHandler.registerListener(mCheckRateListener);
		if (mPrefix != null) {
			mPrefixEdit.setVisibility(View.GONE);
			mButtonCheck.setVisibility(View.GONE);
			checkRate();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check is needed because onCreate can finish early with no handler.
		if (mCheckRateHandler != null) {
			mCheckRateHandler.unregisterListener(mCheckRateListener);
			mCheckRateHandler = null;
		}
	}

	protected final void checkRate() {
		// A null or empty prefix sends no request. The result views are cleared first so old
		// values do not stay on screen while a new lookup runs; if the check call throws, the
		// exception is logged and the views stay empty.
		if (mPrefix != null && mPrefix.length() != 0) {
			mDestinationText.setText(null);
			mRateText.setText(null);
			mDurationText.setText(null);
			try {
				AndroidSettings settings = VippieApplication.getSettings();
				mCheckRateHandler.check(this, settings.getUserName(),
						settings.getPassword(), mPrefix);
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}
}
