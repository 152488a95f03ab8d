/*
 * Splash screen shown before the main UI: it picks the splash layout, initialises the image loader
 * and factories, then branches on whether an account exists. Without an account the HandleFinish
 * runnable is posted at once and starts the add-account flow. With one, a worker thread fetches an
 * auth token, checks that a password is stored and either removes the account or, back on the UI
 * thread, runs the first contacts sync, the first events sync or a delayed finish. mHandler,
 * mRunnable and mContactsSyncBroadcastReceiver are the state shared by these paths. A touch-down
 * cancels the pending finish and leaves early unless a contacts sync is in progress.
 */
package unique.packagename;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.features.event.SplashEventManager;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.DeepLinksHandler;
import unique.packagename.util.ShareActionHelper;

/**
 *Class responsible for handling state of the application before launching the 
 * actual application. 
 */
public class Main extends Activity {
	
	/**
	 * Delay in milliseconds before the posted runnable leaves the splash when no first-time sync
	 * takes over.
	 */
	private static final long SPLASHTIME = 3000;

	private  static final String TAG="Main";
	
	/**
	 * Non-null once the first contacts sync has started; while set, a touch no longer skips the
	 * splash, the sync is not started twice and onDestroy unregisters it.
	 */
	private BroadcastReceiver mContactsSyncBroadcastReceiver;
	
	private Handler mHandler = new Handler();
	
	/**
	 * A single instance, so removeCallbacks in onTouchEvent cancels exactly the runnable posted by
	 * onCreate or processNextStep.
	 */
	private Runnable mRunnable = new HandleFinish();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate so the findViewById calls below find the
		// loading views; if the chosen layout lacks them they stay null and setLoadingContentPage
		// skips them.
		splashLoaderDateDriven();
		super.onCreate(savedInstanceState);

		mLoadingText = findViewById(R.id.text_loading);
		mLoadingBar = findViewById(R.id.loading);
		Log.e("TESTY","onCreate in main");
		
		Account account = Authenticator.getAccount(this);

		VippieApplication.initImageLoader(this);
		VippieApplication.initFactories(this);


		
		if(account==null)
		{			
			mHandler.post(mRunnable);
		}
		else
		{
			// An account exists, so the token check runs off the UI thread before anything else is
			// decided.
			getAuthToken(account);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered only in startFirstTimeContactsSync, so it is unregistered
		// only if that method ran.
		if(mContactsSyncBroadcastReceiver!=null)
		{
			unregisterReceiver(mContactsSyncBroadcastReceiver);
		}
	}

	protected void splashLoaderDateDriven() {
		setContentView(SplashEventManager.getSplashLayoutSafe());
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each ACTION_DOWN cancels the pending delayed finish; it leaves right away only when
			// no contacts sync receiver is waiting.
			mHandler.removeCallbacks(mRunnable);
			if(mContactsSyncBroadcastReceiver==null)
			{
				handleFinish();
			}
		}

