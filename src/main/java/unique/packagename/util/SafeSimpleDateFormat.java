/*
 * Serializes the two methods that DateFormat's format and parse calls run through, so a shared
 * instance's internal calendar is used by one thread at a time.
 */
package unique.packagename.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat that may be shared between threads.
 */
public class SafeSimpleDateFormat extends SimpleDateFormat {

	public SafeSimpleDateFormat(String pattern) {
		// Locale.US keeps digits and month names fixed whatever the device locale is.
		super(pattern, Locale.US);
	}

	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		return super.format(date, toAppendTo, pos);
	}

	@Override
	public synchronized Date parse(String text, ParsePosition pos) {
		return super.parse(text, pos);
	}
}
