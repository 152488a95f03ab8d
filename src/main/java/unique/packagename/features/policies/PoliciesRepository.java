/*
 * Builds a Policy over the private policies preferences file for an identity and type; nothing is
 * cached, so each fetch sees the file's current values.
 */
package unique.packagename.features.policies;

import android.content.Context;

import unique.packagename.VippieApplication;

/**
 * Where the chats' policies are kept (a preferences file of their own).
 */
public class PoliciesRepository {

	public Policy fetch(String identity, int type) {
		return new Policy(VippieApplication.getContext().getSharedPreferences("policies", Context.MODE_PRIVATE),
				identity, type);
	}
}
