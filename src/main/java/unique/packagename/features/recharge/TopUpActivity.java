/*
 * Hosts top-up, account and help pages in a WebView. onCreate builds the page address from the
 * KEY_SHOW or EXTRA_URL intent extras, the stored user name and a key hashed from the device id,
 * user name and SALT. A script bridge named cpjs is installed, and after every finished page the
 * WebViewClient pushes the page HTML back through it. The bridge looks for marker words to close
 * the activity, show a toast or refresh the balance, and sets mBack, which decides whether the
 * back key moves through page history or leaves. Pages that open new windows get child WebViews
 * stacked inside mWebview, and the back key always works on the topmost one. Subclasses can change
 * the layout, base URL, post-lookup setup and progress handling through the protected hooks.
 */
package unique.packagename.features.recharge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvatra.util.Log;

import unique.packagename.BuildConfig;
import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.registration.DeviceId;
import unique.packagename.util.StringUtils;

public class TopUpActivity extends VippieActivity {

	/**
	 * These codes are read from the KEY_SHOW int extra by getPrototypeUrl; when the extra is
	 * absent the value is KEY_DEFAULT, which falls back to EXTRA_URL.
	 */
	public final static int KEY_DEFAULT = -1;
	public final static int KEY_RECHARGE = 0;
	public final static int KEY_PLANS = 1;
	public final static int KEY_VOUCHER = 2;
	public final static int KEY_VBA_SERVICES = 3;
	public final static int KEY_RATES = 4;
	public final static int KEY_SPECIAL_SERVICES = 5;
	public final static int KEY_DISTRIBUTOR_SERVICES = 6;
	public final static int KEY_LIVE_HELP = 7;
	public final static int KEY_BALANCE = 8;
	public final static int KEY_FAQ = 9;
	public final static int KEY_BUY_CREDIT = 9;
	public final static int KEY_EULA = 10;
	public final static int KEY_PRIVACY = 11;
	public final static int KEY_CONTACTS = 12;
	public final static int KEY_CODE = 13;

	public static final String KEY_SHOW = "key_show";

	public static final String EXTRA_URL = "extra_url";

	/**
	 * Appended to the device-and-user string before hashing in getUrl.
	 */
	private static final String SALT = "YOUR_SALT_HERE";

	private Context mContext;
	private CookieSyncManager mCookieSyncMgr;

	protected WebView mWebview;

	/**
	 * When true, the back key skips in-page history and falls through to the default handling. It
	 * is set by pages lacking the text "Previous" and by load errors, and cleared on resume and by
	 * pages containing "Previous".
	 */
	private boolean mBack;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBack = false;
		// Window features must be requested before content is set, which is why this precedes
		// setupLayout.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setupLayout();
		mContext = this;
		// setWebContentsDebuggingEnabled exists only from API 19 and is turned on only for debug
		// builds.
		if (Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		}
		mCookieSyncMgr = CookieSyncManager.createInstance(this);
		mCookieSyncMgr.startSync();

		CookieManager ckManager = CookieManager.getInstance();
		ckManager.setAcceptCookie(true);

		mWebview = (WebView) findViewById(R.id.web_view_screen);
		// Hook runs after mWebview is found but before clients, settings, the bridge and the first
		// load are set up.
		afterViewCreatedActions();

		// adding WebClient
		mWebview.setWebViewClient(new MyWebViewClient());

		mWebview.setWebChromeClient(new MyChromeClient());

		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Below API 19 the database path has to be given explicitly; from 19 on the WebView
		// chooses it.
		if (Build.VERSION.SDK_INT < 19) {
			webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		}

		IJavascriptHandler handler = new IJavascriptHandler();
		// The name cpjs must match the window.cpjs call injected in onPageFinished; renaming one
		// breaks the page callbacks.
		mWebview.addJavascriptInterface(handler, "cpjs");

