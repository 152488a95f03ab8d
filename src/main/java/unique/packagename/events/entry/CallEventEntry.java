/*
 * Shows a compact call row with a direction icon, a duration in hh:mm:ss and the date and time.
 * Unlike the other entries, bindView builds the event data straight from the cursor, through the
 * factory chosen by the ints in columns 6 and 7, and does not call the base bindView, so only
 * these three fields are filled. Tapping a row does nothing.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallEventEntry extends EventEntry {
    private SimpleDateFormat dateFormater;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {
        View view;
        view = inflateWrappedView(inflater, parent, cursor, R.layout.contact_info_callslog_list_row, viewMode, cache);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.duration = (TextView) view.findViewById(R.id.calllog_row_duration);
        holder.direction = (ImageView) view.findViewById(R.id.calllog_icon);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery constraint, IEntryCache cache) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.data = EventFactoryProvider.getFactoryByType(
                cursor.getInt(6), cursor.getInt(7)).newData(cursor);
        setDirection(holder);
        setDuration(holder);
        setDateAndTime(holder);
    }

    /**
     * Splits a count of whole seconds into hours, minutes and seconds and pads each to two digits.
     * For 3725, hours is 1, the remainder is 125, minutes is 2 and seconds is 5, giving
     * "01:02:05". Hours of 100 or more print every digit: 360000 gives "100:00:00".
     */
    private void setDuration(ViewHolder holder) {
        CallEventData data = (CallEventData) holder.data;
        int duration = data.getCallDuration();
        int hours = duration / 3600;
        int remainder = duration % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;

        String disHour = (hours < 10 ? "0" : "") + hours;
        String disMin = (minutes < 10 ? "0" : "") + minutes;
        String disSec = (seconds < 10 ? "0" : "") + seconds;
        String finalString = String.format("%s:%s:%s", disHour, disMin, disSec);

        holder.duration.setText(finalString);
    }

    private void setDirection(ViewHolder holder) {
        // findViewById returns null when the inflated layout has no calllog_icon view, so the icon
        // is set only when that view was found.
        if (holder.direction != null) {
            holder.direction.setImageResource(getIconForCallType(holder.data.getDirection()));
        }
    }

    private void setDateAndTime(ViewHolder holder) {
        holder.date.setText(DateAndTimeFormater.formatDateTimeAsListRow(
                holder.date.getContext(), new Date(holder.data.getTimestamp())));
    }

    private void setDateDay(ViewHolder holder) {
        holder.date_day.setText(DateAndTimeFormater.formatDateDayAsListRow(
                holder.date.getContext(), new Date(holder.data.getTimestampDate())));
    }

    /**
     * Any direction not listed returns 0.
     */
    private int getIconForCallType(int direction) {
        switch (direction) {
            case EventsContract.DIRECTION_INCOMING:
                return R.drawable.ic_list_incoming_call;
            case EventsContract.DIRECTION_OUTGOING:
                return R.drawable.ic_list_outgoing_call;
            case EventsContract.DIRECTION_MISSED:
                return R.drawable.ic_list_incoming_missed;
            case EventsContract.DIRECTION_FAILED:
                return R.drawable.ic_list_outgoing_failed;
        }
        return 0;
    }

    @Override
    public void onItemClick(View view, Activity activity, Object cache) {
    }

    public static class ViewHolder extends EventEntry.ViewHolder {
        public TextView duration;
        public TextView directionText;
        public ImageView direction;
        public TextView date_day;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }
}
