/*
 * Builds event objects describing an attachment upload for one EventData, copying its id, type,
 * subtype and number, and posts them on the default EventBus with publish. newInstance makes
 * UPDATE events with sent bytes, total and percentage. The ProgressStateChange subclass reuses the
 * same fields for success, failure and unknown states.
 */
package unique.packagename.attachement;

import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import unique.packagename.events.data.EventData;

/**
 * Progress sending a single attachment, state can be successful if fully loaded, or less if being still in progress
 */
public class Progress {
    public static final String TAG = "Progress";

    public static Progress newInstance(EventData event, long progress, long all) {
        return newInstance(null, event, progress, all);
    }

    /**
     * type stays null when the caller does not tag the event as thumbnail or full; the uploader
     * always passes null.
     */
    public static Progress newInstance(@Nullable AttachmentSizeType type, EventData event, long progress, long all) {
        Progress instance = new Progress(event.getId(), event.getType(), event.getSubtype(), event.getNumber());
        instance.type  = type;
        instance.state = State.UPDATE;
        instance.updateProgress(progress, all);
        return instance;
    }

    /**
     * The percentage is computed in double arithmetic, so progress * 100 cannot overflow a long
     * and truncates only once: 512 of 1000 gives 51.2 and then 51. A zero total yields 0 instead
     * of dividing by zero.
     */
    private void updateProgress(long progress, long all) {
        this.sizeInBytes = all;
        this.sentBytes = progress;

        if (all == 0) {
            this.percentProgress = 0;
            return;
        }
        this.percentProgress = (int) (progress * 100D / all);
    }

    public enum State {
        SUCCESSFUL, FAILED, UPDATE, UNKNOWN
    }

    public enum AttachmentSizeType {
        THUMBNAIL, FULL
    }

    protected  AttachmentSizeType type = null;

    @Nullable
    public AttachmentSizeType getAttachmentSizeType() {
        return type;
    }

    /**
     * Leaves state null and all counters zero until a factory method fills them in.
     */
    public Progress(long id, int type, int subType, String number) {
        this.eventId = id;
        this.eventNumber = number;
        this.eventType = type;
        this.eventSubType = subType;
    }

    protected long eventId;
    protected int eventType;
    protected int eventSubType;

    protected String eventNumber;

    public long getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSubType() {
        return eventSubType;
    }

    public String getEventNumber() {
        return eventNumber;
    }


    protected int percentProgress;

    public int getPercentProgress() {
        return percentProgress;
    }

    protected long sentBytes;

    public long getSentBytes() {
        return sentBytes;
    }

    /**
     * Truncating division: 1536 bytes gives 1 KB and 1023 bytes gives 0.
     */
    public int getSentKBytes() {
        return (int)(sentBytes / (double) 1024);
    }

    protected long sizeInBytes;

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public int getSizeInKBytes() {
        return (int)(sizeInBytes / (double) 1024);
    }

    /**
     * Set only by ProgressStateChange.newErrorInstance; null for every other event.
     */
    protected String failCode;

    public String getFailCode() {
        return failCode;
    }

    protected State state;
    public State getState() {
        return state;
    }

    /**
     * Posts on the default EventBus, whose default event inheritance also delivers
     * ProgressStateChange instances to subscribers of Progress.
     */
    public void publish() {
        EventBus.getDefault().post(this);
    }
}
