/*
 * Builds the account screen, where the user sees their balance, plan minutes and bonus minutes and
 * can open the recharge, voucher, plan, rate, transfer and top-up screens. onCreate binds the Play
 * in-app billing service, wires the rows and starts a SOAP request for the recharge amounts.
 * Balance data comes from the balance handler and is passed through mHandler to update the views.
 * A purchase goes through BuyItemAsyncTask, then onActivityResult, then
 * finalizeTransactionOnRemoteServer, and the purchase is consumed only after the server accepts
 * it. GooglePay.mService is null until the binding connects, and on connect any purchases the user
 * already owns go through the same finalize-and-consume path.
 */
package unique.packagename.features.recharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.plans.Plan;
import unique.packagename.features.plans.PlanInfoDownloader;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.features.transfer.TransferActivity;
import unique.packagename.http.GooglePaymentFinalize;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.SoapAction;
import unique.packagename.http.SoapActionResponse;
import unique.packagename.http.SoapRequestAsyncTask;
import unique.packagename.payment.ConstantsUtils;
import unique.packagename.payment.PaymentsObserver;
import unique.packagename.payment.PaymentsProvider;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.number.ChangeNumberFragment;
import unique.packagename.ui.dialog.RegistrationDialog;
import unique.packagename.version.VParameters;
import unique.packagename.widget.LinearListView;

/**
 * Main screen class. It also receives plan-info callbacks from PlanInfoDownloader and the result
 * of ChangeNumberFragment, which it shows when the user must set a phone number before paying on
 * the web.
 */
public class AccountFragmentActivity extends VippieActionBarActivity implements PlanInfoDownloader.IPlanInfoListener, IOnRegistrationBtnListener,  ChangeNumberFragment.OnChangeNumberResult {

    /**
     * The "what" codes for mHandler: MSG_SET_BALANCE carries a formatted balance String in obj,
     * and MSG_GET_BALANCE asks the balance handler for a refresh.
     */
    private static final int MSG_SET_BALANCE = 5;
    private static final int MSG_GET_BALANCE = 10;
    private Context mContext;
    private GooglePay mPay;
    private PaymentsProvider mPaymentProvider;
    /**
     * Created together with the activity so that setupInAppPayments, onStart and onStop all
     * register and unregister the same instance.
     */
    private RechargePaymentsObserver mRechargePaymentsObserver = new RechargePaymentsObserver();

    /**
     * Ids passed to the showDialog/onCreateDialog pair. Each one maps to a blocking dialog whose
     * OK button closes the activity.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SIP_NOT_REGISTERED = 3;
    private LinearListView mRechargeList;
    private TextView mWebPaymentRow;
    private TextView mGetMoreRow;
    private LinearLayout mBonusSection;
    private LinearLayout mBonusItemsSection;
    private TextView mBonusEmpty;
    private TextView mPlanText;
    private LinearLayout mPlanRow;
    /**
     * The last balance text that was shown. onPlanInfo keeps it so it can redraw the balance and
     * plan row together without waiting for a new balance.
     */
    private String mBalance = "";
    /**
     * Empty until onPlanInfo sets it. The plan row stays hidden while this is empty.
     */
    private String mRemainingMinutes = "";
    private TextView mBalanceText;

