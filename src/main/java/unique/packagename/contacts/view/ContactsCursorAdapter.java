/*
 * Adapts a contacts cursor into list rows and also serves as the list's section indexer. newView
 * inflates a row and stores its child views in a ViewHolder tag, and bindView fills that row from
 * cursor columns 0, 1, 2 and 5, highlighting any search text. Data must be swapped through
 * changeCursor so that the AlphabetIndexer, which reads column 3, sees the same cursor as the
 * adapter. Tapping a buddy's action button opens a popup of call, video and message actions and
 * dims every other row until the popup closes.
 */
package unique.packagename.contacts.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AlphabetIndexer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.util.Locale;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Cursor adapter that is also an alphabet indexer.
 */
public class ContactsCursorAdapter extends ContactsBaseCursorAdapter implements SectionIndexer {


	/**
	 * Per-row cache of child views, set as the row's tag in newView so bindView can skip repeated
	 * lookups; a field is null when the row layout lacks that view.
	 */
	static class ViewHolder {
		TextView name;
		TextView presenceText;
		TextView sectionHeaderName;
		View action;
		View sectionHeader;
		ImageView avatar;
		ImageView videoIndicator;
		Animation animationProfileVideoPlay;

		private ViewHolder() {}
	}


	/**
	 * Matches the -1 that indexOfSearchQuery returns when there is nothing to highlight.
	 */
	private static final long INVALID_REF = -1;
	protected ContactsSearchQuery mQueryParams;
	private AlphabetIndexer mAlphabetIndexer;
	private Activity mActivity;
	private LayoutInflater mInflater;
	/**
	 * -1 means rows use the default contacts_list_row layout.
	 */
	private int mRowLayoutResourceId = -1;

	private TextAppearanceSpan highlightTextSpan;

	/**
	 * While true, every row whose item id differs from mActiveItem is drawn at 10% alpha;
	 * setDimMode and disableDimMode are the only code that changes it.
	 */
	private boolean mDimModeEnabled;
	private long mActiveItem;
	private ContactPickMode mPickMode;



	private AppImageLoader mImageLoaderPhoto;

	public ContactsCursorAdapter(Activity activity, ContactsSearchQuery queryParmas, ContactPickMode pickMode) {
		// Passes -1 so rows use the default layout.
		this(activity, queryParmas, pickMode, -1);
	}

	public ContactsCursorAdapter(Activity activity, ContactsSearchQuery queryParmas, ContactPickMode pickMode, int rowLayoutResourceId) {
		// Starts with no cursor; rows appear once changeCursor supplies one.
		super(activity,null,0);

		mActivity = activity;
		mContext = activity;

		mImageLoaderPhoto = AppImageLoader.getInstance();

		mQueryParams = queryParmas;
		mPickMode = pickMode;
		mRowLayoutResourceId = rowLayoutResourceId;

		mInflater = LayoutInflater.from(activity);

		// Each character of this string becomes one section; the indexer gets its cursor later in
		// changeCursor.
		String alphabet = activity.getString(R.string.alphabet);
		// sections are taken from cursor column 3
		mAlphabetIndexer = new AlphabetIndexer(null, 3, alphabet);

		highlightTextSpan = new TextAppearanceSpan(mContext, R.style.searchTextHiglight);
	}

	/**
	 * Returns the case-insensitive start of the query in text, using the default locale, or -1
	 * when the query is empty; text must be non-null while a query is set.
	 */
	private int indexOfSearchQuery(String text) {
		if (!TextUtils.isEmpty(mQueryParams.getTextQuery())) {
			return text.toLowerCase(Locale.getDefault()).indexOf(mQueryParams.getTextQuery().toLowerCase(Locale.getDefault()));
		}
		return -1;
	}

