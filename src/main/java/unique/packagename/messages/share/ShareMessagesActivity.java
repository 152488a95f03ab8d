/*
 * Handles content shared from other apps after the user chooses a conversation in the inherited
 * picker. onPhoneChosen reads the share intent: each stream of a multiple share, or the single
 * stream, goes to sendStream, and otherwise the shared text goes to sendText. sendStream copies
 * the content into the attachments folder and sends the copy with a subtype chosen by its MIME
 * type. Whatever was sent or skipped, the chosen conversation opens and this screen finishes.
 */
package unique.packagename.messages.share;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.messages.MessageCreateActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.StorageUtils;

/**
 * Receives what another app shares (ACTION_SEND text or stream, ACTION_SEND_MULTIPLE streams):
 * the user picks the conversation, which gets it sent and opens.
 */
public class ShareMessagesActivity extends MessageCreateActivity {

	@Override
	public void onPhoneChosen(SipUri sipUri, boolean isSms, Contact contact) {
		Intent intent = getIntent();
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			// A null stream list sends nothing, though the conversation still opens.
			ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (streams != null) {
				for (Uri stream : streams) {
					sendStream(sipUri, stream, intent.getType());
				}
			}
		} else {
			Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (stream != null) {
				sendStream(sipUri, stream, intent.getType());
			} else {
				// Shared text always goes as a plain message; null or blank text is not stored,
				// but the conversation still opens.
				MessagesFragmentActivity.sendText(this, sipUri, EventsContract.TYPE_MESSAGE, null,
						intent.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
		startActivity(MessagesFragmentActivity.newInstance(this, sipUri, contact));
		finish();
	}

	/** Sends a copy of the shared file, as the kind of media its type names. */
	private void sendStream(SipUri sipUri, Uri stream, String intentType) {
		// The type comes from the content resolver first, then from the intent, then "", so the
		// prefix tests below never see null.
		String type = getContentResolver().getType(stream);
		if (TextUtils.isEmpty(type)) {
			type = intentType == null ? "" : intentType;
		}
		// The type prefix picks the subtype: "video/mp4" gives video, while "application/pdf"
		// matches none and stays a file.
		int subtype = EventsContract.SUBTYPE_FILE;
		if (type.startsWith("image/")) {
			subtype = EventsContract.SUBTYPE_IMAGE;
		} else if (type.startsWith("video/")) {
			subtype = EventsContract.SUBTYPE_VIDEO;
		} else if (type.startsWith("audio/")) {
			subtype = EventsContract.SUBTYPE_AUDIO;
		}
		// The copy is named after the current time and the uri's last path segment.
		File copy = new File(StorageUtils.getFolder("attachments/"), "share_" + System.currentTimeMillis() + "_"
				+ stream.getLastPathSegment());
		try {
			InputStream in = getContentResolver().openInputStream(stream);
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8192-byte chunks until read returns no more bytes.
				for (int read; (read = in.read(buffer)) > 0;) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			Log.w("Share: can't read " + stream, e);
			return;
		}
		// The copy, not the shared uri, is sent, with the resolved type as content type and no
		// duration.
		MessagesFragmentActivity.sendAttachment(this, sipUri, EventsContract.TYPE_MESSAGE, null, subtype,
				copy.getPath(), type, 0);
	}

	@Override
	public String getName() {
		return getString(R.string.share_title);
	}
}
