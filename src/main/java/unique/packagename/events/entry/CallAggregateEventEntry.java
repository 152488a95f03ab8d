/*
 * Shows one calls-log row for a group of call events: a direction label that carries the group
 * count from getRowCount, a marker for paid calls and a formatted date. bindView first lets the
 * base class fill the shared fields. It then links the details area to the call-info screen and
 * the avatar to the contact badge. Tapping the row itself places an outgoing call to the remote
 * SIP address.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.callslog.CallsLogInfoActivity;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallAggregateEventEntry extends EventEntry {

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    /**
     * Inner holder class; newView looks up only actionContainer, callDirection and paySign.
     */
    public class ViewHolder extends EventEntry.ViewHolder {
        View actionContainer;
        View actionIcon;
        ImageView callDirectionImage;
        TextView callDirection;
        ImageView checkedImage;
        Animation animationVideoIndicator;
        ImageView contactVideoIndicator;
        ImageView paySign;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, final IEntryCache cache) {
        View view;
        view = inflateWrappedView(inflater, parent, cursor, R.layout.callslog_list_row, viewMode, cache);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.actionContainer = view.findViewById(R.id.callslog_list_details_container);
        holder.callDirection = (TextView) view.findViewById(R.id.calllog_row_status);
        holder.paySign = (ImageView) view.findViewById(R.id.callslog_list_row_external);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery constraint, IEntryCache cache) {
        // The base bindView runs first because the helpers and listeners below read holder.data
        // and holder.contact, which that call is expected to fill.
        super.bindView(view, context, cursor, constraint, cache);
        final ViewHolder holder = (ViewHolder) view.getTag();

        setActionButton(holder, context);
        setCallDirection(holder, context);
        setPayCallSign(holder);

        // The avatar opens the contact badge for the row's remote SIP address; holder.contact is
        // passed as it is and may be null.
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = ContactBadgeFragmentActivity.newInstance(context, holder.data.getRemoteSipUri(), holder.contact);
                context.startActivity(intent);
            }
        });
    }

    /**
     * The indicator is shown and animated only when a contact exists and has video. In every other
     * case it is hidden and its animation cleared, so a reused row does not keep blinking.
     */
    private void setupContactVideoIndicator(ViewHolder holder) {
        Contact contact = holder.contact;
        if (null != holder.contact) {
            if (contact.hasVideo()) {
                holder.contactVideoIndicator.setVisibility(View.VISIBLE);
                setVideoAvatarBlinkingPlay(holder.contactVideoIndicator.getContext(), holder);
            } else {
                holder.contactVideoIndicator.setVisibility(View.GONE);
                holder.contactVideoIndicator.clearAnimation();
            }
        } else {
            holder.contactVideoIndicator.setVisibility(View.GONE);
            holder.contactVideoIndicator.clearAnimation();
        }
    }

    /**
     * For a video not yet seen, the blink restarts from a newly loaded animation, and the old one
     * is cleared first so animations do not stack. Once the video is seen, an animation is
     * cancelled only if this holder started one.
     */
    private void setVideoAvatarBlinkingPlay(Context context, ViewHolder holder) {
        if (!holder.contact.isVideoSeen()) {
            holder.contactVideoIndicator.clearAnimation();
            holder.animationVideoIndicator = AnimationUtils.loadAnimation(context, R.anim.profile_video_play);
            holder.contactVideoIndicator.startAnimation(holder.animationVideoIndicator);
        } else {
            if (holder.animationVideoIndicator != null) {
                holder.animationVideoIndicator.cancel();
                holder.contactVideoIndicator.clearAnimation();
            }
        }
    }

    @Override
    protected void setDate(EventEntry.ViewHolder holder) {
        // The label gets a yesterday-or-date-with-time string built from the event timestamp, and
        // the base setDate still runs afterwards.
        String dateString = DateAndTimeFormater.formatDateYesterdayOrDatewithMonthAndAfterPointTime(
                holder.date.getContext(), new Date(holder.data.getTimestamp()));
        holder.date.setText(dateString);
        super.setDate(holder);
    }

    @Override
    protected SimpleDateFormat getDateFormatter() {
        // Day.month.year pattern. Each call returns a new instance, so callers never share one
        // SimpleDateFormat, whose state is mutable.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    private void setPayCallSign(ViewHolder holder) {
        if (holder.data.isPay())
            holder.paySign.setVisibility(View.VISIBLE);
        else
            holder.paySign.setVisibility(View.GONE);
    }

    /**
     * Builds the label from the direction and the group size. Three incoming calls give the plural
     * incoming string followed by " (3)". A single call gives the singular string with no count. A
     * count of 0 takes the plural string with no suffix.
     */
    private void setCallDirection(final ViewHolder holder, Context context) {
        CallEventData holderData = (CallEventData) holder.data;
        int c = holderData.getRowCount();
        StringBuilder text = new StringBuilder(context.getString(getTextForCallType(holderData.getDirection(), c)));

        if (c > 1)
            text.append(" (").append(c).append(")");

        holder.callDirection.setText(text.toString());
    }

    private void setActionButton(final ViewHolder holder, final Context context) {
        holder.actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Without a matched contact the info screen opens from the event data alone;
                // otherwise the contact id is passed as well.
                if (holder.contact == null)
                    intent = CallsLogInfoActivity.newInstance(context, holder.data);
                else
                    intent = CallsLogInfoActivity.newInstance(context, holder.data, holder.contact.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onItemClick(View view, Activity activity, Object cache) {
        // The call goes to the remote SIP address in the row's CallEventData, and the matched
        // contact, if any, is passed along.
        ViewHolder holder = (ViewHolder) view.getTag();
        final SipFormattedUri sipUri = ((CallEventData) holder.data).getRemoteSipUri();
        CallActivity.makeOutgoingCall(activity, sipUri, holder.contact, false);
    }

    /**
     * Maps a direction to a string resource and picks the singular form only when c is exactly 1.
     * Failed calls have one string whatever the count, and any other direction returns 0.
     */
    private int getTextForCallType(int direction, int c) {
        switch (direction) {
            case EventsContract.DIRECTION_INCOMING:
                if (c == 1)
                    return R.string.calllog_incoming_call;
                else
                    return R.string.calllog_incoming_calls;
            case EventsContract.DIRECTION_OUTGOING:
                if (c == 1)
                    return R.string.calllog_outgoing_call;
                else
                    return R.string.calllog_outgoing_calls;
            case EventsContract.DIRECTION_MISSED:
                if (c == 1)
                    return R.string.calllog_missed_call;
                else
                    return R.string.calllog_missed_calls;
            case EventsContract.DIRECTION_FAILED:
                return R.string.calllog_failed_call;
        }
        return 0;
    }
}