	/**
	 * Create a View for the ListView when needed
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;

		final ViewHolder holder = new ViewHolder();

		// A custom row layout passed to the constructor replaces the default one.
		if (mRowLayoutResourceId != -1) {
			view = mInflater.inflate(mRowLayoutResourceId, parent, false);
		} else {
			view = mInflater.inflate(R.layout.contacts_list_row, parent, false);
		}

		// Views missing from the chosen layout come back null; bindView checks presenceText,
		// action and the section views before use, but not name or avatar.
		holder.name = (TextView) view.findViewById(R.id.contacts_row_name);
		holder.presenceText = (TextView) view.findViewById(R.id.contacts_row_presence);
		holder.sectionHeaderName = (TextView) view.findViewById(R.id.section_name);
		holder.avatar = (ImageView) view.findViewById(R.id.avatar_image);
		holder.sectionHeader = view.findViewById(R.id.section_header);
		holder.action = view.findViewById(R.id.contacts_actions);


		view.setTag(holder);


		return view;
	}


	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		final String displayName = cursor.getString(1);
		int index;

		// The span covers as many characters as the query has, starting at the match; with query
		// "an" and name "Joanna", index is 2 and characters 2 and 3 are highlighted.
		if ((index = indexOfSearchQuery(displayName)) == ContactsCursorAdapter.INVALID_REF) {
			holder.name.setText(displayName);
		} else {
			SpannableString nameSpan = new SpannableString(displayName);
			nameSpan.setSpan(highlightTextSpan, index, index + mQueryParams.getTextQuery().length(), 0);
			holder.name.setText(nameSpan);
		}

		if (holder.presenceText != null) {
			// A column named data1 is normalized as a phone number and highlighted like the name,
			// so a number search shows its match. Any other column 5 is shown as plain text, or
			// cleared when empty so a recycled row keeps no old text.
			if ("data1".equals(cursor.getColumnName(5))) {
				String result =  PhoneNumberVippie.normalize(cursor.getString(5));
				if ((index = indexOfSearchQuery(result)) == ContactsCursorAdapter.INVALID_REF) {
					holder.presenceText.setText(result);
				} else {
					SpannableString numberSpan = new SpannableString(result);
					numberSpan.setSpan(highlightTextSpan, index, index + mQueryParams.getTextQuery().length(), 0);
					holder.presenceText.setText(numberSpan);
				}
			} else if  (TextUtils.isEmpty(cursor.getString(5))) {
				holder.presenceText.setText("");
			} else {
				holder.presenceText.setText(cursor.getString(5));
			}


		}


		// Kept final for the avatar listener, which looks the contact up by this id only when
		// tapped.
		final long contactId = cursor.getLong(0);

		// prefer the partial contact's thumbnail photo when there is one
		ContactPartialViewData contactPartialViewData = getPartialContact(contactId);
		// Column 2 is the fallback photo source both when no partial contact exists and when it
		// has no thumbnail.
		if (contactPartialViewData != null) {
			if (contactPartialViewData.tumbPhotoUri != null) {
				mImageLoaderPhoto.displayPhoto(contactPartialViewData.tumbPhotoUri, holder.avatar, displayName);
			} else {
				mImageLoaderPhoto.displayPhoto(cursor.getString(2), holder.avatar, displayName);
			}

		} else {
			mImageLoaderPhoto.displayPhoto(cursor.getString(2), holder.avatar, displayName);
		}
		if (holder.action != null) {
			bindActionBtn(cursor, holder);
		}

		// Bind the section header
		if (holder.sectionHeader != null && holder.sectionHeaderName != null) {
			// A row shows its header only if it is the first position of its section; if section
			// "B" starts at position 7, row 7 shows "B" and later rows in that section hide it.
			final int section = mAlphabetIndexer.getSectionForPosition(cursor.getPosition());
			final String sectionTitle = (String) mAlphabetIndexer.getSections()[section];
			if (cursor.getPosition() == mAlphabetIndexer.getPositionForSection(section)) {
				holder.sectionHeaderName.setText(sectionTitle);
				holder.sectionHeader.setVisibility(View.VISIBLE);
			} else {
				holder.sectionHeader.setVisibility(View.GONE);
			}
		}

		//dim all the entries except the mActiveItem if mDimModeEnabled is true
		if (mDimModeEnabled) {
			// Each branch sets alpha explicitly because recycled rows would otherwise keep a
			// previous row's dimming.
			if (getItemId(cursor.getPosition()) != mActiveItem) {
				view.setAlpha(0.1f);
			} else {
				view.setAlpha(1.0f);
			}
		} else {
			view.setAlpha(1.0f);

		}

		// Replaced on every bind so a recycled avatar opens the current contact. It tries the
		// first buddy phone, then the first phone, and opens nothing when the contact has neither.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				Phone phone = contact.getFirstBuddyPhone();
				if (phone == null) {
					phone = contact.getFirstPhone();
				}
				if (phone != null) {
					Intent intent = ContactBadgeFragmentActivity.newInstance(context,phone.buildFormattedUri(), contact);
					context.startActivity(intent);
				}

			}
		});
	}

	/**
	 * Only buddy contacts get a visible button, and only NORMAL pick mode attaches the popup
	 * listener here. Other rows use INVISIBLE, which keeps the button's layout space, and clear
	 * the listener so a recycled view cannot open the popup for an earlier contact.
	 */
	private void bindActionBtn(Cursor cursor, final ViewHolder holder) {
		final long contactId = cursor.getLong(0);

		if (isBuddyContact(contactId)) {

			if (holder.action.getVisibility() != View.VISIBLE) {
				holder.action.setVisibility(View.VISIBLE);
			}

			switch (mPickMode) {
				case NORMAL:
					holder.action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showFreeActions(mActivity, holder.action, contactId);
						}
					});
			}
		} else {
			if (holder.action.getVisibility() != View.INVISIBLE) {
				holder.action.setVisibility(View.INVISIBLE);
			}
			holder.action.setOnClickListener(null);
		}
	}


	@SuppressWarnings("unused")
	private void setupContactVideoAvatarPlay(Context context, ContactPartialViewData contactPartialViewData, final ViewHolder holder) {
		if (contactPartialViewData.isVideo) {
			holder.videoIndicator.setVisibility(View.VISIBLE);
			setvideoIndicator(context, contactPartialViewData, holder);
		} else {
			holder.videoIndicator.setVisibility(View.GONE);
			holder.videoIndicator.clearAnimation();
		}
	}

	private void setvideoIndicator(Context context, final ContactPartialViewData contactPartialViewData, final ViewHolder holder) {
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Update the AlphabetIndexer Cursor
		mAlphabetIndexer.setCursor(cursor);
		// The indexer moves to the new cursor first, so the rebinds that the super call triggers
		// read sections from the same data.
		super.changeCursor(cursor);
	}

	@Override
	public int getCount() {
		// Reports zero rows until the first changeCursor supplies a cursor.
		if (getCursor() == null) {
			return 0;
		}
		return super.getCount();
	}

	@Override
	public Object[] getSections() {
		return mAlphabetIndexer.getSections();
	}

	/* cursor might move under fast scroller. Avoid crashing because of it */
	@Override
	public int getPositionForSection(int sectionIndex) {
		// With no cursor there are no positions, so section lookups fall back to 0.
		if (getCursor() == null) {
			return 0;
		}
		try {
			return mAlphabetIndexer.getPositionForSection(sectionIndex);
		} catch (CursorIndexOutOfBoundsException e) {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		if (getCursor() == null) {
			return 0;
		}
		try {
			return mAlphabetIndexer.getSectionForPosition(position);
		} catch (CursorIndexOutOfBoundsException e) {
			return 0;
		}
	}

	@Override
	public boolean isEmpty() {
		// In PICK_PHONE_NUMBER mode the adapter never reports empty, so the list does not switch
		// to its empty view even with no rows.
		switch (mPickMode) {
			case PICK_PHONE_NUMBER:
				return false;
			default:
				return super.isEmpty();
		}
	}

	private void setDimMode(long id) {
		mDimModeEnabled = true;
		mActiveItem = id;
		// Rebinds every visible row so bindView applies the new alpha.
		notifyDataSetChanged();
	}

	private void disableDimMode() {
		mDimModeEnabled = false;
		notifyDataSetChanged();
	}

	/**
	 * Builds a wrap-content popup from contact_actions, turns on dim mode for this contact, then
	 * places the popup's top-left corner at the clicked view's screen center raised by 31 dp. Each
	 * button and any outside touch both dismiss the popup and end dim mode, keeping the two in
	 * step.
	 */
	protected void showFreeActions(Activity mActivity, View view, long contactId) {
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.contact_actions, null);
		final PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setDimMode(contactId);
		setContactActionsPopupListeners(mActivity, pw, popupView, contactId);

		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setAnimationStyle(R.style.contacts_actions_animation);
		pw.setBackgroundDrawable(new BitmapDrawable());
		// Lets the interceptor below receive ACTION_OUTSIDE when the user taps outside the popup.
		pw.setOutsideTouchable(true);
		pw.setFocusable(false);
		pw.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {


					disableDimMode();
					pw.dismiss();
				}
				// Returning false leaves every touch to the popup's normal handling.
				return false;
			}
		});

		Rect gvr = new Rect();
		// Screen coordinates from getGlobalVisibleRect match the offsets showAtLocation takes with
		// Gravity.NO_GRAVITY.
		view.getGlobalVisibleRect(gvr);
		int x = gvr.centerX();
		int y = gvr.centerY();
		Log.d("Contacts: clicked at x,y: " + x + " , " + y);

		// subtracting 31 dp from y so the popup is vertically centered over the clicked control
		int popupHeight = UIHelper.getDpAsPx(mActivity, 85 );
		pw.showAtLocation(view, Gravity.NO_GRAVITY, x, y - UIHelper.getDpAsPx(mActivity, 31));
	}

	/**
	 * Each action fetches the contact again by id at click time and uses its first buddy phone;
	 * bindActionBtn opens this popup only for buddy contacts. Every handler ends with dismiss and
	 * disableDimMode so the list returns to full opacity.
	 */
	private void setContactActionsPopupListeners(final Activity mActivity, final PopupWindow pw, View popupView, final long contactId) {
		ImageView call = (ImageView) popupView.findViewById(R.id.contact_actions_call);
		ImageView video = (ImageView) popupView.findViewById(R.id.contact_actions_video);
		ImageView sms = (ImageView) popupView.findViewById(R.id.contact_actions_sms);
		FrameLayout cancel = (FrameLayout) popupView.findViewById(R.id.contact_actions_cancel);

		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free call clicked");
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				Phone phone = contact.getFirstBuddyPhone();
				// The last argument picks voice (false) or video (true); the video handler differs
				// from this one only there.
				CallActivity.makeOutgoingSipToSipCall(mActivity, phone.buildFormattedUri(), contact, false);
				pw.dismiss();
				disableDimMode();
			}
		});
		video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free vid clicked");
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				Phone phone = contact.getFirstBuddyPhone();
				CallActivity.makeOutgoingSipToSipCall(mActivity, phone.buildFormattedUri(), contact, true);
				pw.dismiss();
				disableDimMode();
			}
		});
		sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free sms clicked");
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				Phone phone = contact.getFirstBuddyPhone();
				mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity,phone, contact));
				pw.dismiss();
				disableDimMode();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				disableDimMode();
			}
		});


	}
}
