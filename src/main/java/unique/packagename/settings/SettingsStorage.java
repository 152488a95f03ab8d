/*
 * Wraps one private SharedPreferences file chosen by name. Each getEditor call starts a new edit,
 * which the caller must commit or apply.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named private store of the app, beside the main settings.
 */
public class SettingsStorage {

	private final SharedPreferences mPreferences;

	public SettingsStorage(Context context, String name) {
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getEditor() {
		return mPreferences.edit();
	}
}
