/*
 * Shows a radio list of identities the user can present: a "hide my number" entry tied to the user
 * name, the registration phone number, and each DID number fetched from DidOfferProvider. Each
 * resume clears the group and requests the numbers. When onNumbersList posts back through
 * mHandler, the list is rebuilt and one entry is preselected, with its position stored in
 * startDidIndex. On finish, a changed choice is returned as the action string of the result
 * Intent, and the share toggle is saved and uploaded unless the launching Intent hid it.
 */
package unique.packagename.features.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.did.AreaOffer;
import unique.packagename.features.did.CountryOffer;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.did.DidNumber;
import unique.packagename.features.did.DidOfferProvider;
import unique.packagename.features.did.IDidOfferProvider;
import unique.packagename.widget.MainTextView;

public class UserDidNumberActivity extends VippieActionBarActivity {

  /**
   * When true, the share-number container is hidden and finish does not save the toggle.
   */
  private final static String EXTRA_HIDE_VISIBILITY_OPTION = "EXTRA_HIDE_VISIBILITY_OPTION";
  /**
   * Prefixed to every CustomRadioButton text; CustomRadioButton.getText trims it off again.
   */
  private final static String SPACER = "  ";//2 white space chars

  private Context mContext;
  private ListView lvDids;

  /**
   * Buttons in display order: the hide entry (only if the user name is non-empty), the
   * registration number (only if non-empty), then each DID; startDidIndex indexes this list.
   */
  private ArrayList<CustomRadioButton> rb;

  private RadioGroup radioGroup;
  /**
   * Created with the activity, so it is bound to that thread; provider callbacks and dialog
   * handling post their UI work through it.
   */
  private Handler mHandler = new Handler();
  private DidOfferProvider mProvider;
  private String mVippieIdStr;
  private ProgressDialog mProgressDialog;
  /**
   * Position in rb of the preselected entry; handlePickedDisplayname compares the checked button
   * with this one to decide whether the user changed anything.
   */
  private int startDidIndex;
  /**
   * Label of the hide entry; it is also the value matched against in setActualDid and
   * handlePickedDisplayname.
   */
  private String vippieIdDisplayText;

  private ToggleButton mShare;

  public static Intent newInstance(Context context, boolean hideOption) {
    Intent intent = new Intent(context, UserDidNumberActivity.class);
    intent.putExtra(EXTRA_HIDE_VISIBILITY_OPTION, hideOption);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dids_details);
    mContext = this;
    Intent launchingIntent = getIntent();
    boolean hideSharePhoneNumberCheckbox = launchingIntent.getBooleanExtra(EXTRA_HIDE_VISIBILITY_OPTION, false);
    mShare = (ToggleButton) findViewById(R.id.profile_share_your_number_checkbox);
    if (hideSharePhoneNumberCheckbox) {
      findViewById(R.id.profile_share_your_number_container).setVisibility(View.GONE);
    } else {
      // The toggle starts from the stored share flag of the profile.
      mShare.setChecked(UserProfileProvider.getMyProfile().getSharePhone());
    }

    vippieIdDisplayText = getString(R.string.hide_my_number);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume() {
    super.onResume();
    // The group must exist and be empty before numbers arrive. Because onNumbersList posts through
    // mHandler, the rebuild runs after onResume returns, so mVippieIdStr and the listener are
    // already set when setDidsToRadioGroup runs and preselection gets colored.
    setupRadioGroup();
    setupDids();
    setupRadioGroupListener();
  }

  private void setupDids() {
    createDidOfferProvider();
    mProvider.getNumbers();
    IUserProfile profile = UserProfileProvider.getMyProfile();
    mVippieIdStr = profile.getUserName();
  }

