/*
 * Runs a user search on a new thread. It picks the search type from the text, calls
 * UserSearchHttpAction through HttpRequestTask and reports to IUserSearch. The order is always
 * onStart, then either onFoundUserAdd per user followed by one list callback, or onError, and then
 * onEnd.
 */
package unique.packagename.features.search;

import java.util.ArrayList;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAO;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

/**
 * Looks up the service's users on a worker thread: text with "@" as an e-mail, text of digits
 * (and "+", spaces, dashes) as a phone number, anything else as a user id or name.
 */
public class UserSearch {

	private final IUserSearch mListener;

	public UserSearch(IUserSearch listener) {
		mListener = listener;
	}

	public void search(final String text) {
		new Thread() {
			@Override
			public void run() {
				mListener.onStart();
				String type = text.contains("@") ? "em" : text.matches("[+0-9 ()-]+") ? "ph" : "id";
				// Numbers are normalised by ContactsDAO; other queries only lose their outer
				// spaces.
				String query = type.equals("ph") ? ContactsDAO.normalizeNumber(text) : text.trim();
				HttpActionResponse response = HttpRequestTask.execute(VippieApplication.getContext(),
						new UserSearchHttpAction(query, type));
				if (response.getStatus() == HttpActionResponse.Status.OK) {
					// This cast holds because UserSearchHttpAction puts an ArrayList of FoundUser
					// in every OK response.
					@SuppressWarnings("unchecked")
					ArrayList<FoundUser> users = (ArrayList<FoundUser>) response.getObj();
					for (FoundUser user : users) {
						mListener.onFoundUserAdd(user);
					}
					if (type.equals("em")) {
						mListener.onEmail(users);
					} else if (type.equals("ph")) {
						mListener.onNumber(users);
					} else {
						mListener.onVippieId(users);
					}
				} else {
					mListener.onError();
				}
				mListener.onEnd();
			}
		}.start();
	}
}
