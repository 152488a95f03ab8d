/*
 * Shows call and SMS rates for a country picked from a spinner. onCreate first builds the widgets,
 * which attaches the spinner listener and preselects the country matching the SIM's ISO code, then
 * sets label visibility, then creates the RatesProvider. Each selection extracts the dialling
 * prefix from the chosen entry and asks the provider for that country's rates. Results come back
 * through the IRatesProvider callback, are posted to the main-thread handler, and fill both list
 * adapters before the labels are shown or hidden to match. mCurrentPosition and mCurrentCC hold
 * the latest selection and are reset to 0 and empty when nothing is selected.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.registration.CountryAdapter;

public class RatesActivity extends VippieActionBarActivity {
	
	/**
	 * With AUTO_LOAD true every selection loads rates; if it were false, only selections made
	 * while firstStart is still set (before the first rates arrive) would load.
	 */
	private static final boolean AUTO_LOAD = true;

	private TextView mCallRatesLabel;
	private TextView mSmsRatesLabel;
	
	private unique.packagename.widget.LinearListView mCallRates;
	private unique.packagename.widget.LinearListView mSmsRates;
	
	private RatesListAdapter mCallRatesAdapter;
	private RatesListAdapter mSmsRatesAdapter;
	
	private Spinner mCountriesSpinner;
	private CountryAdapter mCountriesAdapter;
	private ProgressBar mCountriesProgress;
	
	/**
	 * Created along with the activity on the main thread, so work posted to it runs where views
	 * may be touched.
	 */
	private Handler mHandler = new Handler();
	private RatesProvider mRatesProvider;
	
	private Context mContext;
	
	private int mCurrentPosition = 0;
	private String mCurrentCC = "";
	
	/**
	 * Cleared by handleRates once the first set of rates has been shown.
	 */
	private boolean firstStart = true;
	
	@Override
	public String getName() {
		return getString(R.string.account_rates);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.rates_activity);
		mContext = this;
		initRatesWidets();
		setupRatesLabels();
		setupRatesProvider();
	}

    private void initRatesWidets() {
    	mCallRatesLabel = (TextView)findViewById(R.id.rates_call_rates);
    	mSmsRatesLabel = (TextView)findViewById(R.id.rates_sms_rates);
    	mCountriesSpinner = (Spinner)findViewById(R.id.rates_country_spiner);
    	mCallRates = (unique.packagename.widget.LinearListView)findViewById(R.id.rates_cr);
    	mSmsRates = (unique.packagename.widget.LinearListView)findViewById(R.id.rates_sr);
    	
    	mCountriesAdapter = new CountryAdapter(this);
    	mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			Log.e("RechargeActivity: on spiner item" + String.valueOf(position));
    			// mCurrentPosition must be set before getChosenCountryPrefix runs, since that
    			// method reads the entry at this position.
    			mCurrentPosition = position;
    			mCurrentCC =  getChosenCountryPrefix();
				if (AUTO_LOAD || firstStart) {
   					getRates(mCurrentCC);
   				}
    		}    
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
				mCurrentPosition = 0;
				mCurrentCC =  "";
    		}
    	});
    	mCountriesSpinner.setAdapter(mCountriesAdapter);
    	
    	// Preselection runs after the adapter is set, because findCountryPosByIso scans the
    	// adapter's entries.
    	setCurrentCountry();
    	
    	mCountriesProgress = (ProgressBar)findViewById(R.id.rates_country_progress);  	
     	mCallRatesAdapter = new RatesListAdapter(this);
    	mCallRates.setAdapter(mCallRatesAdapter);
    	
    	mSmsRatesAdapter = new RatesListAdapter(this);
    	mSmsRates.setAdapter(mSmsRatesAdapter);
    	
	}
	
	private void setupRatesLabels() {
		// Called once in onCreate and again after every rates update, so a label is shown only
		// while its list has entries.
		if (mCallRatesAdapter.isEmpty()) {
			mCallRatesLabel.setVisibility(View.GONE);
		} else {
			mCallRatesLabel.setVisibility(View.VISIBLE);
		}
		if (mSmsRatesAdapter.isEmpty()) {
			mSmsRatesLabel.setVisibility(View.GONE);
		} else {
			mSmsRatesLabel.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void handleRates(RateEntries entries) {
		mCallRatesAdapter.setEntries(entries.getCallRatesList());
		mCallRatesAdapter.notifyDataSetChanged();
		mSmsRatesAdapter.setEntries(entries.getSmsRatesList());
		mSmsRatesAdapter.notifyDataSetChanged();
		setupRatesLabels();
		// From here on only AUTO_LOAD decides whether a new selection fetches rates.
		firstStart = false;
	}

	private void setupRatesProvider() {
		
		IRatesProvider providerHandler = new IRatesProvider() {
			
			@Override
			public void onRates(final RateEntries entries) {
				// The provider may call back from any thread; posting to mHandler moves the
				// adapter updates onto the main thread.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						handleRates(entries);
					}
				});
			}

			@Override
			public void onIsoListReady(Set<String> isoList) {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
					}
				});
				
			}
		};
		
		mRatesProvider = new RatesProvider(this);
		mRatesProvider.setRatesProvider(providerHandler);
	}
	
	private void getRates(String country) {
		// The provider is created only in setupRatesProvider, which onCreate runs after the
		// spinner listener is attached; until then a rates request is skipped.
		if (mRatesProvider != null) {
			mRatesProvider.provideCountryRates(country);
		}
	}
	
	// Extracts the dialling prefix from an entry like "Name (+48) [PL]"
	private String getChosenCountryPrefix() {
		String val = mCountriesAdapter.getItem(mCurrentPosition).toString();
		// Worked example: for "Poland (+48) [PL]", "(+" is at 7, so start is 9, the ")" is found
		// at 11, and substring(9, 11) returns "48", without the plus sign.
		int start = val.indexOf("(+") + 2;
		int end = val.indexOf(")", start);
		return val.substring(start, end);
	}
	
	private void setCurrentCountry() {
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// The SIM country ISO selects the initial entry; the selection callback then loads that
    	// country's rates.
    	String iso = telephonyManager.getSimCountryIso();
    	int pos = findCountryPosByIso(iso);
    	mCountriesSpinner.setSelection(pos, true);
		
	}
	
    protected int findCountryPosByIso(String iso) {
    	// The ISO code is upper-cased and bracketed, so "pl" matches an entry containing "[PL]";
    	// an empty code or no match selects position 0.
    	if (!iso.equals("")) {
    		for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
    			if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")) {
    				return i;
    			}
    		}
    	}
		return 0;
	}

}
