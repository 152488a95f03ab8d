/*
 * Shows one call-log event, passed in as a parcelable EventData: its name, the free and paid call
 * and message buttons, the rates for its number, and the matching call rows. onCreate reads the
 * event from the fragment arguments and registers for rate replies. onCreateView binds the views
 * and sends a rate lookup; onViewCreated wires the buttons and starts a cursor loader that feeds
 * an EventsAdapter. Rate replies come back through onCheckRate and are cached in mRatesMap, keyed
 * by number with the "int" prefix stripped. Saving the number to the phone book goes through a
 * PhoneBookActionsHandler, and an OK activity result closes the host activity.
 */
package unique.packagename.callslog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.widget.LinearListView;

public class CallsLogInfoFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor>, ICheckRateHandler.ICheckRateListener {
	private static final String TAG = "CallsLogInfoFragment";

	public static final int REQUEST_INSERT = 0;
	public static final int REQUEST_VIEW = 1;
	public static final int REQUEST_EDIT = 3;

	private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;

	/**
	 * Loader id, matched in onCreateLoader, onLoadFinished and onLoaderReset to route cursors to
	 * the calls adapter.
	 */
	private static final int CALLS_LOADER = 1;

	/**
	 * Both placeholders are filled in order by the event's number and its timestamp, so only rows
	 * with exactly that number and date are shown.
	 */
	private static final String CALLS_SELECTIONS = "number=? AND date= ?";
	protected static final String KEY_EVENT_DATA = "event_data";


	private LinearLayout mCallSection;
	private LinearLayout mAddUserSection;
	private LinearLayout mAddUserCreateNew;
	private LinearLayout mAddUserAddExisting;
	private LinearListView mCallsLogView;
	private EventsAdapter mCallsLogAdapter;
	protected Contact contact;
	protected EventData eventData;
	protected TextView mName;
	private PhoneBookActionsHandler mPhoneBookActionsHandler;
	private ICheckRateHandler mCheckRateHandler;
	private AppBarLayout mAppBarLayout;
	/**
	 * True while the app bar is not fully collapsed. It lets the collapse branch set the title
	 * once per collapse, not on every offset callback.
	 */
	private boolean mIsAppBarDisplayed = false;

	/**
	 * Rate replies keyed by number after every "int" is removed from the reply prefix. For
	 * example, prefix "int48123" is stored under "48123", which matches eventData.getNumber() when
	 * that number is "48123".
	 */
	public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<>();

	/**
	 * Set when a lookup is sent. Together with a cached entry, it makes setupSmsCheckrate reuse
	 * the cache instead of sending a new request; resetRatesCheck clears it.
	 */
	private boolean mIsCheckingRates = false;


	protected class Buttons {
		LinearLayout int_sms;
		LinearLayout int_call;
		TextView callRate;
		TextView smsRate;
		LinearLayout free_call;
		LinearLayout free_sms;
		LinearLayout free_vid;
		TextView free_options_text;
	}

	/**
	 * Holds the action views, filled in onCreateView before any setup method touches them.
	 */
	protected Buttons mButtons = new Buttons();

