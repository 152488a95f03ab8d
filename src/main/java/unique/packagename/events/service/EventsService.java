/*
 * Drains the events marked dirty in the provider on one background HandlerThread: each start
 * queues a processPending pass, which reads dirty rows oldest process_timestamp first, builds each
 * as its factory's class, sends pending outgoing ones or fetches requested attachments, and writes
 * back only the changed fields of rows that finished.
 */
package unique.packagename.events.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import java.util.UUID;

import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.attachement.AttachmentUploader;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.service.pjsip.PJSIPManager;

/**
 * Works off the events saved for processing (EventData.saveForProcessing) on its own thread:
 * sends outgoing messages, uploads their attachments and downloads the attachments asked for.
 */
public class EventsService extends Service {

	private HandlerThread mThread;
	private Handler mHandler;

	private final Runnable mProcessPending = new Runnable() {
		@Override
		public void run() {
			processPending(EventsService.this);
		}
	};

	public static void startService(Context context) {
		context.startService(new Intent(context, EventsService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThread = new HandlerThread("EventsService", Process.THREAD_PRIORITY_BACKGROUND);
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing first collapses starts that arrive before the pass runs into one pass; a pass
		// already running is not stopped, so another follows it.
		mHandler.removeCallbacks(mProcessPending);
		mHandler.post(mProcessPending);
		// Not restarted after being killed; unprocessed rows remain dirty until the next start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static void processPending(Context context) {
		Cursor cursor = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
				EventsContract.DataColumns.PROJECTION, "dirty>0", null, "process_timestamp");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
			// Unknown kinds are processed as plain EventData; stored keeps the row as read, for
			// saveChanges to diff against.
			EventData data = factory == null ? new EventData(cursor) : factory.newData(cursor);
			EventData stored = new EventData(cursor);
			// False leaves the row dirty and untouched for a later pass.
			if (process(context, data)) {
				data.setPending(false);
				// a delivery report may have been written meanwhile: only what processing changed goes back
				data.saveChanges(context, stored);
			}
		}
		cursor.close();
	}

	/** Returns false when the event must wait for a later run. */
	private static boolean process(Context context, EventData data) {
		if (data.getDirection() == EventsContract.DIRECTION_OUTGOING && data.getState() == EventsContract.STATE_PENDING) {
			return send(context, data);
		}
		// A download runs only when data2 holds the remote reference, synchronously on this
		// thread, and its flag is cleared afterwards; every path here returns true.
		if ((data.getFlags() & EventData.FLAG_DOWNLOAD_FULL_CONTENT) != 0 && !TextUtils.isEmpty(data.getData("data2"))) {
			new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, data.resolveOrigPath(),
					data.getData("data2"), data).runInSyncMode();
			data.setFlags(data.getFlags() & ~EventData.FLAG_DOWNLOAD_FULL_CONTENT);
		}
		return true;
	}

	/**
	 * Sends an outgoing message by SIP, its attachment (data3, content type data6, thumbnail data5)
	 * uploaded first; without a SIP account yet it waits. The delivery report sets its state.
	 */
	private static boolean send(Context context, EventData data) {
		String path = data.getData("data3");
		// Uploads only with a local file and an empty data2, so a retry after a stored upload
		// skips it; a statusCode of three characters or fewer fails the event, while a longer one
		// goes to data2.
		if (!TextUtils.isEmpty(path) && TextUtils.isEmpty(data.getData("data2"))) {
			AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(path, data.getNumber(),
					data.getData("data6"), data.getData("data5"), data);
			if (result.statusCode.length() <= 3) {
				data.setState(EventsContract.STATE_FAILED);
				data.setError(result.statusCode);
				return true;
			}
			data.setData("data2", result.statusCode);
		}
		if (TextUtils.isEmpty(data.getConfId())) {
			data.setConfId(UUID.randomUUID().toString());
		}
		int status = PJSIPManager.sendMessage(data);
		// Negative returns false so the row waits; a positive code fails the event with it as
		// error; zero leaves the state unchanged.
		if (status < 0) {
			return false;
		}
		if (status != 0) {
			data.setState(EventsContract.STATE_FAILED);
			data.setError(Integer.toString(status));
		}
		return true;
	}
}
