/*
 * Runs the "tell a friend" screen: invitation channel buttons, a server-provided promo text, and a
 * row showing who invited the user. onCreate binds the views and shows only the channels listed in
 * VersionManager.INVITE_FRIENDS_OPTIONS. It then starts two server lookups, whose callbacks change
 * the UI only through mHandler, which is created with the activity. Tapping the "who invites" row
 * opens a contact picker. The picked number is sent as the recommender, and the confirmation
 * triggers a fresh lookup that fills in the name and disables the row. SMS contact picks are
 * forwarded to TellFriendUtils through onActivityResult.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.features.recomend.IRecomendationProvider;
import unique.packagename.features.recomend.RecomendationProvider;
import unique.packagename.features.resources.IResourceProvider;
import unique.packagename.features.resources.ResourceGeter;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.VersionManager;

public class TellFriendActivity extends VippieActionBarActivity{

	/**
	 * Request code 1 must differ from TellFriendUtils.PICK_INVITE_SMS_NUMBER (2), so that
	 * onActivityResult can tell the two pickers apart.
	 */
	private static final int PICK_RECOMMENDER_NUMBER = 1;
	private Context mContext;
	private ImageButton mInviteSms;
	private ImageButton mInviteEmail;
	private ImageButton mInviteFacebook;
	private ImageButton mInviteTwitter;
	private ViewSwitcher mUrlDolarsSwitcher;
	private TextView mUrlDolars;
	private TextView mInvitedBy;
	private TextView mInviteAndCall;
	private LinearLayout mWhoInvites;
	private ImageView mWhoInvitesIcon;
	private TextView mWhoInvitesText;
	
	/**
	 * One provider instance is used for both the lookup and the setting. The listener installed in
	 * getRecomenderData therefore also receives the response to setRecomenderFromPhonenumber.
	 */
	private RecomendationProvider mRecomendationProvider = new RecomendationProvider();
	
	Handler mHandler = new Handler();

	private TellFriendUtils mTFUtils;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_friend);
		// Created before setupButtonsListeners, because every invite button delegates to it.
		mTFUtils = new TellFriendUtils(this);
		setupInviteButtons();
		mUrlDolars = (TextView) findViewById(R.id.tell_url_get_dolars);
		mUrlDolarsSwitcher = (ViewSwitcher) findViewById(R.id.tell_get_dolars_switcher);
		mInvitedBy = (TextView) findViewById(R.id.tell_invite_by_vippie);
		mInviteAndCall = (TextView) findViewById(R.id.tell_invite_and_call);
		mWhoInvites = (LinearLayout) findViewById(R.id.tell_who_invites);
		mWhoInvitesIcon = (ImageView) findViewById(R.id.tell_who_invites_icon);
		mWhoInvitesText = (TextView) findViewById(R.id.tell_who_invites_text);
		mContext = this;
		setupCustomTexts();
		setupButtonsListeners();
		// Runs last because its callbacks write into mUrlDolars, mUrlDolarsSwitcher and
		// mWhoInvitesText, which are bound above.
		getServerProvidedContent();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled or failed picker is ignored, but super still receives every result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_RECOMMENDER_NUMBER:
				onRecomenderNumberPicked(data);
				break;
			case TellFriendUtils.PICK_INVITE_SMS_NUMBER:
				mTFUtils.onInviteSmsPicked(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onRecomenderNumberPicked (Intent data){
		SipUri uri = data.getParcelableExtra("uri");
		if(uri!= null){
			// Only the user part of the picked SIP URI is normalized and sent as the recommender's
			// phone number.
			String recomenderPhoneNumber = PhoneNumberVippie.normalizeNumber(uri.getUser());
			Log.d("Tell friend activity: number picked and prepared: " + recomenderPhoneNumber );
			mRecomendationProvider.setRecomenderFromPhonenumber(recomenderPhoneNumber);
		} else {
			Log.w("No contact in activity result!");
		}
	}

	private void getServerProvidedContent(){
		getUrlDolarsText();
		getRecomenderData();
	}

	/**
	 * Posting makes this callable from any callback thread. Once a recommender is known, the row
	 * stops opening the picker and its icon is hidden.
	 */
	private void disableWhoInvitesOnCLick(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWhoInvites.setOnClickListener(null);
				mWhoInvites.setClickable(false);
				mWhoInvitesIcon.setVisibility(View.INVISIBLE);
			}
		});

	}

	private void getRecomenderData() {
		IRecomendationProvider recomendationProvider = new IRecomendationProvider() {

			@Override
			public void onWhoRecomendsResponse(String type, String content) {
				// An empty type or content means no recommender is set yet, so the row stays
				// clickable.
				if("".equals(type) || "".equals(content)){
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String text = "";
						// For "pn" the content is a phone number and is shown as a display name.
						// For "un" the text is left as it is, but the row is still disabled below.
						if("pn".equals(type)){
							String contactName = VippieApplication.getDisplayName(content);
							text = getString(R.string.tell_you_were_invited) + " " + contactName;
							mWhoInvitesText.setText(text);
						} else if("un".equals(type)){
							
						}
						disableWhoInvitesOnCLick();
					}
				});

			}

			@Override
			public void onRecomenderSetResponse(String content) {
				Log.d("TellFriendActivity: onRecomenderSetResponse: " + content);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// After a recommender is stored, the data is fetched again so the new name
						// appears. This reinstalls the listener and ends in
						// disableWhoInvitesOnCLick.
						getRecomenderData();
					}
				});
			}

			@Override
			public void onRecomenderAlreadySet(String content) {
				disableWhoInvitesOnCLick();
			}


		};
		mRecomendationProvider.setRecomendationProvider(recomendationProvider);
		mRecomendationProvider.getRecomender();
	}

	private void getUrlDolarsText() {
		IResourceProvider resourceProvider = new IResourceProvider() {

			@Override
			public void onResource(final String content) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mUrlDolars.setText(content);
						// Switches to the switcher's next child only once the server text has
						// arrived.
						mUrlDolarsSwitcher.showNext();
					}
				});
			}
		};
		Context context = getApplicationContext();
		ResourceGeter geter = new ResourceGeter();
		geter.setResourceProvider(resourceProvider);
		// The locale string is adapted before the request, for example "en_US" becomes "en-US".
		geter.provideStringResource("tf", prepareLocaleString(context.getResources().getConfiguration().locale.toString()));
	}

	public static String prepareLocaleString(String locale) {
		// Only underscores change, so "pt_BR" gives "pt-BR" and a plain "de" stays "de".
		return locale.replace("_", "-");
	}
	
	private void setupInviteButtons() {
		mInviteSms = (ImageButton) findViewById(R.id.tell_sms);
		mInviteEmail = (ImageButton) findViewById(R.id.tell_mail);
		mInviteFacebook = (ImageButton) findViewById(R.id.tell_facebook);
		mInviteTwitter = (ImageButton) findViewById(R.id.tell_twitter);
		// option codes: 0 sms, 1 e-mail, 2 facebook, 3 twitter
		for (int opt : VersionManager.INVITE_FRIENDS_OPTIONS) {
			switch (opt) {
			case 0:
				findViewById(R.id.tell_sms_container).setVisibility(View.VISIBLE);
				break;
			case 1:
				findViewById(R.id.tell_mail_container).setVisibility(View.VISIBLE);
				break;
			case 2:
				findViewById(R.id.tell_facebook_container).setVisibility(View.VISIBLE);
				break;
			case 3:
				findViewById(R.id.tell_twitter_container).setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	private void setupCustomTexts(){
		// The app name fills the placeholder in each format string.
		mInvitedBy.setText(String.format(getString(R.string.tell_invite_to_vippie), getString(R.string.app_name)));
		mInviteAndCall.setText(String.format(getString(R.string.tell_invite_and_call), getString(R.string.app_name)));
	}
	
	private void setupButtonsListeners(){

		mInviteSms.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A null phone number makes TellFriendUtils open a contact picker once the SMS
				// text arrives.
				mTFUtils.processInvitation(getContext(),TellFriendUtils.TYPE_SMS, null);
			}

		});


		mInviteEmail.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mTFUtils.processInvitation(getContext(), TellFriendUtils.TYPE_EMAIL, null);
			}
		});

		mInviteFacebook.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mTFUtils.processInvitation(getContext(), TellFriendUtils.TYPE_FB, null);
			}
		});

		mInviteTwitter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mTFUtils.processInvitation(getContext(),TellFriendUtils.TYPE_TWITTER, null);
			}

		});

		// Lets the user choose only among BUDDY contacts. The result returns with
		// PICK_RECOMMENDER_NUMBER.
		mWhoInvites.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ContactsFragmentActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				ContactMode.setTypeFilter(intent, ContactsFilter.BUDDY.getType());
				ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL, intent);
				startActivityForResult(intent, PICK_RECOMMENDER_NUMBER);
			}
		});

		mUrlDolars.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});
	}

	@Override
	public String getName() {
		return getString(R.string.more_tell_friends);
	}
}
