/*
 * Lets the user pick a server region before signing up by email or username. The spinner is filled
 * from the regions resource. It is preselected from the stored region ISO, or from the SIM country
 * when none is stored. Tapping agree turns the chosen label into an ISO, saves it together with
 * the region's server URL, and starts sign-up. Region matching uses the same bracketed "[ISO]"
 * label text as the country lists.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.settings.SettingsEditor;

public class ChooseLocationActivity extends VippieActionBarActivity
{
    private Spinner mRegionSpinner;
    private CountryAdapter mRegionAdapter;
    private TextView mAgree;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_choose_location);
        setupActionBar();
        setupOnclicks();
    }

    @Override
    public void setupActionBar()
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            setActionBarTitle(getName());
        }
    }

    @Override
    public String getName()
    {
        return getString(R.string.app_name);
    }

    @Override
    public void setActionBarTitle(String title)
    {
        // A null title leaves the current title in place.
        if (title != null)
            getSupportActionBar().setTitle(title);
    }

    private void setupOnclicks()
    {
        mRegionSpinner = (Spinner) findViewById(R.id.registration_region_spiner);
        mRegionAdapter = new RegionsAdapter(this);
        mRegionSpinner.setAdapter(mRegionAdapter);
        // The adapter must be attached before a default can be selected by position.
        selectedRegionByDefault();

        mAgree = (TextView) findViewById(R.id.agree_location);
        mAgree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String regionIso = getRegionIsoFromSpinner();
                storeRegionApiUrl(regionIso);
                startAuthenticationActivity();
            }
        });
    }

    private void startAuthenticationActivity()
    {
        startActivity(SignUpActivity.newInstanceSignUpByEmailOrUsername(this));
    }

    private String getRegionIsoFromSpinner()
    {
        // Turns the displayed label back into an ISO through the adapter.
        return mRegionAdapter.getCountryIsoFromLabel((String) mRegionSpinner.getSelectedItem());
    }

    /**
     * Saves the chosen region in one commit: its ISO uppercased, web_server_url copied from the
     * current region_server_url value, and the provisioning URL cleared. The server provider is
     * reset only after the commit, so it starts over from the saved values.
     */
    private void storeRegionApiUrl(String regionIso)
    {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting("region_iso", regionIso.toUpperCase());
        editor.setSetting("web_server_url", editor.get("region_server_url").getValue());
        editor.setSetting("provisioning_server_url", "");
        editor.commit();
        VippieApplication.getWAServersProvider().reset();
    }

    private void selectedRegionByDefault()
    {
        String region_iso = VippieApplication.getSettings().getRegionIso();
        // A stored region is found by its index in regions_iso, so that array must list ISOs in
        // the same order as the region labels in the spinner. An ISO not in the array leaves the
        // selection unchanged.
        if (TextUtils.isEmpty(region_iso))
        {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)); //gets the current TelephonyManager
            String countryIso = telephonyManager.getSimCountryIso();
            // With no stored region the SIM country is tried. The first entry is used when the SIM
            // ISO is empty or not in the list.
            mRegionSpinner.setSelection(findCountryPosByIso(countryIso), true);
        }
        else
        {
            String[] regions = getResources().getStringArray(R.array.regions_iso);
            for (int i=0; i<regions.length; i++)
                if (regions[i].equals(region_iso))
                {
                    mRegionSpinner.setSelection(i);
                    break;
                }
        }
    }

    /**
     * Same uppercased "[ISO]" search as the registration fragment, but over region labels. It
     * returns 0 when the ISO is empty or not found.
     */
    protected int findCountryPosByIso(String iso)
    {
        if(iso.equals(""))
            return 0;

        for(int i = 0; i < mRegionAdapter.getCount()  ; i++)
            if(mRegionAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                return i;

        return 0;
    }

    @Override
    public boolean isActivityInScopeOfRegisteredUser()
    {
        return false;
    }

    class RegionsAdapter extends CountryAdapter
    {
        public RegionsAdapter(Context context)
        {
            super(context);
        }

        @Override
        protected void loadEntries(Context context)
        {
            // Uses the regions array instead of the country list. If that resource is missing, the
            // adapter gets no entries and the spinner is empty.
            try
            {
                mEntries = context.getResources().getStringArray(R.array.regions);
            }
            catch(Resources.NotFoundException e)
            {
                Log.w("RegistrationActivity error loading country spiner entries: " + e);
                mEntries = new String[0];
            }
        }

        @Override
        public View getDropDownView(int position, View currentView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given and inflates a new row only otherwise.
            if(currentView == null)
                currentView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);

            String country = (String)getItem(position);

            TextView countryName = (TextView)currentView.findViewById(R.id.label);
            countryName.setText(prepareCountryName(country));

            updateFlag(currentView, country);

            return currentView;
        }
    }
}
