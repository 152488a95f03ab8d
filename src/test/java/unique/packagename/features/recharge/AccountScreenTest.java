/*
 * Tests the account screen, in-app billing and the web top-up pop-up against the account server
 * state from AccountTestBase. The billing tests seed charge amounts, plans and purchases, and bind
 * the billing service object before building the activity. They then poll both the visible balance
 * and the server's balance entry. The top-up tests reach the pop-up's WebView through its
 * Robolectric shadow, call its JavaScript bridge and window callbacks directly, and watch the
 * balance handler refresh after the pop-up is destroyed. The last test covers Money formatting,
 * including a currency taken from the server's configuration.
 */
package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import replacement.AccountEndpoints;
import unique.packagename.BuildConfig;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.Money;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.widget.LinearListView;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends AccountTestBase {

	@Test
	public void showsBalancePlanMinutesAndAmountsAndAnUnpaidPurchaseSaysSo() throws Exception {
		state.chargeAmounts.put("credit_10", "10");
		state.chargeAmounts.put("credit_5", "5");
		state.plans.put(1, new AccountEndpoints.Plan(1, "World", true, 30, "5.00", "5.00", 100, "Poland"));
		// Buying plan 1 on the server charges its 5.00 price up front, so the screen starts from
		// 12.50 minus 5.00, shown as 7.50 USD.
		state.plansCall(alice, "buyPlan", new JSONObject().put("id", 1));
		// Bound before the activity is built, because the screen binds to billing during setup.
		bindBilling();

		final Activity activity = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
		final LinearListView amounts = (LinearListView) activity.findViewById(R.id.recharge_list);
		waitFor(() -> amounts.getChildCount() == 2 && text(activity, R.id.recharge_balance).equals("7.50 USD")
				&& text(activity, R.id.recharge_plans_value).equals("100 Mins"));
		// The first row shows the 10 amount with two decimals and the currency.
		assertEquals("10.00 USD", ((android.widget.TextView) amounts.getChildAt(0).findViewById(R.id.recharge_row_value))
				.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.recharge_plans_value_section).getVisibility());

		amounts.getChildAt(0).performClick();
		// With this billing service, picking an amount only shows the not-supported message and
		// charges nothing, so the balance stays 7.50.
		waitFor(() -> activity.getString(R.string.billing_not_supported_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("7.50", alice.data.get("balance"));
	}

	/**
	 * Builds the purchase JSON the billing service reports: the token appears in the order id and
	 * as the purchase token, and the developer payload carries the transaction id the server has
	 * to recognise.
	 */
	private static String purchase(String token, String transactionId) throws Exception {
		return new JSONObject().put("orderId", "GPA." + token).put("productId", "credit_10").put("purchaseToken", token)
				.put("developerPayload", transactionId).toString();
	}

	@Test
	public void anOwnedPurchaseIsConsumedOnlyOnceTheServerCreditedIt() throws Exception {
		state.chargeAmounts.put("credit_10", "10");
		// A transaction id issued by the server itself, fetched synchronously before the screen
		// starts.
		String transactionId = new HttpRequestAsyncTask(VippieApplication.getContext())
				.runInSyncMode(HttpAction.GooglePaymentId).getResults()[0];
		final IInAppBillingService.Unpaid billing = bindBilling();
		billing.addPurchase(purchase("paid", transactionId), "signature");
		// Payload 42 was never issued by the server, so this purchase is not credited.
		billing.addPurchase(purchase("forged", "42"), "signature");

		final Activity activity = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
		// Only the purchase with the issued id is credited, 12.50 plus 10 making 22.50, and
		// consumed, which leaves the other one owned.
		waitFor(() -> billing.getOwned().size() == 1 && text(activity, R.id.recharge_balance).equals("22.50 USD"));
		assertTrue(billing.getOwned().get(0).contains("forged"));
		assertEquals("22.50", alice.data.get("balance"));
	}

	@Test
	public void webTopUpOpensWithItsKeyAndClosingItRefreshesTheBalance() throws Exception {
		ActivityController<TopUpPopUp> popup = Robolectric.buildActivity(TopUpPopUp.class,
				new Intent().putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_RECHARGE)).setup();
		WebView page = (WebView) popup.get().findViewById(R.id.web_view_screen);
		// The URL must be the top-up address with a 32-character lowercase hex key and the user's
		// name as the sip parameter.
		assertTrue(shadowOf(page).getLastLoadedUrl().matches(server.getBaseUrl() + "topup/\\?key=[0-9a-f]{32}&sip=alice"));
		assertEquals(popup.get().getString(R.string.recharge_entry_text), text(popup.get(), R.id.dialog_title));

		// the page reports its outcome on the WebView's own thread
		final Object bridge = shadowOf(page).getJavascriptInterface("cpjs");
		// The bridge method must carry JavascriptInterface, since for apps targeting API 17 or
		// later the WebView exposes only annotated methods to page scripts.
		final Method onPageLoaded = bridge.getClass().getMethod("onPageLoaded", String.class);
		assertTrue(onPageLoaded.isAnnotationPresent(JavascriptInterface.class));
		// The call runs on a separate thread and is joined, so the activity must pass the result
		// on to the main thread; waitFor then idles the main looper until the pop-up finishes.
		Thread webViewThread = new Thread(() -> {
			try {
				onPageLoaded.invoke(bridge, "<head><resultcode>41_7</resultcode>canceled</head>");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		webViewThread.start();
		webViewThread.join();
		waitFor(() -> popup.get().isFinishing());
		assertEquals(popup.get().getString(R.string.transaction_voucher_used), ShadowToast.getTextOfLatestToast());
		// Finishing the pop-up alone does not refresh the balance.
		assertEquals(null, VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance());

		// Destroying the pop-up triggers the refresh, which shows the server's unchanged 12.50.
		popup.destroy();
		waitFor(() -> VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance() != null);
		assertEquals("12.50 USD", VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance()
				.getFormatedBalance());
	}

	/** Keeps what a screen sets on WebView's content debugging switch. */
	@Implements(WebView.class)
	public static class DebuggingSwitch extends ShadowWebView {
		/**
		 * Stays null until a screen calls the switch.
		 */
		public static Boolean enabled;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean on) {
			enabled = on;
		}
	}

	@Test
	@Config(shadows = DebuggingSwitch.class)
	public void paymentPageIsOpenToDebuggersOnlyInADebugBuild() {
		Robolectric.buildActivity(TopUpActivity.class).setup();
		// Compared as objects, so the test fails if the switch was never set as well as when its
		// value differs from the build's flag.
		assertEquals(BuildConfig.DEBUG, DebuggingSwitch.enabled);
	}

	@Test
	public void aWindowThePageOpensHasStorageAndGoesAwayWhenClosed() {
		WebView page = (WebView) Robolectric.buildActivity(TopUpPopUp.class).setup().get().findViewById(R.id.web_view_screen);
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		// The message carries a WebViewTransport for the new window, and the chrome client is
		// expected to add the new WebView as the page's first child.
		chrome.onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, page.new WebViewTransport()));
		WebView window = (WebView) page.getChildAt(0);
		assertTrue(window.getSettings().getDomStorageEnabled());
		assertTrue(window.getSettings().getDatabaseEnabled());

		// Closing the window must remove it from the page again.
		chrome.onCloseWindow(window);
		assertEquals(0, page.getChildCount());
	}

	@Test
	public void moneyShowsAtLeastTwoDecimalsInTheCurrencyOfTheBalance() throws Exception {
		// Amounts get at least two decimals but keep more when given, as with 0.025. A comma is
		// read as the decimal point, a blank string gives an empty result, and a non-number such
		// as free passes through unchanged.
		assertEquals("1.50 USD", Money.getFormatedValueCurrency("1.5"));
		assertEquals("0.025 USD", Money.getFormatedValueCurrency("0.025"));
		assertEquals("2.50 USD", Money.getFormatedValueCurrency("2,5"));
		assertEquals("10.00 USD", Money.getFormatedValueCurrency(10.0));
		assertEquals("", Money.getFormatedValueCurrency(" "));
		assertEquals("free", Money.getFormatedValueCurrency("free"));

		// The server's config now reports EUR, and a forced balance refresh carries that currency
		// into Money.
		server.config.put("currency", "EUR");
		VippieApplication.getFeaturesManager().getBalanceHandler().check(VippieApplication.getContext(),
				unique.packagename.features.balance.IBalanceHandler.OnAction.REFRESH);
		try {
			waitFor(() -> VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance() != null);
			assertEquals("EUR", VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance().getCurrencyCode());
			assertEquals("12.50 EUR", VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance()
					.getFormatedBalance());
			assertEquals("5.00 EUR", Money.getFormatedValueCurrency(5.0));
		} finally {
			// Money keeps its currency across tests, so USD is restored even when an assertion
			// fails.
			Money.setCurrency("USD");
		}
	}
}
