/*
 * Matches a JSON body on its type and subtype. It then rebuilds an EventData from the body and
 * merges it into the given event. The merge keeps the event's local timestamp and new flag, and
 * its direction unless the body carries one. The sender's SIP URI supplies the number and, when
 * present, the display name.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * Reads the bodies EventData.getSipFormatedBody writes (the event's shared columns as JSON) for
 * one event type and, when given, subtypes.
 */
public class SipMessageEventParser implements ISipMessageEventParser {

	private final int mType;
	private final int[] mSubtypes;

	public SipMessageEventParser(int type, int... subtypes) {
		mType = type;
		mSubtypes = subtypes;
	}

	private static JSONObject toJson(String body) {
		try {
			// A body not starting with "{", or one that is not valid JSON, gives null, so
			// matchBodyTo returns false for it.
			return body != null && body.startsWith("{") ? new JSONObject(body) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public boolean matchBodyTo(String body, boolean outgoing) {
		JSONObject json = toJson(body);
		if (json == null || json.optInt("type") != mType) {
			return false;
		}
		for (int subtype : mSubtypes) {
			if (json.optInt("subtype") == subtype) {
				return true;
			}
		}
		// Giving no subtypes accepts any subtype of the type. A parser built with TYPE_MESSAGE, 2
		// and 3 matches subtype 3 but not 1.
		return mSubtypes.length == 0;
	}

	@Override
	public String parseBody(EventData event, String body, SipUri from, boolean outgoing) {
		try {
			JSONObject json = toJson(body);
			// The JSON constructor drops local columns, so the body cannot set _id, dirty or sync.
			EventData parsed = new EventData(json);
			parsed.setTimestamp(event.getTimestamp());
			parsed.setIsNew(event.isNew());
			if (!json.has("direction")) {
				parsed.setDirection(event.getDirection());
			}
			if (from != null) {
				parsed.setNumber(from.getUser());
				if (!TextUtils.isEmpty(from.getDisplayName())) {
					parsed.setDisplayName(from.getDisplayName());
				}
			}
			// update keeps the event's own row id while taking every parsed value.
			event.update(parsed);
		} catch (JSONException e) {
			throw new IllegalArgumentException(body, e);
		}
		// Leaves nothing for a sub-parser.
		return null;
	}
}
