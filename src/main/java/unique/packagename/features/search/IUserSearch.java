/*
 * Callbacks UserSearch delivers on its worker thread; a listener must switch to the main thread
 * before touching views.
 */
package unique.packagename.features.search;

import java.util.ArrayList;

/**
 * What UserSearch reports, on its own thread: the users found for an e-mail, a number or a user
 * id (name), each user as it is added, errors, and the start and end of a search.
 */
public interface IUserSearch {

	void onEmail(ArrayList<FoundUser> found_user_list);

	void onNumber(ArrayList<FoundUser> found_user_list);

	void onVippieId(ArrayList<FoundUser> found_user_list);

	void onAllQueryUsersFound(ArrayList<FoundUser> found_user_list);

	void onFoundUserAdd(FoundUser user);

	void onError();

	void onUpdateView();

	void onStart();

	void onEnd();
}
