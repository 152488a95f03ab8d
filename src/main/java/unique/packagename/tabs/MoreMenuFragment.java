/*
 * Builds the drawer menu as a list of Entry items and shows their labels in a simple list. A click
 * closes the drawer and starts the entry's activity. Feature flags in the build parameters decide
 * which entries appear, and an entry without a target exits the app. The header shows the display
 * name with the saved avatar file, or hands the name to the image loader when no file exists.
 */
package unique.packagename.tabs;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.activation.ActivationViaOperatorCodeActivity;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.dialer.CheckrateActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.features.qrCode.LoginViaQrCodeActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.recharge.TopUpActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.features.transfer.TransferActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.version.VParameters;

/**
 * The main screen's drawer: the user's name and photo, and the screens reached from the menu.
 */
public class MoreMenuFragment extends Fragment {

	/**
	 * Starts true and changes only through setIsHidden; nothing in this fragment reads it.
	 */
	private boolean mIsHidden = true;
	/**
	 * Index in this list equals the row position in the list view, since the labels are built from
	 * it in the same order.
	 */
	private final List<Entry> mEntries = new ArrayList<Entry>();
	private ImageView mAvatar;
	private TextView mName;

	private static class Entry {
		final int label;
		/**
		 * Activity to start; null means exit the app.
		 */
		final Class<?> target;
		/** The page of TopUpPopUp to show ("key_show"), or -1. */
		final int page;

		Entry(int label, Class<?> target) {
			// -1 means open adds no page extra.
			this(label, target, -1);
		}

		Entry(int label, Class<?> target, int page) {
			this.label = label;
			this.target = target;
			this.page = page;
		}
	}

	public boolean isHiddenn() {
		return mIsHidden;
	}

	public void setIsHidden(boolean hidden) {
		mIsHidden = hidden;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_menu, container, false);
		mAvatar = (ImageView) view.findViewById(R.id.more_menu_avatar);
		mName = (TextView) view.findViewById(R.id.more_menu_name);
		// Rebuilt on every view creation; initEntries clears first, so a recreated view gets no
		// duplicates.
		initEntries();
		List<String> labels = new ArrayList<String>();
		for (Entry entry : mEntries) {
			labels.add(getString(entry.label));
		}
		ListView list = (ListView) view.findViewById(R.id.more_menu_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Relies on mEntries keeping the adapter's order; changing one without the other
				// opens the wrong screen.
				open(mEntries.get(position));
			}
		});
		// Fills the name and photo now that mName and mAvatar are set.
		setMoreMenuAvatar();
		return view;
	}

	private void initEntries() {
		mEntries.clear();
		mEntries.add(new Entry(R.string.more_menu_profile, MyProfileActivity.class));
		mEntries.add(new Entry(R.string.more_menu_account, AccountFragmentActivity.class));
		// Opens TopUpPopUp with KEY_RECHARGE as its key_show page.
		mEntries.add(new Entry(R.string.more_menu_top_up, TopUpPopUp.class, TopUpActivity.KEY_RECHARGE));
		// Optional entries follow the build flags; with all of them off, find friends comes right
		// after top up.
		if (VParameters.PLANS_ENABLED) {
			mEntries.add(new Entry(R.string.more_menu_plans, PlansFragmentActivity.class));
		}
		if (VParameters.DIDS_ENABLED) {
			mEntries.add(new Entry(R.string.more_menu_buy_number, DidActivity.class));
		}
		if (VParameters.TRANSFER_ENABLED) {
			mEntries.add(new Entry(R.string.more_menu_transfer, TransferActivity.class));
		}
		if (VParameters.MOBILE_TOP_UP_ENABLE) {
			mEntries.add(new Entry(R.string.more_menu_mobile_top_up, MobileTopUpActivity.class));
		}
		if (VParameters.TELL_FRIENDS_ENABLED) {
			mEntries.add(new Entry(R.string.more_menu_tell_friends, TellFriendActivity.class));
		}
		mEntries.add(new Entry(R.string.more_menu_find_friends, AddContactActivity.class));
		if (VParameters.GROUP_CHAT_ENABLED) {
			mEntries.add(new Entry(R.string.more_menu_group_chat, GroupChatCreateActivity.class));
		}
		mEntries.add(new Entry(R.string.web_title, LoginViaQrCodeActivity.class));
		mEntries.add(new Entry(R.string.registration_operator_code_title, ActivationViaOperatorCodeActivity.class));
		mEntries.add(new Entry(R.string.more_menu_rates, RatesActivity.class));
		mEntries.add(new Entry(R.string.more_menu_check_rate, CheckrateActivity.class));
		mEntries.add(new Entry(R.string.more_menu_help, HelpActivity.class));
		mEntries.add(new Entry(R.string.more_menu_settings, SettingsActivity.class));
		// Last entry and the only one with no target, which open treats as exit.
		mEntries.add(new Entry(R.string.more_menu_exit, null));
	}

	private void open(Entry entry) {
		// Looked up in the host activity; a host without drawer_layout just skips closing.
		DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		if (drawer != null) {
			drawer.closeDrawers();
		}
		if (entry.target == null) {
			VippieApplication.exitApp();
			return;
		}
		Intent intent = new Intent(getActivity(), entry.target);
		// Only entries built with a page of 0 or more add the extra.
		if (entry.page >= 0) {
			intent.putExtra(TopUpActivity.KEY_SHOW, entry.page);
		}
		startActivity(intent);
	}

	/** Shows the user's name and photo again, e.g. after the photo changed. */
	public void setMoreMenuAvatar() {
		// Also called from outside; before onCreateView the views don't exist yet, so it returns
		// without doing anything.
		if (mName == null) {
			return;
		}
		String name = VippieApplication.getSettings().getDisplayName();
		mName.setText(name);
		File avatar = AvatarManager.getInstance().getMyAvatarFile();
		// A saved avatar file wins. Otherwise the image loader gets no photo source, only the view
		// and the display name.
		if (avatar.exists()) {
			mAvatar.setImageBitmap(BitmapFactory.decodeFile(avatar.getPath()));
		} else {
			AppImageLoader.getInstance().displayPhoto(null, mAvatar, name);
		}
	}
}