		return super.onTouchEvent(event);
	}

	private class HandleFinish implements Runnable
	{

		@Override
		public void run() {
			handleFinish();			
		}

	}


	/**
	 * Can be reached from the posted runnable, a touch, the contacts sync broadcast and the
	 * account-removal callback; the isFinishing check turns every call after the activity has
	 * finished into a no-op.
	 */
	private synchronized void handleFinish() {
		if(isFinishing())
		{
			return;
		}

		Account account = Authenticator.getAccount(this);
		if (account != null ) {
			// When DeepLinksHandler.handleIntent returns true, the main activity is not started
			// and the splash finishes below; startMainActivity finishes on its own, hence the
			// return.
			if (!DeepLinksHandler.handleIntent(this, getIntent())) {
				startMainActivity();
				return;
			}
		} else {
			String accountType = getText(R.string.account_type).toString();
			// With no account, the account type's add-account screen is launched from this
			// activity, and the splash then finishes.
			AccountManager.get(this).addAccount(accountType, null, null, null, this,
					null, null);
		}
	
		finish();
	}

	private void getAuthToken(final Account account) {

		Thread t = new Thread() { 
			public void run() {

				// getResult blocks until the account manager answers, which is why this runs on
				// its own thread.
				AccountManagerFuture<Bundle> result =
						AccountManager.get(Main.this).getAuthToken(account, "", null, null, null, null);
				try {

					// With an empty token or any of the caught exceptions the thread ends with
					// nothing scheduled, so only a touch takes the user past the splash.
					if(TextUtils.isEmpty(result.getResult().getString(AccountManager.KEY_AUTHTOKEN)))
					{
						Log.w(TAG,"getAuthToken empty token!");
						return;
					}
					// A stored password that is empty makes the account data count as interrupted;
					// the account is then removed and the app data cleared.
					final boolean verify = verifyIfDataIsNotInterrupted();

					if (verify) {
						processNextStep();
					} else {
						deleteAccount(account);
					}
				} catch (OperationCanceledException e) {
					Log.e(TAG,"OperationCanceledException",e);
				} catch (IOException e) {
					Log.e(TAG,"IOException",e);
					
				} catch (AuthenticatorException e) {
					Log.e(TAG,"AuthenticatorException",e);
				}

			}
		};
		t.start();

	}

	private void processNextStep() {
		// Each start method returns true when it has taken over navigation. Once the first syncs
		// are done, the splash stays SPLASHTIME and handleFinish opens a deep link or the main screen.
		// A tap may have left the splash already; then nothing is started again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				//contacts permissions may not be granted yet on Android 6+

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {


					// With both contacts permissions missing, only the events sync or the delayed
					// finish is tried, and the contacts sync is skipped.
					if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(Main.this, Manifest.permission.WRITE_CONTACTS) !=PackageManager.PERMISSION_GRANTED)
					{
						if (startFirstTimeEventsSync())
							return;
						else {
							mHandler.postDelayed(mRunnable, SPLASHTIME);
							return;
						}
					}
					if (startFirstTimeContactsSync())
						return;
				}



				if(startFirstTimeContactsSync()) {
					return;
				}



				if (startFirstTimeEventsSync())
					return;


				if (startFirstTimeContactsSync())
					return;


				if (startFirstTimeEventsSync())
					return;


				mHandler.postDelayed(mRunnable, SPLASHTIME);
				
			}
		});
	}


	/**
	 * Returns true while the account has no contacts-finished marker, and stays true on repeated
	 * calls, but the receiver and the sync thread are created only on the first of them.
	 */
	private boolean startFirstTimeContactsSync()
	{
		Account account = Authenticator.getAccount(this);
		AccountManager accountManager = AccountManager.get(this);
		String firstTime = accountManager.getUserData(account, "com.rinboo.sip.CONTACTS_FINISHED_SYNC");
		
		
		if(TextUtils.isEmpty(firstTime))
		{
			setLoadingContentPage(R.string.msg_loading_contact);
			if(mContactsSyncBroadcastReceiver==null)
			{
				mContactsSyncBroadcastReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						

						Log.e(TAG,"mContactsSyncBroadcastReceiver catch intent "+intent.getExtras());
						String result = intent.getStringExtra("com.rinboo.sip.CONTACTS_SYNC");
						
						// Only an "ok" result moves on; any other value leaves the splash waiting
						// for another broadcast or a touch.
						if("ok".equals(result)){
							Log.e(TAG, "mContactsSyncBroadcastReceiver catch intent2");
							// After contacts, the first events sync is tried; if it is already
							// done, handleFinish opens a deep link or the main screen.
							if (!startFirstTimeEventsSync())
								handleFinish();
							
							
						}
						
					
					}
				};
				registerReceiver(mContactsSyncBroadcastReceiver, new IntentFilter("com.rinboo.sip.CONTACTS_SYNC"));
				Bundle settingsBundle = new Bundle();
				settingsBundle.putBoolean(
						ContentResolver.SYNC_EXTRAS_MANUAL, true);
				settingsBundle.putBoolean(
						ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {


						Log.e("TESTY","weszlo w startFirstTimeContact w thread");
						// The sync adapter is run directly on this thread rather than scheduled by
						// the system; the broadcast receiver registered above waits for its
						// result.
						ContactsSyncAdapter contactsSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
						contactsSyncAdapter.onPerformSync(Authenticator.getAccount(getApplicationContext()), null, null, null, new SyncResult());
					}
				});
				t.start();
				Log.e("TESTY","weszlo w startFirstTimeContact");
			}
			return true;
		}
		else
			return false;
		
	}
	
	/**
	 * Returns false as soon as the events-finished marker is set, so callers fall through to their
	 * next step.
	 */
	private boolean startFirstTimeEventsSync()
	{

		Account account = Authenticator.getAccount(this);
		AccountManager accountManager = AccountManager.get(this);
		String firstTime = accountManager.getUserData(account, "com.rinboo.sip.EVENTS_SYNC_FINISHED");
		if (!TextUtils.isEmpty(firstTime))
			return false;

		// The first events sync is started with the custom flag, and the main screen opens without
		// waiting for it.
		accountManager.setUserData(account, "com.rinboo.sip.EVENTS_SYNC_CUSTOM", "true");
		EventsSyncService.startService(this,true);
		startMainActivity();

		return true;
		
	}


	/**
	 * Runs FirstRunStrategy.initialize on every exit to the main screen, carries data from the
	 * start intent across, and adds NEW_TASK only for share actions; CLEAR_TOP and NO_ANIMATION
	 * are always added.
	 */
	private void startMainActivity() {
		FirstRunStrategy.initialize(this);
		Intent intent = new Intent(this, TabsFragmentActivity.class);
		ShareActionHelper.extractDataFromStartIntent(this.getIntent(), intent);
		if (ShareActionHelper.isActionShareForIntent(this.getIntent())) {
			com.jalvatra.util.Log.d("Received share action in Main Activity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}


	private View mLoadingText;
	private View mLoadingBar;
	/**
	 * Either view may be null when the splash layout lacks it; the text view is cast to TextView
	 * to set the message.
	 */
	private void setLoadingContentPage(int loadingTextResId)
	{
		if(mLoadingText!=null)
		{
			if(mLoadingText.getVisibility()!=View.VISIBLE)
			{
				mLoadingText.setVisibility(View.VISIBLE);
			}
			((TextView)mLoadingText).setText(loadingTextResId);
		}
		if(mLoadingBar!=null ) 
		{

			if(mLoadingBar.getVisibility()!=View.VISIBLE)
			{
				mLoadingBar.setVisibility(View.VISIBLE);
			}
		}
	}


	private boolean verifyIfDataIsNotInterrupted() {
		final String password = VippieApplication.getSettings().getPassword();
		return !TextUtils.isEmpty(password);
	}

	/**
	 * Contacts sync is cancelled first; after removal the callback clears app data and calls
	 * handleFinish, which now finds no account and starts the add-account flow.
	 */
	private void deleteAccount(final Account account) {
		ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);

		AccountManager.get(this).removeAccount(account, new AccountManagerCallback<Boolean>() {
			@Override
			public void run(AccountManagerFuture<Boolean> boolAccountManagerFuture) {
				VippieApplication.clearData(Main.this);
				handleFinish();
			}
		}, null);
	}
}
