/*
 * A call event that adds a row count read from grouped call-log cursors and parses its duration
 * from data1.
 */
package unique.packagename.events.data;

import android.database.Cursor;

/**
 * A call event; data1 holds the call's length in seconds.
 */
public class CallEventData extends EventData {

	/**
	 * Stays 1, a single call, when the cursor has no row_count column.
	 */
	private int mRowCount = 1;

	public CallEventData() {
	}

	/** A calls-log row may carry the number of calls it stands for in a "row_count" column. */
	@Override
	public void read(Cursor cursor) {
		super.read(cursor);
		int index = cursor.getColumnIndex("row_count");
		if (index >= 0) {
			mRowCount = cursor.getInt(index);
		}
	}

	public int getRowCount() {
		return mRowCount;
	}

	public int getCallDuration() {
		String duration = getData("data1");
		try {
			// A missing data1 gives 0, and so does a non-numeric one such as "abc", through the
			// catch below.
			return duration == null ? 0 : Integer.parseInt(duration);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
