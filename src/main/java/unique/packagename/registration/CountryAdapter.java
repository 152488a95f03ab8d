/*
 * Feeds a spinner with country labels read from a string-array resource, each expected to hold a
 * dialing code in "(+…)" and an ISO code in "[…]". The closed row and the drop-down row both show
 * a flag image loaded from assets/flags/<iso>.png, using the ISO code parsed from the label. Only
 * the drop-down row also sets the label text. Regex helpers and ISO lookups turn a spinner
 * position into its dialing or ISO code, and an ISO code back into a position or dialing code. The
 * entries array is loaded once in the constructor and is not changed afterwards.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;

public class CountryAdapter implements SpinnerAdapter {
	
	/**
	 * Filled by loadEntries; when the resource is missing it becomes an empty array rather than
	 * null, so getCount, getItem and the lookups can use it without a null check.
	 */
	protected String[] mEntries;
	/**
	 * For a label such as "Poland (+48) [PL]" this captures "PL". The greedy prefix means the last
	 * bracketed group wins, and at least one character must come before the "[".
	 */
	private static final String COUNTRY_ISO_REGEX = ".+\\[(.+)\\]";
	/**
	 * For "Poland (+48) [PL]" this captures "48". A "(+" with nothing before it does not match.
	 */
	private static final String COUNTRY_CODE_REGEX = ".+\\(\\+(.+)\\)";
	private static final Pattern COUNTRY_ISO_REGEX_PATTERN = Pattern.compile(COUNTRY_ISO_REGEX);
	private static final Pattern COUNTRY_CODE_REGEX_PATTERN = Pattern.compile(COUNTRY_CODE_REGEX);
	protected Context mContext;
    /**
     * prepareCountryName cuts the label at the first occurrence of this sequence, so "Poland (+48)
     * [PL]" becomes "Poland".
     */
    private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";
	
	public CountryAdapter(Context context) {
		mContext = context;
		loadEntries(context);
	}
	
	/**
	 * Load all entries
	 */
	protected void loadEntries(Context context) {
		try {
			mEntries = context.getResources().getStringArray(R.array.countries_list);
		} catch (Resources.NotFoundException e) {
			Log.w("RegistrationActivity error loading country spiner entries: " + e);
			// With an empty array getCount returns 0 and isEmpty returns true, so the spinner
			// simply shows nothing.
			mEntries = new String[0];
		}
	}

	@Override
	public int getCount() {
		return mEntries.length;
	}

	@Override
	public Object getItem(int position) {
		return mEntries[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getSpinnerView only updates the flag; the label text is set only in getDropDownView.
		return getSpinnerView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public View getDropDownView(int position, View contentView, ViewGroup parent) {
		View v = null;
		// A recycled row is reused as is; its text and flag are overwritten below for the new
		// position.
		if (contentView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.registration_spinner_item, null);			
		} else {
			v = contentView;
		}	
		final String curValue = (String)this.getItem(position);
		((TextView)v.findViewById(R.id.label)).setText(curValue);	
		// updateFlag clears the image when parsing or loading fails, so a recycled row never keeps
		// the previous country's flag.
		updateFlag(v, curValue);
		return v;
	}

	protected View getSpinnerView(int position, View contentView, ViewGroup parent) {
		View v = null;
		if (contentView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.registration_spinner_item_closed, null);			
		} else {
			v = contentView;
		}	
		updateFlag(v, (String)this.getItem(position));
		return v;
	}
	
	protected String getCountryIsoFromLabel(String label) {
		String res = null;
		try {
			Matcher matcher = COUNTRY_ISO_REGEX_PATTERN.matcher(label);
			if (matcher.find()) {
				// The result is lowercased so it matches asset names such as flags/pl.png. It
				// stays null when the label has no "[…]" group.
				res = matcher.group(1).toLowerCase();
			}
		} catch (Exception e) {
			Log.w("RegistrationActivity error parsing country prefix: " + e);
		}
		return res;
	}
	
	protected String getCountryCodeFromLabel(String label) {
		String res = null;
		try {
			Matcher matcher = COUNTRY_CODE_REGEX_PATTERN.matcher(label);
			if (matcher.find()) {
				// The result is the dialing-code digits, and lowercasing has no effect on them. It
				// stays null when there is no "(+…)" group, for example for "Poland [PL]".
				res = matcher.group(1).toLowerCase();
			}
		} catch (Exception e) {
			Log.w("RegistrationActivity error parsing country prefix: " + e);
		}
		return res;
	}	
	
    public String getCountryCode(int position){
        return getCountryCodeFromLabel((String) getItem(position));
    }

    public String getCountryIso(int position){
        return getCountryIsoFromLabel((String) getItem(position));
    }
	
	private String getAssetFlagFilePathForPrefix(String prefix) {
		// For example, "pl" becomes "flags/pl.png".
		return String.format("flags/%s.png", prefix);
	}
	
	/**
	 * Update view flag.
	 */
	protected void updateFlag(View view, String label) {
		final String prefix = getCountryIsoFromLabel(label);
		boolean isSuccess = false;
		ImageView flagView = (ImageView)view.findViewById(R.id.flag);

		// try to set new flag
		if (prefix != null) {
			try {
				// A missing asset surfaces as an IOException from AssetManager.open. Catching
				// Throwable also covers errors raised while decoding the image.
				flagView.setImageBitmap(getBitmapFromAsset( getAssetFlagFilePathForPrefix(prefix) ));
				isSuccess = true;
			} catch (Throwable e) {
				Log.w(String.format("RegistrationActivity error loading flag for prefix:%s e:%s",
						prefix, e));
			}
		}
		
		// clear on error
		if (!isSuccess) {
			// This runs both when no ISO code was found and when loading failed.
			flagView.setImageBitmap(null);
		}
	}
	
	/**
	 * Convenience method
	 */
	private Bitmap getBitmapFromAsset(String path) throws IOException {
		AssetManager am = mContext.getAssets();
		InputStream istr = null;
		Bitmap res = null;
		try {
			istr = am.open(path);
			// decodeStream returns null for data it cannot decode, which leaves the flag empty
			// without an exception.
			res = BitmapFactory.decodeStream(istr);
		} finally {
			try {
				// The stream is closed in finally, and close errors are swallowed so an already
				// decoded bitmap is still returned.
				if (istr != null) {
					istr.close();
				}
			} catch (Exception e) {
			}
		}
		return res;
	}
    protected final String prepareCountryName(String country) {
        // For "Poland (+48) [PL]" this returns "Poland". A null country is passed through
        // unchanged.
        return country != null ? country.substring(0, country.indexOf(PROFILE_COUNTRY_TRIM_SEQ)) : country;
    }

    public int findCountryPosByIso(String currentCountryCode) {
        // An empty ISO code skips the search. Matching is on the uppercased "[XX]" tag, so "pl"
        // finds the "[PL]" entry, and the first matching entry wins.
        if (!currentCountryCode.equals("")) {
            for (int position = 0; position < mEntries.length; position++) {
                if (mEntries[position].contains("[" + currentCountryCode.toUpperCase() + "]"))
                    return position;
            }
        }
        // Position 0 is returned both for no match and for an empty code, so callers cannot tell a
        // miss from a real match on the first entry.
        return 0;
    }

    public String findCountryCodeByIso(String currentCountryCode) {
        // This is the same search as findCountryPosByIso but returns the dialing code, so "pl"
        // yields "48" for the example label.
        if (!currentCountryCode.equals("")) {
            for (int position = 0; position < mEntries.length; position++) {
                if (mEntries[position].contains("[" + currentCountryCode.toUpperCase() + "]"))
                    return getCountryCodeFromLabel(mEntries[position]);
            }
        }
        // An empty string, not null, is returned when the code is empty or not found.
        return "";
    }
}