    private View mTopbar;
    /**
     * Used as a format argument in the cannot-connect dialog message. No code here assigns it.
     */
    private String mAccountType;
    private IBalanceHandler mBalanceHandler;
	private ProgressDialog pDialog;
	private LinearLayout mPlans;
	private LinearLayout mNumbers;
	private LinearLayout mRates;
	private LinearLayout mDistributorServices;
	private LinearLayout mSpecialServices;
	private LinearLayout mVoucher;
	private LinearLayout mTransfer;
	private TextView mOffers;
	private LinearLayout mMobileTopUp;
    /**
     * Set in onPlanInfo and read by the plan row's click handler. The row only becomes clickable
     * after onPlanInfo has set mRemainingMinutes.
     */
    private Plan mPlan = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.recharge_list);
	    mContext = this;
	    // The bind happens before the widgets are set up, but mService only becomes usable later,
	    // when onServiceConnected runs.
	    initGooglePay();
	    initLayoutWidgets();
	    // The three flag methods at the end of the class return fixed values. As they stand, only
	    // the web-payments branch runs.
	    if(inAppPaymentsEnabled()) {
	        setupInAppPayments();
	    } else if (webPaymentsEnabled()) {
	        setupWebPayments();
	    } else if (webPaymentsDisabled()){
	        disabledWebPayments();
	    }
        setupGetMoreBonus();
	    
	    // Fetches the recharge amounts in every case, whichever payment branch was taken, and
	    // shows the progress dialog until the response arrives.
	    mPay.queryForItems();
	}

    private void initGooglePay() {
        mPay = new GooglePay();
        // Explicit bind intent for the Play billing service. Setting the package restricts the
        // bind to the Play Store app.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The binding goes through the application context, so unbind must use the same context.
        // BIND_AUTO_CREATE starts the service if it is not already running.
        boolean res = getApplicationContext().bindService(serviceIntent, mPay.mServiceConn, Context.BIND_AUTO_CREATE);
        Log.d("RechargeActivity google service bind result: " + res);
    }

    @Override
    public void onResume() {
        super.onResume();
    
        // Runs on every resume, so the bonus section is hidden again each time the screen comes
        // back.
        checkBonus();
    }
    
	private void setupWebPayments() {
        mWebPaymentRow.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               // Checks for a connection first, then for a phone number in the profile. Without a
               // number, the user is offered the change-number screen instead of the payment page.
               if (!VippieApplication.internetConnectionAvailable()) {
                   Toast.makeText(getContext(), R.string.did_communication_error, Toast.LENGTH_LONG).show();
               }else {
                   if(isNumerPhoneSet()) {
                       openWebPayments();
                   } else {
                       showSetAccountDialog(R.string.recharge_set_number);
                   }
               }
           } 
        });
	}

	private boolean isNumerPhoneSet() {
	    // Treats both a null and an empty phone as not set.
	    return !TextUtils.isEmpty(UserProfileProvider.getMyProfile().getPhone());
	}
	
	private void showSetAccountDialog(int msgId) {
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setIcon(android.R.drawable.stat_sys_warning)
	             .setMessage(msgId)
	             .setCancelable(true)
	             .setPositiveButton(R.string.registration_go, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int which) {
	                     // The fragment replaces the whole content view and is tagged with its
	                     // class name. onBackPressed finds it by that tag.
	                     ChangeNumberFragment changeNumberFragment = new ChangeNumberFragment();
	                     FragmentManager fragmentManager = getSupportFragmentManager();
	                     FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	                     fragmentTransaction.replace(android.R.id.content, changeNumberFragment, ChangeNumberFragment.class.getSimpleName());
	                     fragmentTransaction.commit();
	                 }
	             })
	             .setNegativeButton(R.string.feedback_email_alert_cancel, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialogInterface, int i) {
	                 }
	             });
	      builder.show();
	}
	
	private void disabledWebPayments() {
        mWebPaymentRow.setVisibility(View.GONE);
    }
	
    private void openWebPayments() {
        // Every web destination opens TopUpPopUp. The KEY_SHOW extra picks which page it shows.
        startActivity(new Intent(this, TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_RECHARGE));
    }
	
    private void openWebVoucher() {
        startActivity(new Intent(this, TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_VOUCHER));
    }
    
    private void openWebPlans() {
        startActivity(new Intent(this, TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_PLANS));
    }
    

    
    private void setupInAppPayments() {
        // In-app payments need an active SIP registration. Without one, the user gets a blocking
        // dialog and no payment provider is created, so onStart, onStop and onDestroy skip it.
        if(!VippieApplication.getSipManager().isRegistered()) {
            showDialog(DIALOG_SIP_NOT_REGISTERED);
            return;
        }
        mPaymentProvider = FeaturesManager.getInstance().getPaymentsProvider(this);
        mPaymentProvider.registerObserver(mRechargePaymentsObserver);
        // The observer is registered before setAction and isPaymentsSupported, so the provider can
        // report support through onPaymentSupported.
        mPaymentProvider.setAction(PaymentsProvider.PaymentAction.RECHARGE);
        if(!mPaymentProvider.isPaymentsSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
    }

	private void setupGetMoreBonus() {
        mGetMoreRow.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
              openGetMoreWebsite(mContext);
           } 
        });
	}
	
	/**
	 * Static so that other screens can open the bonus page with any Context.
	 */
	public static void openGetMoreWebsite(Context context) {
	    context.startActivity(new Intent(context, BonusGetActivity.class));
	}
	
	/**
	 * Built without an explicit Looper, so it handles messages on the thread that creates the
	 * activity. Listener callbacks go through it so that views are changed on that thread.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_BALANCE:
                    String balance = (String) msg.obj;	      
                    prepareBalanceAndSet(balance);
                    break;
                case MSG_GET_BALANCE:
                    // Reads the handler again from FeaturesManager instead of using
                    // mBalanceHandler. A refreshed balance later comes back through
                    // mBalanceListener.onBalance as MSG_SET_BALANCE.
                    IBalanceHandler handler = VippieApplication.getFeaturesManager().getBalanceHandler();
                    if(handler != null) {
                        handler.check(getContext(), IBalanceHandler.OnAction.REFRESH);
                    }
            }
        }
    };

	private void prepareBalanceAndSet(String balance) {
        // Saves the raw text first so that onPlanInfo can call this method again with the same
        // balance.
        mBalance = balance;
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        
        SpannableString s = new SpannableString(balance);
        // Low-density screens show the text unscaled. Medium density gets a span over the range 0
        // to 0, which covers no characters, so the text also stays at normal size. Every higher
        // density scales the whole text by 1.2.
        if(metrics.densityDpi > DisplayMetrics.DENSITY_LOW) {
            s = new SpannableString(balance);
            if(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                s.setSpan(new RelativeSizeSpan(0.7f), 0, 0, 0); // set size
            } else {
                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
                s.setSpan(sizeSpan, 0, s.length(), 0); // set size
            }
        }
        
 
        // The plan row appears only after onPlanInfo has supplied minutes. Each call sets a new
        // click listener, which replaces the previous one.
        if(!TextUtils.isEmpty(mRemainingMinutes)) {
            mPlanRow.setVisibility(View.VISIBLE);
            mPlanRow.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!VippieApplication.internetConnectionAvailable()) {
                        Toast.makeText(getContext(), R.string.did_communication_error, Toast.LENGTH_LONG).show();
                    }else {
                        if(isNumerPhoneSet()) {
                            getPlanInfoDialog(AccountFragmentActivity.this, mPlan).show();
                        } else {
                            showSetAccountDialog(R.string.recharge_set_number);
                        }
                    }
                }
            });
            mPlanText.setText(mRemainingMinutes);
        }
        mBalanceText.setText(s);
	}
	
    private RegistrationDialog getPlanInfoDialog(Activity activity, Plan plan) {
        RegistrationDialog dialog = new RegistrationDialog(activity);
        View dialogView = dialog.setMainViewRes(R.layout.plans_dialog_info);
        TextView text = (TextView) dialogView.findViewById(R.id.plans_dialog_text);
        // The regex drops every character except digits and dots from the remaining-time text, so
        // "45 min" becomes "45" before it goes into the message with the plan name and expiry
        // date.
        text.setText(activity.getString(R.string.plans_dialog_info, plan.getTimeFormattedLeft().replaceAll("[^\\d.]", ""), plan.getName(), plan.getExpiredDate()));
        // Hides the dialog's go button, so the dialog only shows information.
        dialog.setGoButtonVisibile(false);
        
        return dialog;
    }

    private void setupBonus(CopyOnWriteArrayList<BonusItem> bonus) {
       // Clears the old rows first so that repeated onBonus callbacks replace the list instead of
       // adding to it.
       mBonusItemsSection.removeAllViews();
       
       LayoutInflater l = getLayoutInflater();
       for(BonusItem item : bonus) {
            // Each bonus gets its own inflated row with its description and minutes left. With no
            // parent passed to inflate, the row's layout params come from addView.
            View v = l.inflate(R.layout.bonus_list_row, null);
            TextView date = (TextView) v.findViewById(R.id.bonus_min_desc);
            TextView minLeft = (TextView) v.findViewById(R.id.bonus_min_left);
            date.setText(item.description);
            minLeft.setText(getString(R.string.account_left, String.valueOf(item.minutes)));
            mBonusItemsSection.addView(v);
       }
       
       // An empty list shows the empty-text view in place of rows.
       if(bonus.size() > 0) {
           mBonusEmpty.setVisibility(View.GONE);
       } else {
           mBonusEmpty.setVisibility(View.VISIBLE);
       }
    }
    
    private void initLayoutWidgets() {
        mTopbar = findViewById(R.id.top_bar);
        // The layout's top bar is always hidden on this screen.
        mTopbar.setVisibility(View.GONE);

        mRechargeList = (LinearListView) findViewById(R.id.recharge_list);
        mRechargeList.setVisibility(View.VISIBLE);
    	mWebPaymentRow = (TextView) findViewById(R.id.row_web_payments);
        mWebPaymentRow.setVisibility(View.VISIBLE);
    	mGetMoreRow = (TextView) findViewById(R.id.row_get_more);
    	mBonusSection = (LinearLayout) findViewById(R.id.bonus_section);
        mBonusItemsSection = (LinearLayout) findViewById(R.id.bonus_items_section);
    	mBonusEmpty = (TextView) findViewById(R.id.bonus_empty_text);
    	
    	mPlanRow = (LinearLayout)findViewById(R.id.recharge_plans_value_section);
        mPlanText = (TextView)findViewById(R.id.recharge_plans_value);

    	mBalanceText = (TextView) findViewById(R.id.recharge_balance);
    	
        mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
        if(mBalanceHandler != null) {
            // The listener is registered before the refresh request below, so the refreshed
            // balance is delivered here. The cached balance, if there is one, is shown right away.
            mBalanceHandler.registerListener(mBalanceListener);
            Balance balance = mBalanceHandler.getCurrentBalance();
            if(balance != null) {
                 mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
            }
        }
        mHandler.sendEmptyMessage(MSG_GET_BALANCE);
        
        // Fetches the plan asynchronously. The answer arrives through onPlanInfo, which redraws
        // the balance area.
        new PlanInfoDownloader(this, this).getNewestPlanMinutes();
        
        mPlans = (LinearLayout)findViewById(R.id.row_plans);
        mNumbers = (LinearLayout)findViewById(R.id.row_numbers);
        mRates = (LinearLayout)findViewById(R.id.row_rates);
        mSpecialServices = (LinearLayout)findViewById(R.id.row_special_services);
        mDistributorServices = (LinearLayout)findViewById(R.id.row_distributor_services);
        
        mVoucher = (LinearLayout)findViewById(R.id.row_refill);
        mTransfer = (LinearLayout) findViewById(R.id.row_transfer);
        mMobileTopUp = (LinearLayout) findViewById(R.id.row_mobile_topup);
        mOffers = (TextView) findViewById(R.id.offers);

        // Each setup method decides whether its row is visible and what it opens when tapped. The
        // transfer and mobile top-up rows follow VParameters flags.
        setupNumbersRow();
        setupPlansRow();
        setupRatesRow();
        setupSpecialServices();
        setupDistributorServices();
        setupTransfer();
        setupMobileTopUp();
        setupVoucherRow();
        setupOffersLabel();
    }


	
	private void checkBonus(){
		
	    // The bonus section is always hidden here. setupBonus still fills its rows whenever bonus
	    // data arrives.
	    mBonusSection.setVisibility(View.GONE);
		
	}
	private void setupOffersLabel() {
        mOffers.setVisibility(View.VISIBLE);
	}
	private void setupPlansRow() {
		mPlans.setVisibility(View.VISIBLE);
		mPlans.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_PLANS));
			}
		});
	}

	private void setupNumbersRow() {
		mNumbers.setVisibility(View.GONE);
	}
	
	private void setupRatesRow() {
		mRates.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        openRatesWebView();
			}
		});
		
	}
	
	private void setupSpecialServices() {
		mSpecialServices.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSpecialServicesWebView();
			}
		});
	}
	
	private void setupDistributorServices() {
		mDistributorServices.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openDistributorServicesWebView();
			}
		});
	}
	
	private void setupTransfer () {
	    // Visibility follows the build flag, but the click listener is set in either case.
	    mTransfer.setVisibility(VParameters.TRANSFER_ENABLED ? View.VISIBLE : View.GONE);
	    mTransfer.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            startActivity(new Intent(mContext, TransferActivity.class));
	        }
	    });
	}

	private void setupMobileTopUp() {
	    mMobileTopUp.setVisibility(VParameters.MOBILE_TOP_UP_ENABLE ? View.VISIBLE : View.GONE);
	    mMobileTopUp.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            startActivity(new Intent(mContext, MobileTopUpActivity.class));
	        }
	    });
	}
	
	private void setupVoucherRow() {
		mVoucher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_VOUCHER));
			}
		});
		
	}
    
    private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

        @Override
        public void onBalance(Balance balance) {
            // Passes only the formatted text through mHandler. The Balance object itself is read
            // again from mBalanceHandler when a purchase is requested.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));            
        }

        @Override
        public void onBonus(final CopyOnWriteArrayList<BonusItem> bonus) {
            // Posted so that setupBonus changes the views on mHandler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupBonus(bonus);
                }
            });
            
        }

        @Override
        public void onError() {
           
        }
    };
    
    /**
     * Builds the Play product id from the tapped amount and the currency of the current balance.
     * It returns without doing anything if the list has no adapter yet, the position has no item,
     * or no balance is known.
     */
    private void requestPurchaseOnItemClick(int position) {
        ChargeAmountsAdapter adapter = (ChargeAmountsAdapter) mRechargeList.getAdapter();
        if(adapter == null) {
            return;
        }
        
        RechargeAmount item = adapter.getItem(position);
        if(item == null) {
            return;
        }
        
        Balance balance = mBalanceHandler.getCurrentBalance();
        if(balance == null) {
            return;
        }
        
        Log.d("AccountFragmentActivity Purchase id: " +item.getProductId(balance.getCurrencyCode()));
        // Starts BuyItemAsyncTask, which gets a transaction id from the server before it asks Play
        // for the buy intent.
        mPay.buyItem(item.getProductId(balance.getCurrencyCode()));
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Registers the observer each time the activity becomes visible and unregisters it in
        // onStop, so payment callbacks only reach a visible screen.
        if(mPaymentProvider != null) {
            mPaymentProvider.registerObserver(mRechargePaymentsObserver);
        }
        
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mPaymentProvider != null) {
            mPaymentProvider.unregisterObserver();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if(mBalanceHandler != null) {
            // Set to null so that later code in this instance sees no handler.
            mBalanceHandler.unregisterListener(mBalanceListener);
            mBalanceHandler = null;
        }
        if(mPaymentProvider != null) {
            // Releases the provider created in setupInAppPayments. If SIP was not registered, the
            // provider was never created and this is skipped.
            mPaymentProvider.close();
        }
        
        // dismissProgressDialog skips a finishing screen, so the dialog goes with the screen here
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            return createDialog(getString(R.string.billing_cannot_connect_title),
                    getString(R.string.billing_cannot_connect_message, mAccountType));
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            return createDialog(getString(R.string.billing_not_supported_title),
                    getString(R.string.billing_not_supported_message));
        case DIALOG_SIP_NOT_REGISTERED:
            return createDialog(getString(R.string.billing_not_supported_title),
                    getString(R.string.regstate_default_error));
        default:
            return null;
        }
    }
    
    private void showProgressDialog() {
        // Creates at most one dialog per activity instance. While pDialog is set, later calls do
        // nothing.
        if(pDialog == null){
            pDialog = ProgressDialog.show(getContext(),null, getString(R.string.callback_message_connecting));
        }
    }

    private void dismissProgressDialog() {
        // Dismisses only while the activity is not finishing. A finishing activity leaves the
        // dialog to onDestroy.
        if (pDialog != null && pDialog.isShowing()) {
            if(!isFinishing()){
                pDialog.dismiss();
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {   
        // 1001 is the request code that BuyItemAsyncTask passes to startIntentSenderForResult.
        if (requestCode == 1001) {

            // Play returns the purchase JSON and its signature as extras. Both go to the server
            // unchanged for verification.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");


            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // The purchase token from the JSON is what consumePurchase needs after the
                    // server has accepted the purchase.
                    final String purchaseToken = jo.getString("purchaseToken");

                    final String currData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    // runInSyncMode blocks, so finalization runs on its own thread instead of the
                    // UI thread. Consuming the purchase lets the same in-app item be bought again,
                    // so it is consumed only once the server has credited it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The purchase is consumed only if the server returned at least one
                            // accepted notification id.
                            if (!finalizeTransactionOnRemoteServer(currData, dataSignature).isEmpty()) {
                                mPay.consumePurchase(purchaseToken);
                            }
                        }
                    }).start();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Runs the two steps of starting a purchase: a blocking call to the server for a transaction
     * id off the UI thread, then the Play buy intent on the UI thread. The SKU is passed through
     * unchanged as the result.
     */
    protected class BuyItemAsyncTask extends AsyncTask<String, String, String> {
        /**
         * Stays -1 if the server call throws, and that value is then sent as the payload.
         */
        long safeCode = -1;
        @Override
        protected String doInBackground(String... params) {
            try {
                // Calls the server synchronously, which is why this step runs in doInBackground.
                safeCode = mPay.getTransactionIdFromOwnServer();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            
            Bundle buyIntentBundle;
            try {
                // Billing API version 3 with item type "inapp". The server transaction id goes in
                // as the developer payload, as a string.
                buyIntentBundle = mPay.mService.getBuyIntent(3, getPackageName(),
                        s, "inapp", ""+safeCode);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                // no purchase flow: Play answered RESPONSE_CODE (e.g. 3, billing unavailable), nothing was paid
                Toast.makeText(mContext, R.string.billing_not_supported_message, Toast.LENGTH_LONG).show();
                return;
            }
            // The result comes back in onActivityResult with request code 1001.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0); 
            } catch (Exception e) {
                 e.printStackTrace();
            }  
        }
    }
    
    /**
     * Sends one purchase and its signature to the server and blocks until it answers, so it must
     * run off the UI thread. It returns the notification ids of the results with status "0". For
     * example, results with statuses "0" and "2" give a list of one id. An empty list means the
     * purchase must not be consumed.
     */
    private List<String> finalizeTransactionOnRemoteServer(String purchaseData, String signature) {
        List<String> receivers = new ArrayList<String>();
        
        HttpActionResponse response = new FinalizeTransactionTask(this).runInSyncMode(new GooglePaymentFinalize(purchaseData, signature));
        
        if(HttpActionResponse.Status.OK.equals(response.getStatus())) {
            String[] results = response.getResults();
            // An OK response with no results returns an empty list and does not refresh the
            // balance.
            if(results == null) {
                return receivers;
            }
            
            // Refreshes the balance as soon as the server answers OK, whatever the status of each
            // result.
            mBalanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
            
            JSONObject json;
            try {
                // Each result is a JSON string with status, notificationId and orderId. Failed
                // results also carry a message. A parse error stops the loop but keeps the ids
                // already collected.
                for (String string : results) {
                    json = new JSONObject(string);

                    String status = json.getString("status");
                    String notifyId = json.getString("notificationId");
                    String orderId = json.getString("orderId");
                    if ("0".equals(status)) {
                        receivers.add(notifyId);
                        Log.d(String.format("BillingService.FinalizeTransaction OK, will send notification to Google Checkout for product orderId:%s, notificationId:%s", orderId, notifyId));
                    } else {
                        String reason = json.getString("message");
                        Log.d(String.format("BillingService.FinalizeTransaction FAIL, product will not notify orderId:%s, notificationId:%s status:%s reason:%s",
                                orderId, notifyId, status, reason));
                    }
                }
                
            } catch (JSONException e) {
                Log.e("BillingService: problem with parsing response", e);
            }
        } else {
            // A failed request still refreshes the balance, so the screen matches the server
            // either way.
            mBalanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
            Log.w("BillingService.FinalizeTransaction FAILED");
        }

        return receivers;
    }

    @Override
    public void onPause() {
        // Unbinds only when the activity is really finishing, not on every pause. The try block
        // keeps an unbind error from stopping onPause.
        if( isFinishing() && mPay != null ) {
            try {
                mPay.unbind();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  
        super.onPause();
    }
    
    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK closes the activity. A
     * null title leaves the dialog without a title.
     */
    private Dialog createDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        return builder.create();
    }

    /**
     * Shows one recharge amount per row. Each row's click goes to requestPurchaseOnItemClick with
     * its position.
     */
    class ChargeAmountsAdapter extends ArrayAdapter<RechargeAmount> {
        
        private final RechargeAmount[] mAmountsArray;
        
        public ChargeAmountsAdapter(Context context, int resource, RechargeAmount[] array) {
            super(context, resource, array);
            // Keeps its own reference to the array because getView reads items from it directly by
            // position.
            mAmountsArray = array;
            
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a row only when there is no view to reuse. A reused row is filled again
            // below.
            if(convertView == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                view = vi.inflate(R.layout.recharge_list_row, null);
            }

            if(mAmountsArray == null) {
                return view;
            }
            RechargeAmount item = mAmountsArray[position];
            if(item != null) {
                TextView desc = (TextView) view.findViewById(R.id.recharge_row_desc);
                TextView value = (TextView) view.findViewById(R.id.recharge_row_value);
                ImageView valueIcon = (ImageView) view.findViewById(R.id.row_value_bg);
                // Rows with an amount get the entry text, the amount and a background image. Rows
                // with only a description get that text. Rows with neither are left blank.
                if(item.getAmount() != null) {
                    desc.setText(getText(R.string.recharge_entry_text));
                    value.setText(Money.getFormatedValueCurrency(VALUE_WITH_CURR.format(item.getAmount())));
                    valueIcon.setImageDrawable(getValueBgForPosition(position));
                } else if (item.getDescription() != null) {
                    desc.setText(item.getDescription());
                    value.setText("");
                } else {
                    desc.setText("");
                    value.setText("");
                }
            }
                
            // The listener is set every time the row is bound, so a reused row always buys the
            // item at its current position.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                   requestPurchaseOnItemClick(position);
                }
            });
            return view;
        }
        
        private static final int VALUE_BG_IMAGES_AMOUNT = 5;
        public Drawable getValueBgForPosition(int index) {
            Drawable d;
            // The background images repeat every five rows. For example, position 7 gives 7 % 5 =
            // 2, which is buy2.
            switch (index % VALUE_BG_IMAGES_AMOUNT) {
            case 0:
                d = getResources().getDrawable(R.drawable.buy);
                break;
            case 1:
                d = getResources().getDrawable(R.drawable.buy1);
                break;
            case 2:
                d = getResources().getDrawable(R.drawable.buy2);
                break;
            case 3:
                d = getResources().getDrawable(R.drawable.buy3);
                break;
            case 4:
                d = getResources().getDrawable(R.drawable.buy4);
                break;
            default:
                d = getResources().getDrawable(R.drawable.buy);
            }
            return d;
        }
    }
    
    
    /**
     * The "0" pattern prints no decimals, so an amount of 12.0 is shown as "12" before Money adds
     * the currency.
     */
    private static final DecimalFormat VALUE_WITH_CURR = new DecimalFormat("0");
    private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");
    
    /**
     * Holds the connection to the Play billing service and the purchase actions. Inner classes use
     * mService once onServiceConnected has set it.
     */
    public class GooglePay {

        /**
         * Null before the service connects and again after it disconnects. Calls made in those
         * periods fail inside their catch blocks.
         */
        public IInAppBillingService mService;

        ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                    IBinder service) {
                // Once the service connects, this checks for purchases the user already owns, so
                // purchases that were never consumed are finalized and consumed.
                mService = IInAppBillingService.Stub.asInterface(service);
                queryForPurchases();
            }
        };
        
        public void queryForItems() {
            // Shows the progress dialog. GetRechargeAmountListSoapRequest dismisses it when the
            // response comes back.
            showProgressDialog();
            new GetRechargeAmountListSoapRequest(AccountFragmentActivity.this).execute();
        }
        
        public void buyItem(String skuId) {
    	    new BuyItemAsyncTask().execute(skuId);
        }

    	public void unbind() {
    	     // Unbinds only after a connection was made, since mService is set only in
    	     // onServiceConnected.
    	     if (mService != null) {
    	         // bound through the application context, so unbind through it too
    	         getApplicationContext().unbindService(mServiceConn);
    	    }
        }
    	 
        
        public void queryForPurchases() {         
            try {

                // The null continuation token asks for the first page of owned in-app items. Each
                // owned item is handled like a new purchase.
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), 
                    "inapp", null);

                int response = ownedItems.getInt("RESPONSE_CODE");
                // Response code 0 means success. The data list and the signature list match up by
                // index.
                if (response == 0) {
                    ArrayList<String> purchaseDataList = 
                       ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = 
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        final String purchaseData = purchaseDataList.get(i);
                        final String signature = signatureList.get(i);
                         JSONObject jo = new JSONObject(purchaseData);
                         final String purchaseToken = jo.getString("purchaseToken");
                        // Each purchase is finalized on its own thread because the server call
                        // blocks. It is consumed only after the server accepts it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!finalizeTransactionOnRemoteServer(purchaseData, signature).isEmpty()) {
                                    consumePurchase(purchaseToken);
                                }
                            }
                        }).start();
                    }
                }
    
          } catch (Exception e) {
              e.printStackTrace();        
          }
        }
        
        /**
         * Runs on its own thread so the blocking billing call never runs on the UI thread,
         * whichever thread calls this method.
         */
        public void consumePurchase(final String purchaseToken) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        mService.consumePurchase(3, getPackageName(), purchaseToken);                   
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
            }.start();
        }
        
        /**
         * Used only through runInSyncMode, so its asynchronous result callback has nothing to do.
         */
        class GetTransactionIdTask extends HttpRequestAsyncTask {

            public GetTransactionIdTask(Context context) {
                super(context);
            }

            @Override
            public void onResponseResult(HttpActionResponse response) {
            }
            
        }
        
        /**
         * Blocks on the server's payment-id action. It returns the id only when the status is OK
         * and there is exactly one result, parsed as a long. In every other case it throws
         * RemoteException.
         */
        protected long getTransactionIdFromOwnServer() throws RemoteException {
            
            HttpActionResponse response = new GetTransactionIdTask(AccountFragmentActivity.this).runInSyncMode(HttpAction.GooglePaymentId);
            
            if(!HttpActionResponse.Status.OK.equals(response.getStatus())) {
                Log.w("BillingService.GetPurchaseInformation Cannot get TransactionId from remote server");
                throw new RemoteException();
            }
            
            String[] result = response.getResults();
            long l;
            if(result != null && result.length == 1 ) {
                
                l = Long.parseLong(result[0]);
                Log.d(String.format("BillingService.GetPurchaseInformation Received unique transactionId: %d from remote server", l));
                return l;
            }
            
            Log.w("BillingService.GetPurchaseInformation Empty transaction Id");
            throw new RemoteException();
        }      
    }

    /**
     * Fetches the recharge amounts and sets them as the list adapter when the response arrives.
     * queryForItems and the payments observer both start it.
     */
    class GetRechargeAmountListSoapRequest extends SoapRequestAsyncTask {
    
        private SoapAction action = new SoapAction.ChargeAmountsSoapAction();
        
        public GetRechargeAmountListSoapRequest(Context context) {
            super(context);
        }

        @Override
        public void onResponseResult(SoapActionResponse response) {
            // Dismisses the dialog before checking the status, so the spinner closes on failure
            // too.
            dismissProgressDialog();
            if(response.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
                 // The same action object that built the request parses its response into the
                 // array of amounts.
                 RechargeAmount[] amounts = (RechargeAmount[]) action.parseResponse(response.getResponse());
                 Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: OK : %s", Arrays.toString(amounts)));
                 mRechargeList.setAdapter(new ChargeAmountsAdapter(AccountFragmentActivity.this, R.layout.recharge_list_row, amounts));
             }else {
                 Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: FAILED"));
             } 
        }

        @Override
        public SoapAction getRequest() {
            return action;
        }
        
    }
    
    class RechargePaymentsObserver implements PaymentsObserver {

        private RechargePaymentsObserver() {
        }

        @Override
        public void onPaymentSupported(boolean isSupported) {
            // When payments are supported, this starts another amount request with its own
            // progress dialog. When they are not, it shows the blocking not-supported dialog.
            if(isSupported) {
                showProgressDialog();
                new GetRechargeAmountListSoapRequest(AccountFragmentActivity.this).execute();
            }else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseResponse(ConstantsUtils.PurchaseState status) {
            Log.d(String.format("RechargeActivity: Purchase finished with state: %s", status.name()));
        }
    }
    /**
     * Like GetTransactionIdTask, it is only run with runInSyncMode, so its callback stays empty.
     */
    class FinalizeTransactionTask extends HttpRequestAsyncTask {

        private HttpAction mAction;

        public FinalizeTransactionTask(Context context) {
            super(context);
        }

        @Override
        public void onResponseResult(HttpActionResponse response) {
            
        }
    }
    
    @Override
    public String getName() {
        return getString(R.string.account_title);
    }

    @Override
    public void onRegistrationTypeChangeClicked() {
    }

    @Override
    public void onRegistrationZeroStep(int which) {
    }
    
    private void setNumberValidClickListener() {
        // Replaces the click listener set in setupWebPayments with one that no longer checks the
        // connection or the phone number.
        mWebPaymentRow.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               openWebPayments();
           } 
        });
    }

    /**
     * Called by ChangeNumberFragment once a number is set. It goes straight on to the web payment
     * the user asked for.
     */
    @Override
    public void onChangeNumberSuccess(String profileName) {
        setNumberValidClickListener();
        openWebPayments();
    }
    
    private void openRatesWebView() {
        startActivity(new Intent(this, TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_RATES));
    }
    private void openSpecialServicesWebView() {
        startActivity(new Intent(this, TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_SPECIAL_SERVICES));
    }
    private void openDistributorServicesWebView() {
        startActivity(new Intent(this, TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_DISTRIBUTOR_SERVICES));
    }
    
    @Override
    public void onBackPressed() {
        // While the change-number fragment is in place, back is sent to it and not to the
        // activity. If the fragment is added but not visible, back does nothing.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ChangeNumberFragment changeNumberFragment = (ChangeNumberFragment) fragmentManager.findFragmentByTag(ChangeNumberFragment.class.getSimpleName());
        if(changeNumberFragment != null) {
            if(changeNumberFragment.isAdded() && changeNumberFragment.isVisible()) {
                changeNumberFragment.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPlanInfo(String minutesLeft, int planId, Plan plan) {
        mRemainingMinutes = minutesLeft;
        mPlan = plan;
        prepareBalanceAndSet(mBalance);
    }
    
    /**
     * These three fixed flags decide which payment setup onCreate runs. In-app comes first, then
     * web, then disabled.
     */
    private boolean inAppPaymentsEnabled() {
        return false;
    }
    
    private boolean webPaymentsDisabled() {
        return false;
    }
    
    private boolean webPaymentsEnabled() {
        return true; 
    }
}