	/**
	 * onCreate reads the event only from the arguments, so the fragment must be built through this
	 * factory for eventData to be set.
	 */
	public static CallsLogInfoFragment newInstance(@NonNull EventData data) {
		CallsLogInfoFragment fragment = new CallsLogInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_EVENT_DATA, data);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		// The handler can be null when the feature manager supplies none. Registration here is
		// paired with the unregister in onDestroy, so replies stop once the fragment is destroyed.
		if (mCheckRateHandler != null) mCheckRateHandler.registerListener(this);
		Bundle args = getArguments();
		eventData = (EventData) args.getParcelable(KEY_EVENT_DATA);
	}

	@Override
	public void onDestroy() {
		if (mCheckRateHandler != null) mCheckRateHandler.unregisterListener(this);
		super.onDestroy();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.callslog_info, container, false);
		mCallSection = (LinearLayout) v.findViewById(R.id.actions_row);
		mCallsLogView = (LinearListView) v.findViewById(R.id.contact_callog_incoming);

		mAddUserSection = (LinearLayout) v.findViewById(R.id.panel_found_user_save);
		mAddUserCreateNew = (LinearLayout) v.findViewById(R.id.panel_found_user_add_new);
		mAddUserAddExisting = (LinearLayout) v.findViewById(R.id.panel_found_user_add_existing);
		mButtons.free_sms = (LinearLayout) v.findViewById(R.id.freesms);
		mButtons.free_call = (LinearLayout) v.findViewById(R.id.freecall);
		mButtons.free_vid = (LinearLayout) v.findViewById(R.id.freevid);
		mButtons.int_sms = (LinearLayout) v.findViewById(R.id.int_sms);
		mButtons.int_call = (LinearLayout) v.findViewById(R.id.int_call);

		mButtons.callRate = (TextView) v.findViewById(R.id.call_rate);
		mButtons.smsRate= (TextView) v.findViewById(R.id.sms_rate);

		mName = (TextView) v.findViewById(R.id.callslog_info_name);
		mAppBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
		// INVISIBLE hides the presence section but keeps its space in the layout.
		v.findViewById(R.id.callslog_info_presence_text_section).setVisibility(View.INVISIBLE);
		mName.setText(getName());
		mAddUserSection.setVisibility(View.VISIBLE);
		setupSaveFoundUserListener();
		setupToolbar(v);
		// The call check only shows a rate that is already cached, while the SMS check sends the
		// request. mIsCheckingRates starts false, so the first view creation always sends "int"
		// plus the number.
		setupCallCheckrate(eventData.getNumber());
		setupSmsCheckrate(eventData.getNumber());
		return v;
	}


	@Override
	public void onCheckRate(ICheckRateHandler.RateInfo rateInfo) {
		// An empty rate string is treated as no usable reply and ignored.
		if(!"".equals(rateInfo.mRate)){
			setObtainedRate(rateInfo);

			// Replies for other numbers are still cached, but the labels change only when the
			// cache holds an entry for this event's number.
			if (mRatesMap.get(eventData.getNumber()) != null) {
				mButtons.smsRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(eventData.getNumber()).mSmsRate));
				mButtons.callRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(eventData.getNumber()).mRate));

			}
		}
	}

	/**
	 * String.replace removes every "int" in the prefix, not just a leading one, before the prefix
	 * is used as the cache key.
	 */
	public void setObtainedRate(ICheckRateHandler.RateInfo rateInfo){
		if(rateInfo == null) return;
		String prefix = rateInfo.mPrefix;
		mRatesMap.put(prefix.replace("int", ""), rateInfo);
	}

	private void setupSmsCheckrate(String number) {
		// A cached rate is used only after a lookup was started and its reply has arrived;
		// otherwise a new request is sent.
		if (mIsCheckingRates && mRatesMap.containsKey(number)) {
			mButtons.smsRate.setText((Money.getFormatedValueCurrency(mRatesMap.get(number).mSmsRate)));
		} else {
			mIsCheckingRates = true;
			this.checkRate("int".concat(String.valueOf(number)));
		}
	}

	/**
	 * Null or empty queries return silently. Any exception from the handler is logged and not
	 * rethrown, so a failed lookup leaves the rate labels unchanged. The stored user name and
	 * password are passed along with each query.
	 */
	protected final void checkRate(String smsNumber) {
		if (smsNumber == null || smsNumber.length() == 0) {
			// empty query
			return;
		}
		try {
			AndroidSettings settings = VippieApplication.getSettings();
			mCheckRateHandler.check(getActivity(), settings.getUserName(), settings.getPassword(), smsNumber);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}


	@Override
	public void onError() {

	}

	/**
	 * Never sends a request itself. A fresh call rate reaches the label through onCheckRate, which
	 * sets both the call and the SMS text.
	 */
	private void setupCallCheckrate(String number) {
		if (mIsCheckingRates && mRatesMap.containsKey(number)) {
			mButtons.callRate.setText((Money.getFormatedValueCurrency(mRatesMap.get(number).mRate)));
			mButtons.callRate.invalidate();

		}
	}

	/**
	 * After this, the next setupSmsCheckrate call sends a new request even if a rate is cached.
	 */
	public void resetRatesCheck() {
		this.mIsCheckingRates = false;
	}


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, because the button setup and the loader use the views bound
		// there.
		loadCallSections();
		loadCalls();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Set only after an add or update action, so results for other requests skip the handler.
		if (mPhoneBookActionsHandler != null) {
			mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}

		// Any OK result closes the host activity, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			getActivity().finish();
		}
	}

	private void setupToolbar(View v) {
		// The up button and the title-on-collapse behaviour are set only when the host is an
		// InnerActivity.
		if(getActivity() instanceof InnerActivity) {
			Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
			((InnerActivity)getActivity()).setSupportActionBar(toolbar);
			final ActionBar ab = ((InnerActivity)getActivity()).getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			// show the title only once the app bar is fully collapsed
			mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
				@Override
				public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
					// The offset runs from 0 down to minus the scroll range, so the sum is 0 only
					// when fully collapsed. For example, with range 300 and offset -300 the sum is
					// 0 and the title shows; at -120 the sum is 180 and the title is hidden.
					if (layout.getTotalScrollRange() + verticalOffset == 0) {
						if (mIsAppBarDisplayed) {
							ab.setDisplayShowTitleEnabled(true);
							mIsAppBarDisplayed = false;
							ab.setTitle(getName());
							ab.setSubtitle(getSubTitle());
						}
					} else {
						ab.setDisplayShowTitleEnabled(false);
						mIsAppBarDisplayed = true;
					}
				}
			});
		}
	}

	/**
	 * Subclasses can override this; the default gives an empty subtitle on collapse.
	 */
	protected String getSubTitle(){
		return "";
	}

	protected String getName(){
		// Falls back to the raw number when the event has no display name.
		return eventData.getDisplayName() != null ? eventData.getDisplayName() : eventData.getNumber() ;
	}

	private void setupSaveFoundUserListener() {
		mAddUserCreateNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creating a contact closes the screen right away. Adding to an existing contact
				// waits for onActivityResult to decide.
				createNewContact();
				getActivity().finish();
			}
		});
		mAddUserAddExisting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateExistingContact();
			}
		});
	}

	private void updateExistingContact() {
		// The handler is kept so that onActivityResult can pass the picker result back to it.
		mPhoneBookActionsHandler = new PhoneBookActionsHandler.UpdateContactAction()
			.setData(eventData).perform(this);
	}

	private void createNewContact() {
		mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction()
				.setData(eventData).perform(this);
	}

	private static void invite(Activity activity, String numberToInvite) {
		// Sends the invite by SMS to the given number through TellFriendUtils.
		TellFriendUtils tellFriendUtils = new TellFriendUtils(activity);
		tellFriendUtils.tellBySms(numberToInvite);
	}

	@SuppressWarnings("unused")
	private View.OnClickListener provideInviteOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteCurrentNumber();
			}
		};
	}

	private void inviteCurrentNumber() {
		String number = eventData.getNumber();
		invite(getActivity(), number);
	}

	private void loadCalls() {
		// The provider limits rendering to call entries, so every row uses the call entry view.
		mCallsLogAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
		mCallsLogView.setAdapter(mCallsLogAdapter);
		String sipUri = eventData.getNumber();
		LoaderManager loaderManager = getLoaderManager();
		// initLoader reuses a running loader with the same id, so rows arrive through
		// onLoadFinished even after the view is recreated.
		loaderManager.initLoader(CALLS_LOADER, null, this);
	}

	private void loadCallSections() {
		mCallSection.setVisibility(View.VISIBLE);
		setupIntCallsLogButtons();
		// Free buttons are wired and shown only for a known contact or a non-paid event; otherwise
		// they keep the layout's own visibility.
		if (contact != null || !eventData.isPay()) {
			setupFreeCallsLogButtons();
		}
	}

	protected void setupFreeCallsLogButtons() {
		mButtons.free_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A contact with an id is messaged through its first buddy phone URI. A non-paid
				// event uses the remote SIP URI. A paid event without such a contact does nothing
				// on click.
				if (contact != null && contact.hasVippieId()) {
					Intent i = MessagesFragmentActivity.newInstance(getActivity(), contact.getFirstBuddyPhone().buildFormattedUri(), contact);
					startActivity(i);
				} else if (!eventData.isPay()) {
					Intent i = MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null);
					startActivity(i);
				}
			}
		});
		mButtons.free_sms.setVisibility(View.VISIBLE);
		mButtons.free_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contact != null && contact.hasVippieId()) {
					CallActivity.makeOutgoingCall(getActivity(), contact.getFirstBuddyPhone().buildFormattedUri(), contact, false);
				} else if (!eventData.isPay()) {
					CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), false);
				}
			}
		});
		mButtons.free_call.setVisibility(View.VISIBLE);
		mButtons.free_vid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contact != null && contact.hasVippieId()) {
					CallActivity.makeOutgoingCall(getActivity(), contact.getFirstBuddyPhone().buildFormattedUri(), contact, true);
				} else if (!eventData.isPay()) {
					CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), true);
				}
			}
		});
		mButtons.free_vid.setVisibility(View.VISIBLE);
	}

	/**
	 * Paid buttons are always wired. A contact with an id takes precedence, then a paid event's
	 * URI, and otherwise the remote URI is marked external.
	 */
	protected void setupIntCallsLogButtons() {
		mButtons.int_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contact != null && contact.hasVippieId()) {
					Intent i = MessagesFragmentActivity.newInstance(getActivity(), contact.getFirstBuddyPhone().buildFormattedUri(true), contact);
					startActivity(i);
				} else if (eventData.isPay()) {
					Intent i = MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null);
					startActivity(i);
				} else {
					final SipFormattedUri uri = eventData.getRemoteSipUri();
					// Marking the URI external sends the message to the outside number rather than
					// to an in-app user.
					uri.setExternal(true);
					final Intent i = MessagesFragmentActivity.newInstance(getActivity(), uri, null);
					startActivity(i);
				}
			}
		});
		mButtons.int_sms.setVisibility(View.VISIBLE);
		mButtons.int_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contact != null && contact.hasVippieId()) {
					CallActivity.makeOutgoingSipToGsmCall(getActivity(), contact.getFirstBuddyPhone().buildFormattedUri(), contact);
				} else if (eventData.isPay()) {
					CallActivity.makeOutgoingSipToGsmCall(getActivity(), eventData.getRemoteSipUri(), null);
				} else {
					final SipFormattedUri uri = eventData.getRemoteSipUri();
					// As with SMS, a non-paid event's URI is marked external before a SIP-to-GSM
					// call is placed.
					uri.setExternal(true);
					CallActivity.makeOutgoingSipToGsmCall(getActivity(), uri, null);
				}
			}
		});
		mButtons.int_call.setVisibility(View.VISIBLE);

		// Shows a call rate already cached for this number; otherwise the label waits for
		// onCheckRate.
		if(mRatesMap.get(eventData.getNumber()) != null) {
			mButtons.callRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(eventData.getNumber()).mRate));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only CALLS_LOADER is known; any other id yields a null loader.
		switch (id) {
			case CALLS_LOADER:
				return new CursorLoader(getActivity(),// Context context,
						EventsContract.Call.CONTENT_URI,// Uri uri,
						EventsContract.DataColumns.PROJECTION, // String[] projection,
						CALLS_SELECTIONS, // String selection,
						new String[]{ eventData.getNumber() , Long.toString(eventData.getTimestampDate())}, // String[] selectionArgs,
						"timestamp DESC");// String sortOrder
		}
		return null;
	}

	/**
	 * Maps only the call type to a CallEventEntry. The adapter therefore sees one view type, and
	 * any other type resolves to null and index -1.
	 */
	static class CallsEntryTypeProvider implements IEntryTypeProvider {
		private CallsEntryTypeProvider(){
			// prevents instantiation
		}
		private static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
		static {
			sEventsMap.put(EventsContract.TYPE_CALL, new CallEventEntry());
		}

		/**
		 * Built from the map's insertion order, so the call type has index 0 in getIndexOfType.
		 */
		private static final List<Integer> sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		
		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values(); 
		}
		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}
		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}
	
		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			return sEventsMap.get(type);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subtype,Cursor cursor) {
			return sEventsList.indexOf(type);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case CALLS_LOADER:
			// Hands the finished cursor to the adapter, which redraws the call rows.
			mCallsLogAdapter.changeCursor(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case CALLS_LOADER:
			// Drops the adapter's cursor reference when the loader resets, so the adapter stops
			// reading the old data.
			mCallsLogAdapter.changeCursor(null);
			break;
		}

	}
	
	@Override
	public String getName(Context context) {
		return null;
	}

}
