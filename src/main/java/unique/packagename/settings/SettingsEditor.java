/*
 * Buffers setting changes in memory and writes them to SharedPreferences on commit; a read sees a
 * pending change first, then the stored value, then the default.
 */
package unique.packagename.settings;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Edits the settings store: values are set through {@link #get(String)} or setSetting and written by
 * {@link #commit()}. Strings and ints are stored as String, booleans as boolean, so that the
 * preference screens can read them back.
 */
public class SettingsEditor {

	private final SharedPreferences mPreferences;
	private final Map<String, Object> mDefaults;
	/**
	 * Pending writes in insertion order. Setting a key twice keeps only its last value, and commit
	 * empties the map.
	 */
	private final Map<String, Object> mChanges = new LinkedHashMap<String, Object>();

	/** One setting of the store, seen through this editor. */
	public class Setting {
		private final String mKey;

		Setting(String key) {
			mKey = key;
		}

		public void setValue(String value) {
			mChanges.put(mKey, value);
		}

		public void setValue(int value) {
			// Stored in text form, for example 5060 becomes "5060", so that getValueInt parses it
			// back.
			mChanges.put(mKey, String.valueOf(value));
		}

		public void setValue(boolean value) {
			mChanges.put(mKey, value);
		}

		/** @return the value as text, the default when none is stored, "" when there is none */
		public String getValue() {
			Object value = read(mKey);
			return value == null ? "" : String.valueOf(value);
		}

		public int getValueInt() {
			String value = getValue();
			try {
				// Trims before parsing, so " 15 " gives 15. Empty or non-numeric text, including
				// the "" returned for a missing value, gives 0.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public boolean getValueBoolean() {
			Object value = read(mKey);
			// A stored Boolean is returned as it is; anything else is parsed, so "true" gives
			// true, and a missing value becomes "null" and gives false.
			return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
		}
	}

	SettingsEditor(SharedPreferences preferences, Map<String, Object> defaults) {
		mPreferences = preferences;
		mDefaults = defaults;
	}

	private Object read(String key) {
		// Uses containsKey rather than get, so a pending change that set null still wins over the
		// stored value.
		if (mChanges.containsKey(key)) {
			return mChanges.get(key);
		}
		Object value = mPreferences.getAll().get(key);
		// Falls back to the default only when the store has no value for the key.
		return value != null ? value : mDefaults.get(key);
	}

	public Setting get(String key) {
		return new Setting(key);
	}

	public void setSetting(String key, String value) {
		get(key).setValue(value);
	}

	public void setSetting(String key, boolean value) {
		get(key).setValue(value);
	}

	public void setSetting(String key, int value) {
		get(key).setValue(value);
	}

	public boolean commit() {
		SharedPreferences.Editor editor = mPreferences.edit();
		for (Map.Entry<String, Object> change : mChanges.entrySet()) {
			put(editor, change.getKey(), change.getValue());
		}
		// Pending changes are cleared whatever the commit returns, so the editor starts the next
		// batch empty.
		mChanges.clear();
		return editor.commit();
	}

	/**
	 * Writes every setting that has a default (the ones the preference screens show) into
	 * preferences, with the type the screens read: boolean for switches, String for the rest.
	 */
	public boolean saveToPreferences(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, Object> entry : mDefaults.entrySet()) {
			Setting setting = get(entry.getKey());
			// The type of the default picks the type written: default true is Boolean and is
			// written with getValueBoolean, while default "0" is written as the text from
			// getValue.
			put(editor, entry.getKey(), entry.getValue() instanceof Boolean
					? (Object) setting.getValueBoolean() : setting.getValue());
		}
		return editor.commit();
	}

	private static void put(SharedPreferences.Editor editor, String key, Object value) {
		// Booleans go in with putBoolean and everything else as its String form; a null value is
		// passed to putString unchanged.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, value == null ? null : String.valueOf(value));
		}
	}
}
