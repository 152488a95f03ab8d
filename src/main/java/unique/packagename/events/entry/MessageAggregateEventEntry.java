/*
 * Draws one chat bubble per event row: newView inflates the wrapped row layout and keeps its child
 * views in the ViewHolder, bindView fills them from the holder's EventData after the base entry's
 * binding, and onItemClick either shows a stored picture or flags the event for download through
 * EventsService.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Conversation row of a message or group chat event: incoming ones on the left with the sender,
 * outgoing ones on the right with their sending state; a star marks starred ones. A picture shows
 * once downloaded; a tap opens it, or asks for its download.
 */
public class MessageAggregateEventEntry extends EventEntry {

	/**
	 * Holds the row's own views, looked up once in newView so binding a recycled row only sets
	 * them.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		LinearLayout row;
		View bubble;
		TextView from;
		TextView body;
		ImageView image;
		TextView status;
		ImageView star;

		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}

	/**
	 * The tag's holder must come from here, since newView and bindView cast it to this ViewHolder.
	 */
	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
			IEntryCache cache) {
		View view = inflateWrappedView(inflater, parent, cursor, R.layout.message_list_row, viewMode, cache);
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.row = (LinearLayout) view.findViewById(R.id.message_row);
		holder.bubble = view.findViewById(R.id.message_bubble);
		holder.from = (TextView) view.findViewById(R.id.message_from);
		holder.body = (TextView) view.findViewById(R.id.message_body);
		holder.image = (ImageView) view.findViewById(R.id.message_image);
		holder.status = (TextView) view.findViewById(R.id.message_status);
		holder.star = (ImageView) view.findViewById(R.id.message_star);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery constraint, IEntryCache cache) {
		// Runs first, before holder.data and holder.avatar are read below.
		super.bindView(view, context, cursor, constraint, cache);
		ViewHolder holder = (ViewHolder) view.getTag();
		EventData data = holder.data;
		boolean incoming = data.isIncoming();

		// Each branch sets both states because a recycled row keeps what the previous event left.
		holder.row.setGravity(incoming ? Gravity.START : Gravity.END);
		holder.avatar.setVisibility(incoming ? View.VISIBLE : View.GONE);
		holder.bubble.setBackgroundResource(incoming ? R.color.message_incoming : R.color.message_outgoing);

		// The sender shows only on incoming rows with a non-empty gc_from.
		String from = data.getData("gc_from");
		holder.from.setText(from);
		holder.from.setVisibility(incoming && !TextUtils.isEmpty(from) ? View.VISIBLE : View.GONE);
		// An empty body hides its view, e.g. a picture without text.
		String body = getBody(context, data);
		holder.body.setText(body);
		holder.body.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);
		if (data.getSubtype() == EventsContract.SUBTYPE_IMAGE) {
			holder.image.setVisibility(View.VISIBLE);
			// The files icon stands in until the file at resolveOrigPath exists.
			File file = new File(data.resolveOrigPath());
			if (file.exists()) {
				AppImageLoader.getInstance().displayImage(FileUtils.fixImagePath(file.getPath()), holder.image, null);
			} else {
				holder.image.setImageResource(R.drawable.files);
			}
		} else {
			holder.image.setVisibility(View.GONE);
		}

		// Only outgoing rows show a sending state.
		if (incoming) {
			holder.status.setVisibility(View.GONE);
		} else {
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText(getStateText(data.getState()));
		}
		// The star shows when cursor column 19 is above zero.
		holder.star.setVisibility(cursor.getInt(19) > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(View view, Activity activity, Object cache) {
		// Taps on non-picture rows do nothing. An existing file opens in a dialog; otherwise, with
		// no transaction pending, the download flag is set and the event saved for EventsService
		// to fetch, and while one is pending a toast answers.
		EventData data = ((ViewHolder) view.getTag()).data;
		if (data.getSubtype() != EventsContract.SUBTYPE_IMAGE) {
			return;
		}
		File file = new File(data.resolveOrigPath());
		if (file.exists()) {
			ImageView image = new ImageView(activity);
			image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			new AlertDialog.Builder(activity).setView(image).setPositiveButton(R.string.close, null).show();
		} else if (!data.isPendingTransaction()) {
			data.addFlag(EventData.FLAG_DOWNLOAD_FULL_CONTENT);
			data.saveForProcessing(activity);
		} else {
			Toast.makeText(activity, R.string.file_not_ready, Toast.LENGTH_LONG).show();
		}
	}

	private String getBody(Context context, EventData data) {
		// Only a group chat's new-group notification formats data1 into a sentence; other events
		// show data1 as stored.
		if (data.getType() == EventsContract.TYPE_GROUP_CHAT
				&& data.getSubtype() == EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype()) {
			return context.getString(R.string.group_chat_created, data.getData("data1"));
		}
		return data.getData("data1");
	}

	private int getStateText(int state) {
		// Any state but pending or failed, sent included, reads as sent.
		switch (state) {
		case EventsContract.STATE_PENDING:
			return R.string.message_state_pending;
		case EventsContract.STATE_FAILED:
			return R.string.message_state_failed;
		default:
			return R.string.message_state_sent;
		}
	}
}
