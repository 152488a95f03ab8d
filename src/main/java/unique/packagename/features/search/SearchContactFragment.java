/*
 * A search tab for finding users. A query typed into the search box runs either from the button or
 * from the keyboard's search action. performSearch accepts only queries of at least three
 * characters, lowercases them, hides the keyboard, empties the adapter and hands the query to
 * UserSearch. Results return through the IUserSearch callback, which posts showUserList through
 * mHandler to show the rows or hide the list. Tapping a row opens contact info for a local contact
 * with the same phone number if one exists, and for the found user otherwise.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;

public class SearchContactFragment extends VippieFragment{

	private EditText mSearchText;
	private ListView mSearchList;
	private SearchListAdapter mSearchListAdapter;
	private UserSearch mSearcher;
	/**
	 * Created when the fragment is constructed, so it is bound to that thread's looper. Every view
	 * update from search callbacks is posted through it, whatever thread the callback arrives on.
	 */
	private Handler mHandler = new Handler();
	private TextView mSearchBtn;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_contact_fragment, container, false);
		mSearchText = (EditText) v.findViewById(R.id.add_contact_search_box);
		mSearchText.setOnEditorActionListener(getEditorActionListener());
		TextView searchDescription = (TextView) v.findViewById(R.id.search_text);
		String appName = "Talkvine";
		String content = getString(R.string.add_contact_search_description, appName);
		searchDescription.setText(content);

		// TYPE_VIPPIE_ID makes each row show the user name first and the real name or a fallback
		// second.
		mSearchListAdapter = new SearchListAdapter(getActivity(), SearchListAdapter.TYPE_VIPPIE_ID);

		mSearchList = (ListView) v.findViewById(R.id.search_results_list);
		mSearchList.setAdapter(mSearchListAdapter);
		mSearchList.setOnItemClickListener(getListItemClickListener());

		mSearchBtn = (TextView) v.findViewById(R.id.add_contact_search_button);
		mSearchBtn.setOnClickListener(getSearchButtonListener());

		// Built last, so the callback's targets (the adapter, the list and the handler) already
		// exist before any search can run.
		mSearcher = new UserSearch(getSearcherCallback());

		return v;
	}


	@Override
	public String getName(Context context) {
		return getString(R.string.add_contact_search_tab);
	}

	private View.OnClickListener getSearchButtonListener(){
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performSearch();
			}
		};
	}

	private TextView.OnEditorActionListener getEditorActionListener(){
		return new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					performSearch();
					return true;
				}
				return false;
			}
		};
	}

	private AdapterView.OnItemClickListener getListItemClickListener(){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FoundUser user = (FoundUser) mSearchListAdapter.getItem(position);

				Contact cont = ContactsDAOProvider.getProvider().fetchByPhoneNumber(user.getPhoneNumber(), false);
				// A missing contact maps to -1, and only a positive id counts as a local match;
				// for example, id 0 opens the screen for the found user instead.
				long contID = cont != null ? cont.getId() : -1L;
				Intent i = null;
				if(contID>0){
					i = ContactInfoActivity.newInstance(getActivity(), cont);
				} else{
					i = ContactInfoActivity.newInstance(getActivity(), user);
				}
				getActivity().startActivity(i);
			}
		};
	}

	private IUserSearch getSearcherCallback() {
		return new IUserSearch() {

			@Override
			public void onEmail(ArrayList<FoundUser> found_user_list) {
				Log.d("SearchContactFragment " + "onEmail()");
				showUserList(found_user_list);
			}

			@Override
			public void onNumber(ArrayList<FoundUser> found_user_list) {
				Log.d("SearchContactFragment " + "onNumber()");
				showUserList(found_user_list);
			}

			@Override
			public void onVippieId(ArrayList<FoundUser> found_user_list) {
				Log.d("SearchContactFragment " + "onVippieId()");
				showUserList(found_user_list);
			}

			@Override
			public void onAllQueryUsersFound(ArrayList<FoundUser> found_user_list) {
				Log.d("SearchContactFragment " + "onAllQueryUsersFound()");
				showUserList(found_user_list);
			}

			@Override
			public void onFoundUserAdd(FoundUser user) {
				Log.d("SearchContactFragment " + "onFoundUserAdd()");
			}

			@Override
			public void onError() {
				Log.d("SearchContactFragment " + "onError()");
			}

			@Override
			public void onUpdateView() {
				Log.d("SearchContactFragment " + "onUpdateView()");
				// Posted because the adapter must be notified on the handler's thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mSearchListAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onStart() {
				Log.d("SearchContactFragment " + "onStart()");
			}

			@Override
			public void onEnd() {
				Log.d("SearchContactFragment " + "onEnd()");
			}
		};
	}

	private void performSearch(){
		String searchString = mSearchText.getText().toString().toLowerCase();
		// Length is checked after lowercasing, with no trimming: "ab" shows the toast, while "Abc"
		// searches for "abc" and "  a" also passes as three characters.
		if(!TextUtils.isEmpty(searchString) && searchString.length() >= 3){
			hideKeyboard();

			// clearAdapter empties, in place, the list last passed to setEntries, since the
			// adapter keeps that reference.
			mSearchListAdapter.clearAdapter();
			mSearcher.search(searchString);
		} else{
			Toast.makeText(getActivity(), R.string.add_min_char, Toast.LENGTH_LONG).show();
		}
	}

	private void hideKeyboard(){
		mSearchText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchText.getWindowToken() , 0);
	}

	private void showUserList(final ArrayList<FoundUser> foundUserList){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("SearchContactFragment showUserList() found list size: " + foundUserList.size());
				// An empty result hides the list but leaves the adapter's entries untouched; they
				// were already cleared before the search started.
				if (foundUserList.size() > 0) {
					mSearchList.setVisibility(View.VISIBLE);
					mSearchListAdapter.setEntries(foundUserList);
					mSearchListAdapter.notifyDataSetChanged();
				} else{
					mSearchList.setVisibility(View.GONE);
				}
			}
		});
	}

}
