/*
 * A voice message event whose only own behaviour is switching the full-download bit in the shared
 * flags column.
 */
package unique.packagename.events.data;

/**
 * A voice message: data2 attachment id on the server, data3 local file, data4 length in ms, data6 content type.
 */
public class AudioAttachmentEventData extends EventData {

	public AudioAttachmentEventData() {
	}

	/** Asks the events service to fetch the whole recording. */
	public void setDownloadFullContent(boolean downloadFullContent) {
		// Clears the bit first so other flags such as FLAG_PUBLIC keep their values; flags 3 with
		// false gives 1.
		int flags = getFlags() & ~FLAG_DOWNLOAD_FULL_CONTENT;
		setFlags(downloadFullContent ? flags | FLAG_DOWNLOAD_FULL_CONTENT : flags);
	}
}
