/*
 * Subclass of Progress for non-update states; each factory fills a different subset of fields.
 * UNKNOWN sets only the size type, SUCCESSFUL sets the total size and 100 percent, and FAILED sets
 * a fail code. sentBytes is never set here, so it stays 0 even for a successful event.
 */
package unique.packagename.attachement;

import unique.packagename.events.data.EventData;

/**
 * State change about single attachment
 */
public class ProgressStateChange extends Progress {

    /**
     * Carries no sizes or fail code, so its percentage and byte counts stay 0.
     */
    public static ProgressStateChange newInstance(AttachmentSizeType type, EventData event) {
        ProgressStateChange instance = new ProgressStateChange(event.getId(), event.getType(), event.getSubtype(), event.getNumber());
        instance.state = State.UNKNOWN;
        instance.type = type;
        return instance;
    }

    public static ProgressStateChange newInstance(EventData event, long all) {
        return newInstance(null, event, all);
    }

    /**
     * Reports 100 percent with sizeInBytes equal to all, while getSentBytes still returns 0.
     */
    public static ProgressStateChange newInstance(AttachmentSizeType type, EventData event, long all) {
        ProgressStateChange instance = new ProgressStateChange(event.getId(), event.getType(), event.getSubtype(), event.getNumber());
        instance.sizeInBytes = all;
        instance.percentProgress = 100;
        instance.state = State.SUCCESSFUL;
        instance.type = type;
        return instance;
    }

    public static ProgressStateChange newErrorInstance(EventData event, String errorCode) {
        return newErrorInstance(null, event, errorCode);
    }

    /**
     * failCode is whatever string the caller passes, such as "404", "-1", an empty string or "
     * 500" from the uploader's error paths.
     */
    public static ProgressStateChange newErrorInstance(AttachmentSizeType type, EventData event, String errorCode) {
        ProgressStateChange instance = new ProgressStateChange(event.getId(), event.getType(), event.getSubtype(), event.getNumber());
        instance.failCode = errorCode;
        instance.state = State.FAILED;
        instance.type = type;
        return instance;
    }


    public ProgressStateChange(long id, int type, int subType, String number) {
        super(id, type, subType, number);
    }
}
