/*
 * Formats event dates for list rows with Android's DateFormat and DateUtils, so the results follow
 * the device's locale and its 12/24-hour setting.
 */
package unique.packagename.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Dates of events as the lists show them, in the user's locale and clock format.
 */
public class DateAndTimeFormater {

	/** Today "14:05", yesterday "Yesterday, 14:05", earlier "3 Mar, 14:05". */
	public static String formatDateYesterdayOrDatewithMonthAndAfterPointTime(Context context, Date date) {
		// The time is built first because every branch either returns it alone or appends it.
		String time = DateFormat.getTimeFormat(context).format(date);
		if (DateUtils.isToday(date.getTime())) {
			return time;
		}
		// Adding one day lands on today only when the date lies in yesterday, so later dates after
		// today and all older dates fall through to the full date.
		if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
			return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
					DateUtils.DAY_IN_MILLIS) + ", " + time;
		}
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH) + ", " + time;
	}

	public static String formatDateTimeAsListRow(Context context, Date date) {
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
	}

	public static String formatDateDayAsListRow(Context context, Date date) {
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
	}
}