  private void setupRadioGroupListener() {
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      // Starts null on each resume, since a new listener is attached every time; it only remembers
      // which button to turn back to grey.
      private RadioButton lastCheckedRb;

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton currentCheckedRb = (RadioButton) group.findViewById(checkedId);
        currentCheckedRb.setTextColor(getResources().getColor(R.color.vippie_red));
        if (lastCheckedRb != null) {
          lastCheckedRb.setTextColor(getResources().getColor(R.color.text_noneditable));
        }
        lastCheckedRb = currentCheckedRb;
      }
    });
  }

  @SuppressWarnings("unused")
  private View.OnClickListener prepareBuyNumberOnClickListener() {
    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startBuyNumberActivity();
      }
    };
    return onClickListener;
  }

  private void startBuyNumberActivity() {
    Intent buyNumberIntent = new Intent(mContext, DidActivity.class);
    startActivity(buyNumberIntent);
  }

  /**
   * The first call creates the group at full width inside the holder; later calls only empty it,
   * so repeated resumes do not duplicate entries.
   */
  private void setupRadioGroup() {
    if (radioGroup != null) {
      radioGroup.removeAllViews();
    } else {
      LinearLayout radioGroupHolder = (LinearLayout) findViewById(R.id.radiogroup_holder);
      radioGroup = new RadioGroup(mContext);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      radioGroupHolder.addView(radioGroup, params);
    }
  }

  private void setDidsToRadioGroup(ArrayList<DidNumber> dids) {
    // Two extra slots leave room for the hide entry and the registration number. Example: user
    // name "alice", registration "4812345", DIDs ["15550001"] gives rb = [hide label, "+4812345",
    // "+15550001"].
    rb = new ArrayList<CustomRadioButton>(dids.size() + 2);
    Settings settings = VippieApplication.getSettings();
    String phoneNumber = settings.getRegistrationNumber();
    if (!TextUtils.isEmpty(mVippieIdStr)) {
      CustomRadioButton vippieIdRadioButton = new CustomRadioButton(mContext);
      initRadioButtonStyle(vippieIdRadioButton);
      vippieIdRadioButton.setText(vippieIdDisplayText);
      radioGroup.addView(vippieIdRadioButton);
      rb.add(vippieIdRadioButton);
    }

    if (!TextUtils.isEmpty(phoneNumber)) {
      CustomRadioButton phoneRadioButton = new CustomRadioButton(mContext);
      initRadioButtonStyle(phoneRadioButton);
      phoneRadioButton.setText(phoneNumber, true);
      radioGroup.addView(phoneRadioButton);
      rb.add(phoneRadioButton);
    }

    for (int i = 0; i < dids.size(); i++) {

      CustomRadioButton didRadioButton = new CustomRadioButton(mContext);
      initRadioButtonStyle(didRadioButton);
      radioGroup.addView(didRadioButton);
      didRadioButton.setText(dids.get(i).number, true);
      rb.add(didRadioButton);
    }

    // Preselection is skipped for an empty list because setFirst reads rb.get(0).
    if (!rb.isEmpty()) {
      setActualDid(settings.getDisplayName(), settings.getRegistrationNumber());
    }
  }

  private void initRadioButtonStyle(RadioButton radioButton) {
    radioButton.setTextColor(getResources().getColor(R.color.text_noneditable));
    MainTextView.setCustomFont(radioButton);
  }

  /**
   * Tries the saved display name first, then the hide label, then the registration number, and
   * falls back to the first entry; each match also sets startDidIndex.
   */
  private void setActualDid(String displayName, String phoneNumber) {
    boolean founded = setKnown(displayName, false);
    if (!founded) {
      founded = setKnown(vippieIdDisplayText, founded);

      if (!founded) {
        setDefault(phoneNumber);
      }
    }
  }

  protected void setDefault(String phoneNumber) {
    boolean founded = false;
    for (int i = 0; i < rb.size(); i++) {
      if (rb.get(i) != null) {
        // getText already strips the spacer and "+", so a bare number matches; with duplicates,
        // the last matching entry stays checked and indexed.
        if (rb.get(i).getText().toString().trim().equals(phoneNumber)) {
          startDidIndex = i;
          rb.get(i).setChecked(true);
          founded = true;
        }
      }
    }

    if (!founded) {
      setFirst();
    }

  }

  /**
   * Precondition: rb is non-empty.
   */
  protected void setFirst() {
    rb.get(0).setChecked(true);
    startDidIndex = 0;
  }

  /**
   * Scans every entry rather than stopping at the first hit, and returns true if any matched or if
   * founded was already true.
   */
  protected boolean setKnown(String name, boolean founded) {
    for (int i = 0; i < rb.size(); i++) {
      if (rb.get(i) != null) {
        if (rb.get(i).getText().toString().trim().equals(name)) {
          startDidIndex = i;
          rb.get(i).setChecked(true);
          founded = true;
        }
      }
    }
    return founded;
  }

  @Override
  public String getName() {
    return getString(R.string.settings_screen_display_name);
  }

  /*
   * (non-Javadoc)
   * @see
   * android.app.Activity#finish()
   */
  @Override
  public void finish() {
    // The result must be set before super.finish() or it is not delivered. The share toggle is
    // saved and uploaded on every exit where it is shown.
    handlePickedDisplayname();
    if (!getIntent().getBooleanExtra(EXTRA_HIDE_VISIBILITY_OPTION, false)) {
      UserProfileProvider.getMyProfile().edit().setSharePhone(mShare.isChecked()).commitAndUpload(getContext());
    }
    super.finish();
  }

  /**
   * A checked id of -1 means nothing is selected, and then no result is set at all.
   */
  private void handlePickedDisplayname() {
    int index = radioGroup.getCheckedRadioButtonId();
    if (index == -1)
      return;
    RadioButton checkedRadioButton = (RadioButton) radioGroup.findViewById(index);
    if (checkedRadioButton != null) {
      // Example: starting on the hide entry (index 0) and picking "+15550001" returns an Intent
      // with action "15550001". Picking the hide entry returns the user name instead. An unchanged
      // choice gives RESULT_CANCELED.
      if (rb != null && rb.get(startDidIndex) != checkedRadioButton) {
        String newDisplaynameStr = checkedRadioButton.getText().toString().trim();
       if (newDisplaynameStr.equals(vippieIdDisplayText)){
         setResult(RESULT_OK, new Intent(mVippieIdStr));
       } else {  
         setResult(RESULT_OK, new Intent(newDisplaynameStr));
       }
      } else {
        setResult(RESULT_CANCELED);
      }
    }
  }

  /**
   * Stores its text as SPACER plus an optional "+", and reports it back trimmed without the
   * leading "+", so every comparison in the activity works on bare values.
   */
  class CustomRadioButton extends RadioButton {
    public CustomRadioButton(Context context) {
      super(context);
    }

    /**
     * @param text
     * @param addPlus
     *          - prefixes the text with "+"
     */
    public void setText(String text, boolean addPlus) {
      String strForSet = addPlus ? "+" + text : text;
      super.setText(SPACER + strForSet);
    }

    /**
     * Used for the hide entry, which gets no "+".
     */
    public void setText(String text) {
      setText(text, false);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.TextView#getText()
     */
    @Override
    public CharSequence getText() {
      // Example: stored "  +4812345" is returned as "4812345".
      String retValue = super.getText().toString().trim();
      if (retValue.startsWith("+")) {
        retValue = retValue.substring(1);
      }
      return retValue;
    }
  }

  /**
   * A new provider is built on every resume. Only the number list and the request start/end
   * callbacks act; all other callbacks are ignored.
   */
  private void createDidOfferProvider() {
    mProvider = new DidOfferProvider(mContext, new IDidOfferProvider() {

      @SuppressWarnings("unused")
      @Override
      public void onCountryList(TreeMap<String, CountryOffer[]> list) {
      }

      @Override
      public void onCommunicationError() {
      }

      @SuppressWarnings("unused")
      @Override
      public void onBuyResponse(DidNumber number) {
      }

      @Override
      public void onBuyErrorUnknown() {
      }

      @Override
      public void onBuyErrorNoFounds() {
      }

      @SuppressWarnings("unused")
      @Override
      public void onAreaList(ArrayList<AreaOffer> list) {
      }

      @Override
      public void onNumbersList(final ArrayList<DidNumber> list) {
        mHandler.post(new Runnable() {

          @Override
          public void run() {
            setDidsToRadioGroup(list);
          }
        });
      }

      @Override
      public void onRequestStart() {
        showProgressDialog();
      }

      @Override
      public void onRequestEnd() {
        dismissProgressDialog();
      }

      @Override
      public void onRemoveResponse(String uuid) {
      }
    });
  }

  /**
   * The showing check runs when called, but the dialog is created in a posted runnable. It can be
   * cancelled by back or an outside touch, and the dismiss listener clears the field so a later
   * request can show it again.
   */
  private void showProgressDialog() {
    if (mProgressDialog == null || !mProgressDialog.isShowing()) {
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          mProgressDialog = ProgressDialog.show(mContext, "", getString(R.string.please_wait));
          mProgressDialog.setCancelable(true);
          mProgressDialog.setCanceledOnTouchOutside(true);
          mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
              mProgressDialog = null;
            }
          });
        }
      });
    }
  }

  private void dismissProgressDialog() {
    // Posted to the same handler as showProgressDialog, so it runs after any show that was queued
    // earlier.
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
      }
    });
  }

}