		WebSettings ws = mWebview.getSettings();
		ws.setAppCacheEnabled(false);
		// Loading comes last so the first page already has the clients, settings and bridge in
		// place.
		mWebview.loadUrl(getUrl());
	}

	private String getUrl() {
		String url = getPrototypeUrl();
		String username = VippieApplication.getSettings().getUserName();
		// Worked flow: the prototype holds "key=MD5_HASH_KEY&sip=SIP_LOGIN"; MD5_HASH_KEY becomes
		// the md5 of device id plus user name plus SALT, and SIP_LOGIN becomes the user name. URLs
		// taken from string resources or EXTRA_URL pass through unchanged unless they contain
		// these placeholders.
		String uniq = DeviceId.getDeviceIdSipInstanceLikeFormat() + username;
		url = url.replace("MD5_HASH_KEY", StringUtils.md5(uniq + SALT));
		url = url.replace("SIP_LOGIN", username);
		return url;
	}

	protected String getPrototypeUrl() {
		// Base address comes from the top_up_url setting. KEY_RECHARGE keeps it as is, the link
		// keys append a link parameter, the help and legal keys replace it with a string resource,
		// and any other value uses EXTRA_URL, or dialer_website when that extra is missing or
		// empty.
		String url = VippieApplication.getSettings().getEditor().get("top_up_url").getValue() + "?key=MD5_HASH_KEY&sip=SIP_LOGIN";
		int show = getIntent().getIntExtra(KEY_SHOW, KEY_DEFAULT);
		switch (show) {
			case KEY_RECHARGE:
				break;
			case KEY_PLANS:
				url += "&link=calling_plans";
				break;
			case KEY_VOUCHER:
				url += "&link=voucher_recharge";
				break;
			case KEY_VBA_SERVICES:
				url += "&link=vba_services";
				break;
			case KEY_RATES:
				url += "&link=rates";
				break;
			case KEY_SPECIAL_SERVICES:
				url += "&link=special_services";
				break;
			case KEY_DISTRIBUTOR_SERVICES:
				url += "&link=distributor_services";
				break;
			case KEY_LIVE_HELP:
				url += "&link=live_help";
				break;
			case KEY_BALANCE:
				url += "&link=balance";
				break;
			case KEY_FAQ:
				url = getString(R.string.help_link_faq);
				break;
			case KEY_EULA:
				url = getString(R.string.dialer_eula);
				break;
			case KEY_PRIVACY:
				url = getString(R.string.dialer_privacy);
				break;
			case KEY_CONTACTS:
				url = getString(R.string.dialer_contacts_access);
				break;
			case KEY_CODE:
				url = getString(R.string.help_resend_code);
				break;
			case KEY_DEFAULT:
			default:
				url = getIntent().getStringExtra(EXTRA_URL);
				if (TextUtils.isEmpty(url)) {
					url = getString(R.string.dialer_website);
				}
				break;
		}
		return url;
	}

	private String getLoginData() {
		return getVippieLikeLoginData();
	}

	@SuppressWarnings("unused")
	private String getCustomLoginData() {
		String login = "login=" + VippieApplication.getSettings().getUserName() + "&password=" + VippieApplication.getSettings().getPassword();
		return login;
	}

	private String getVippieLikeLoginData() {
		String login = "l=" + VippieApplication.getSettings().getUserName();
		return login;
	}

	/**
	 * Overrides must still provide a view with id web_view_screen, because onCreate casts and uses
	 * it straight after.
	 */
	protected void setupLayout() {
		setContentView(R.layout.web_view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the screen re-enables history navigation with the back key.
		mBack = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView parentView;

		try {
			// The last child is the most recently opened popup window; getChildAt returns null
			// when there are no children, and a child that is not a WebView throws, so either case
			// falls back to mWebview.
			parentView = (WebView) mWebview.getChildAt(mWebview.getChildCount() - 1);
		} catch (Throwable t) {
			Log.e("TopUpActivity onKeyDown ", t);
			parentView = null;
		}
		if (parentView == null) {
			parentView = mWebview;
		}
		
		// Back goes one step into the top view's history only when it has history and mBack is
		// false; otherwise the default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && parentView.canGoBack() && mBack == false) {
			parentView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onTransactionApproved() {
		recheckBalance();
	}

	protected void recheckBalance() {
		// With no balance handler registered the refresh is skipped.
		IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		if (balanceHandler != null) {
			balanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
		}
	}

	public class IJavascriptHandler {

		IJavascriptHandler() {
		}

		@JavascriptInterface
		public void onPageLoaded(final String html) {
			// the page calls in on the WebView's own thread; toasts and finish belong on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pageLoaded(html);
				}
			});
		}

		private void pageLoaded(String html) {
			// Markers are plain substring checks on the whole HTML, and "canceled" is tested
			// first, so a page containing both words counts as canceled.
			if (html.contains("canceled")) {
				handleCanceled(html);
				finish();

			} else if (html.contains("approved")) {
				Toast.makeText(getApplicationContext(), "Transaction approved", Toast.LENGTH_LONG).show();
				onTransactionApproved();
				finish();
			} else if (html.contains("<transaction>")) {
				finish();
			}

			// Runs even after finish has been called: a page without the text "Previous" makes the
			// back key leave the activity.
			if (!html.contains("Previous")) {
				mBack = true;
			} else {
				mBack = false;
			}
		}

		@JavascriptInterface
		public void handleCanceled(String html) {
			if (html != null) {
				try {
					// Worked example: "<resultcode>41_7</resultcode>" yields code "41_7",
					// errorCode "41" and detail "7", giving the voucher-used toast; "41_1" gives
					// voucher-wrong, any other 41 detail gives unknown, and other codes with an
					// underscore give canceled.
					String code = !html.contains("<resultcode>") ? "" : html.substring(html.indexOf("<resultcode>") + "<resultcode>".length(), html.indexOf("</resultcode>"));
					// A code with no underscore, or one starting with it, including the empty code
					// for a missing tag, shows only the canceled toast; a parsing exception is
					// printed and shows no toast.
					if (code.indexOf("_") > 0) {
						String errorCode = code.substring(0, code.indexOf("_"));
						String errorDetail = code.substring(code.indexOf("_") + 1);

						Toast toast = null;
						if ("41".equals(errorCode) && errorDetail != null) {
							if ("1".equals(errorDetail))
								toast = Toast.makeText(getApplicationContext(), getText(R.string.transaction_voucher_wrong),
										Toast.LENGTH_LONG);
							else if ("7".equals(errorDetail))
								toast = Toast.makeText(getApplicationContext(), getText(R.string.transaction_voucher_used),
										Toast.LENGTH_LONG);
							else
								toast = Toast.makeText(getApplicationContext(), getText(R.string.transaction_unknown),
										Toast.LENGTH_LONG);
						} else
							toast = Toast.makeText(getApplicationContext(), getText(R.string.transaction_canceled),
									Toast.LENGTH_LONG);

						toast.show();

						Log.d("TopUp cancel error code: " + code + " " + errorCode + " " + errorDetail);
					} else
						Toast.makeText(getApplicationContext(), getText(R.string.transaction_canceled), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class MyWebViewClient extends WebViewClient {

		private MyWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A URL containing #exit closes the activity and cancels the load; returning false
			// lets every other URL load in this same WebView.
			if (url.contains("#exit")) {
				finish();
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// After a load error the back key leaves the activity instead of stepping through
			// history.
			mBack = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			Log.d("w onPagefinished poszedl url: " + url);

			// Repeats the #exit check for a load that finishes without passing through
			// shouldOverrideUrlLoading.
			if (url.contains("#exit")) {
				finish();
			} else {
				// Injected script sends the root element's inner HTML, wrapped in head tags, to
				// cpjs.onPageLoaded; this is how pageLoaded gets text to scan after every page.
				view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML" + "+'</head>');");
			}
		}

	}

	final class MyChromeClient extends WebChromeClient {
		@Override
		public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

			mCookieSyncMgr.startSync();

			CookieManager ckManager = CookieManager.getInstance();
			ckManager.setAcceptCookie(true);

			WebView newWebView = new WebView(getContext());
			WebSettings nwSettings = newWebView.getSettings();
			nwSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			nwSettings.setSupportMultipleWindows(true);
			nwSettings.setJavaScriptEnabled(true);
			nwSettings.setDomStorageEnabled(true);
			nwSettings.setDatabaseEnabled(true);
			if (Build.VERSION.SDK_INT < 19) {
				nwSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
			}
			newWebView.setWebChromeClient(this);
			newWebView.setWebViewClient(new MyWebViewClient());

			mWebview.addView(newWebView);

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			return true;
		}

		@Override
		public final void onCloseWindow(WebView window) {
			// Always removes the most recently added child, whichever window asked to close; with
			// no children nothing is removed.
			int count = mWebview.getChildCount();
			int deleted = count - 1;
			if (deleted >= 0) {
				mWebview.removeViewAt(deleted);
			}
		}

		@Override
		public final void onProgressChanged(WebView view, int progress) {
			// Progress goes to the overridable onProgressChangedActivity, which does nothing by
			// default.
			onProgressChangedActivity(view, progress, this);
		}
	}

	protected void onProgressChangedActivity(WebView view, int progress, MyChromeClient chromeClient) {
	}

	protected void afterViewCreatedActions() {
	}
}
