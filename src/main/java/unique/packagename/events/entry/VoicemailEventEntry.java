package unique.packagename.events.entry;

/**
 * Row of a voicemail: a recording left for the user, played like a voice message.
 */
public class VoicemailEventEntry extends AudioAttachmentEventEntry {
}
