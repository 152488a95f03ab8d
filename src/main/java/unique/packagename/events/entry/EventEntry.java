/*
 * Base class for list row renderers. Subclasses inflate their layout through inflateWrappedView,
 * which stores a ViewHolder as the view's tag. bindView later takes that holder back and builds
 * the event from the cursor through the factory for its type and subtype. It then looks up the
 * contact and fills the name, avatar and date. initCache lets a subclass supply shared state that
 * is handed to every newView and bindView, and onItemClick does nothing unless overridden.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Draws the rows of one kind of event in an events list, with the matching contact. Row layouts
 * have an "avatar" image and a "date" text, and may have a "name" text.
 */
public abstract class EventEntry {

	public static class ViewHolder {
		/**
		 * Shared by all rows of the entry, and null unless initCache is overridden.
		 */
		public final IEntryCache cache;
		public EventData data;
		public Contact contact;
		public ImageView avatar;
		public TextView name;
		public TextView date;
		public FrameLayout tinyComponent;

		public ViewHolder(IEntryCache cache) {
			this.cache = cache;
		}
	}

	/**
	 * Subclasses override this to return a holder with their own views, and inflateWrappedView
	 * fills in the common ones.
	 */
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	public abstract View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode viewMode, IEntryCache cache);

	/** Inflates the row with its holder, which carries the common views, as tag. */
	protected View inflateWrappedView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, int layoutResId,
			IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {
		View view = inflater.inflate(layoutResId, parent, false);
		ViewHolder holder = getViewHolderInstance(cache);
		// A view missing from the layout is left null, and bindView skips a null name, avatar or
		// date.
		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.date = (TextView) view.findViewById(R.id.date);
		view.setTag(holder);
		return view;
	}

	/** The state shared by this entry's rows; none by default. */
	public IEntryCache initCache() {
		return null;
	}

	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery constraint, IEntryCache cache) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// Columns 6 and 7 are type and subtype in PROJECTION order, so the cursor must use that
		// projection or the joined one.
		IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
		// With no factory for the pair, a plain EventData is used.
		holder.data = factory == null ? new EventData(cursor) : factory.newData(cursor);
		holder.contact = ContactsDAOProvider.getProvider().fetchBySipUri(holder.data.getRemoteSipUri());
		// The contact's name comes first, then the stored display name, then the number when both
		// are empty.
		String name = holder.contact != null ? holder.contact.getDisplayName() : holder.data.getDisplayName();
		if (holder.name != null) {
			holder.name.setText(TextUtils.isEmpty(name) ? holder.data.getNumber() : name);
		}
		if (holder.avatar != null) {
			// Without a contact the photo URI is null; otherwise it is the contact's URI followed
			// by "/photo".
			AppImageLoader.getInstance().displayPhoto(holder.contact == null ? null
					: ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, holder.contact.getId()) + "/photo",
					holder.avatar, name);
		}
		if (holder.date != null) {
			holder.date.setText(DateAndTimeFormater.formatDateTimeAsListRow(context,
					new Date(holder.data.getTimestamp())));
			setDate(holder);
		}
	}

	/** Gives the date view the full day, for reading aloud. */
	protected void setDate(ViewHolder holder) {
		// Gives the date view the full day for reading aloud, while its visible text stays the
		// short list form.
		holder.date.setContentDescription(getDateFormatter().format(new Date(holder.data.getTimestamp())));
	}

	protected SimpleDateFormat getDateFormatter() {
		// Built anew on each call: day, full month name and year in the default locale.
		return new SimpleDateFormat("d MMMM yyyy");
	}

	public void onItemClick(View view, Activity activity, Object cache) {
	}
}
