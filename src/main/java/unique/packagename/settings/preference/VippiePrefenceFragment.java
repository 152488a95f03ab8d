package unique.packagename.settings.preference;

import android.preference.PreferenceFragment;

/**
 * Base of the settings screens shown by the settings headers.
 */
@SuppressWarnings("deprecation")
public class VippiePrefenceFragment extends PreferenceFragment {
}
