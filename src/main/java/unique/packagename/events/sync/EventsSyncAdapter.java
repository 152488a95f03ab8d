/*
 * Synchronises local event and thread rows with a server through Android's sync framework.
 * onPerformSync broadcasts a start, then uploads locally flagged event deletions, star changes and
 * thread changes in one request and clears their flags when it succeeds. It then downloads events
 * changed since the stored Last-Modified date, paging backwards when the reported count reaches
 * the page size. Commands in the download are set aside and run later; other events are merged
 * into the events provider by source id or by factory matching, with threads for new events
 * inserted alongside. If the download reports a threads date that differs from the stored one,
 * changed thread archive flags are fetched and applied; the outcome is kept in account user data
 * and broadcast.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * The EVENTS_SYNC_* strings serve two roles: they are the values put under the
     * EVENTS_SYNC_ACTION extra in broadcasts, and they are keys for "true"/"false" flags in the
     * account's user data.
     */
    public static final String EVENTS_FIRST_SYNC = "com.rinboo.sip.EVENTS_FIRST_SYNC";
    public static final String EVENTS_FIRST_TIME_SYNC_FINISHED = "com.rinboo.sip.EVENTS_FIRST_TIME_SYNC_FINISHED";
    public static final String EVENTS_SYNC_STARTED = "com.rinboo.sip.EVENTS_SYNC_STARTED";
    public static final String EVENTS_SYNC_FINISHED = "com.rinboo.sip.EVENTS_SYNC_FINISHED";
    public static final String EVENTS_SYNC_FAILED = "com.rinboo.sip.EVENTS_SYNC_FAILED";
    public static final String EVENTS_SYNC_CUSTOM = "com.rinboo.sip.EVENTS_SYNC_CUSTOM";

    public static final String EVENTS_SYNC_ACTION = "com.rinboo.sip.EVENTS_SYNC";

    private static final String TAG = "EventsSyncAdapter";
    private boolean mIsFirstSync = false;

    /**
     * Events per http call.
     */
    private static final int EVENTS_PER_REQUEST = 500;

    /**
     * Events last modified date key stored in  Account user data field
     */
    static final String SYNC_LAST_DATE = "event_sync_last_date";
    /**
     * Stored separately from SYNC_LAST_DATE and compared with the X-Threads-Last-Modified header,
     * so threads are fetched again only when the server's threads date has moved.
     */
    private static final String SYNC_THREAD_LAST_DATE = "event_sync_thread_last_date";

    /**
     * On http error repeats till retry count, if response is not ok from any request sync is failed.
     */
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3;

    public EventsSyncAdapter(Context context,
                             boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public EventsSyncAdapter(Context context,
                             boolean autoInitialize,
                             boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }


    /**
     * The steps run in a fixed order: start broadcast and flag, upload, event download, thread
     * download, result flags, finish broadcast. Nothing happens for a null account, so no
     * broadcast is sent either. Only downloadEvents adds to syncResult's error stats, so a failed
     * upload alone does not set EVENTS_SYNC_FAILED; its rows keep their flags and are collected
     * again on the next sync.
     */
    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {

        AccountManager manager = AccountManager.get(getContext());

        if (account != null) {
            Intent intent = new Intent(EVENTS_SYNC_ACTION);
            intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
            getContext().sendBroadcast(intent);

            // Set here and reset to "false" as the last step, so readers of the account data can
            // tell whether a sync is in progress.
            manager.setUserData(account, EVENTS_SYNC_STARTED, "true");
            EventsIdCollector itemsToUpload = new EventsIdCollector();

            collectEventsToUpload(itemsToUpload);
            collectThreadsToUpload(itemsToUpload);


            // An empty collector skips the HTTP call entirely; the download still runs.
            if (!itemsToUpload.isEmpty()) {
                uploadEventsAndThreads(itemsToUpload);
            }

            // The return value is the X-Threads-Last-Modified header from the first download
            // response, or null when it was missing or the request failed.
            String lastModDateForThreads = downloadEvents(account, syncResult);

            if (!TextUtils.isEmpty(lastModDateForThreads)) {
                downloadThreadsIfNeeded(account, lastModDateForThreads);
            }


            if (!syncResult.hasError()) {
                String firstTimeFinished = manager.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED);

                // The first-time flag is written once, after the first sync with no errors, and is
                // never reset here; downloadEvents reads it to choose how its request is built.
                if (TextUtils.isEmpty(firstTimeFinished)) {
                    manager.setUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED, "true");
                }

                manager.setUserData(account, EVENTS_SYNC_FINISHED, "true");
                manager.setUserData(account, EVENTS_SYNC_FAILED, "false");
            } else {
                // A failed sync still counts as finished; EVENTS_SYNC_FAILED tells the two
                // outcomes apart.
                manager.setUserData(account, EVENTS_SYNC_FINISHED, "true");
                manager.setUserData(account, EVENTS_SYNC_FAILED, "true");
            }

            Intent finishedIntent = new Intent(EVENTS_SYNC_ACTION);
            finishedIntent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
            getContext().sendBroadcast(finishedIntent);

            manager.setUserData(account, EVENTS_SYNC_STARTED, "false");
        }
    }

    /**
     * Selects rows that have a source id and a positive sync or deleted value, and sorts each one
     * into exactly one list of the collector, keyed by the long in column 1.
     */
    private void collectEventsToUpload(EventsIdCollector itemsToUpload) {
        Cursor localEventsCursorToUpload = getContext().getContentResolver()
                .query(EventsContract.DataColumns.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION,
                        "source_id >=0 AND (sync>=1 OR deleted>=1)",
                        null,
                        null);

        if (localEventsCursorToUpload != null) {
            while (localEventsCursorToUpload.moveToNext()) {
                long localId = localEventsCursorToUpload.getLong(1);

                // Column 20 is checked before column 15, so a row with both set is only deleted,
                // never starred or unstarred. A row with neither positive is selected but lands in
                // no list.
                if (localEventsCursorToUpload.getInt(20) > 0) {
                    itemsToUpload.idsToDelete.add(localId);
                } else if (localEventsCursorToUpload.getInt(15) > 0) {
                    if (localEventsCursorToUpload.getInt(19) > 0) { // is favourite
                        itemsToUpload.idsToStarred.add(localId);
                    } else {
                        itemsToUpload.idsToUnStarred.add(localId);
                    }
                }
            }
            localEventsCursorToUpload.close();
        }
    }

    private void collectThreadsToUpload(EventsIdCollector itemsToUpload) {
        Cursor thLocalToUpload = getContext().getContentResolver()
                .query(ThreadsContract.DataColumns.CONTENT_URI,
                        ThreadsContract.DataColumns.PROJECTION,
                        "th_sync>=1",
                        null,
                        null);

        if (thLocalToUpload != null) {
            while (thLocalToUpload.moveToNext()) {
                // Reduces column 4 to a two-value state: 1 when positive, 2 otherwise (zero or
                // negative). Each thread row is passed to the collector with the int from column 2
                // and the string from column 1.
                int state = thLocalToUpload.getInt(4) > 0 ? 1 : 2;
                itemsToUpload.thItems.add(new EventsIdCollector.Item(thLocalToUpload.getInt(2), state, thLocalToUpload.getString(1)));
            }
            thLocalToUpload.close();
        }
    }

    /**
     * All local flags are cleared only after an OK response, so any other status leaves every
     * collected row flagged and eligible for the next upload.
     */
    private void uploadEventsAndThreads(EventsIdCollector itemsToUpload) {
        EventsUploadHttpAction uploadAction = new EventsUploadHttpAction(itemsToUpload);
        HttpActionResponse uploadEventResult = HttpRequestTask.execute(getContext(), uploadAction);
        if (uploadEventResult.getStatus() == HttpActionResponse.Status.OK) {

            // Rows are removed from the provider by source id only after the server accepted the
            // request.
            if (!itemsToUpload.idsToDelete.isEmpty()) {
                deleteEvents(itemsToUpload.idsToDelete);
            }

            // The collector supplies which event and thread ids were sent; clearing their sync
            // flags stops them from being re-uploaded.
            List<Long> ids = itemsToUpload.getMarkAsSyncedEvents();

            if (!ids.isEmpty()) {
                markEventsAsSynced(ids);
            }

            List<String> syncedThreadsNumber = itemsToUpload.getMarkAsSyncedThreads();
            if (!syncedThreadsNumber.isEmpty()) {
                markThreadsAsSynced(syncedThreadsNumber);
            }
        }
    }

    /**
     * The builder text is built but never passed on; the delete uses a raw IN list, which works
     * because the ids are longs.
     */
    private void deleteEvents(List<Long> idsToDelete) {
        StringBuilder builder = new StringBuilder();
        builder.append("deleting followed events with sourceId:").append(idsToDelete.toString());
        getContext().getContentResolver()
                .delete(EventsContract.DataColumns.CONTENT_URI,
                        "source_id in (" + TextUtils.join(",", idsToDelete) + ")",
                        null);
    }

    /**
     * Sets sync to 0 on every row whose source_id is in the list; the numeric ids are joined
     * without quoting.
     */
    private void markEventsAsSynced(List<Long> ids) {
        StringBuilder builder = new StringBuilder();
        builder.append("mark as synced followed events with sourceId:").append(ids.toString());
        ContentValues sync = new ContentValues();
        sync.put("sync", 0);
        getContext().getContentResolver()
                .update(EventsContract.DataColumns.CONTENT_URI,
                        sync,
                        "source_id in (" + TextUtils.join(",", ids) + ")",
                        null);
    }

    /**
     * Thread numbers are strings, so each is quoted with sqlEscapeString before being joined into
     * the IN clause, unlike the numeric id lists above.
     */
    private void markThreadsAsSynced(List<String> syncedThreadsNumber) {
        StringBuilder builder = new StringBuilder();
        builder.append("mark as synced followed threads:").append(syncedThreadsNumber.toString());
        ContentValues syncedThContentValues = new ContentValues();
        syncedThContentValues.put("th_sync", 0);
        List<String> escapedNumbers = new ArrayList<>();
        for (String number : syncedThreadsNumber) {
            escapedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
        }
        getContext().getContentResolver()
                .update(ThreadsContract.DataColumns.CONTENT_URI,
                        syncedThContentValues,
                        "th_number in (" + TextUtils.join(",", escapedNumbers) + ")",
                        null);
    }

    /**
     * The first request asks for range 0..500 and its first result string carries the total count
     * of changed events. For counts below the page size the first response's data is used
     * directly; otherwise that data is set aside and pages are fetched from the end. Local writes
     * happen per page, but the stored date, commands, mark-as-read and cleanup run only when no
     * page failed, so a failed sync repeats the same download next time.
     */
    private String downloadEvents(Account account, SyncResult syncResult) {
        Context context = getContext();
        AccountManager accountManager = AccountManager.get(getContext());
        String lastModDate = accountManager.getUserData(account, SYNC_LAST_DATE);
        final boolean isFirstTimeSyncFinished = "true".equals(accountManager.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED));

        // The second argument is true until the first-time sync flag has been set to "true".
        EventsDownloadHttpAction eventsDownloadHttpAction = new EventsDownloadHttpAction(context, !isFirstTimeSyncFinished);
        eventsDownloadHttpAction.setRange(0, EVENTS_PER_REQUEST);

        if (!TextUtils.isEmpty(lastModDate)) {
            eventsDownloadHttpAction.setLastModDate(lastModDate);
        }

        HttpActionResponse result = HttpRequestTask.execute(context, eventsDownloadHttpAction);

        boolean errorHappened = false;
        List<EventData> commands = new ArrayList<>();
        List<EventData> eventsToMarkAsRead = new ArrayList<>();

        String lastModDateForThreads = null;

        if (result.getStatus() == HttpActionResponse.Status.OK) {
            Map<String, String> headers = result.getHeaders();
            if (headers != null) {
                // The previously stored date is replaced only when headers are present; a missing
                // header leaves lastModDate null, so nothing is stored below.
                lastModDate = headers.get("Last-Modified");
                lastModDateForThreads = headers.get("X-Threads-Last-Modified");
            }

            int eventsCount = parseEventCount(result.getResults());

            // An unparsable or missing count returns without setting an error and without storing
            // a new date, so the sync is not reported as failed.
            if (eventsCount == -1) {
                return lastModDateForThreads; // parse issue no data loaded
            }
            StringBuilder builder = new StringBuilder();
            builder.append("downloadEvents: after lastModDate:").append(lastModDate).append(" eventsCount:").append(eventsCount);

            // Paging trace for a count of 1200: ranges 700..1200, then 200..700, then 0..200;
            // after the last page endRange becomes 0 and the loop ends. endRange moves down only
            // after an OK page, so a retry repeats the same range.
            if (eventsCount >= EVENTS_PER_REQUEST) { // can be missed some events
                int endRange = eventsCount;
                int startRange = 0;

                do {
                    int retryCount = 0;
                    startRange = endRange - EVENTS_PER_REQUEST;
                    if (startRange < 0) {
                        startRange = 0;
                    }

                    eventsDownloadHttpAction.setRange(startRange, endRange);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("downloadEvents: range from:").append(startRange).append(" to:").append(endRange);

                    //retry in case of connection errors
                    do {
                        result = HttpRequestTask.execute(context, eventsDownloadHttpAction);

                        if (result.getStatus() == HttpActionResponse.Status.OK) {
                            EventDataMap dataMap = (EventDataMap) result.getObj();

                            commands.addAll(collectCommandsToProcess(dataMap));
                            eventsToMarkAsRead.addAll(collectEventsToMarkAsRead(dataMap));
                            processEvents(dataMap);

                            endRange = startRange;

                            break;
                        }
                        retryCount++;
                    } while (retryCount < FAIL_RETRY_CONNECTION_COUNT);

                    // Three failed attempts on any page abort all remaining pages; pages already
                    // fetched have been written by processEvents and are not rolled back.
                    if (retryCount == FAIL_RETRY_CONNECTION_COUNT) {
                        errorHappened = true;
                        break;
                    }

                } while (endRange > 0);
            } else {
                // Below the page size, the data already parsed from the first response is used
                // without another request.
                EventDataMap eventDataMap = (EventDataMap) result.getObj();
                commands.addAll(collectCommandsToProcess(eventDataMap));
                eventsToMarkAsRead.addAll(collectEventsToMarkAsRead(eventDataMap));
                processEvents(eventDataMap);
                errorHappened = false;
            }
        } else if (result.getStatusCode() != 304) {
            errorHappened = true;
        }

        if (!errorHappened) {
            //if error has happened do not update sync to date and both operations will be called next time
            if (!TextUtils.isEmpty(lastModDate)) {
                accountManager.setUserData(account, SYNC_LAST_DATE, lastModDate);
            }

            processCommands(commands);
            processServerEvents(eventsToMarkAsRead);
            // Runs only after a download without errors, and then deletes every row that has
            // source_id -1 and type 1.
            removeUnsyncedEvents();


        } else {
            syncResult.stats.numIoExceptions++;
        }

        return lastModDateForThreads;
    }

    /**
     * Iterates a TreeMap copy so commands come out in ascending source id order and can be removed
     * from dataMap during the loop. Removing them means processEvents and
     * collectEventsToMarkAsRead never see command events.
     */
    private List<EventData> collectCommandsToProcess(EventDataMap dataMap) {
        TreeMap<Integer, EventData> sortedFromServer = new TreeMap<>(dataMap.getSourceIdMap());

        List<EventData> commands = new ArrayList<>();

        for (EventData data : sortedFromServer.values()) {
            if (data.isCommand()) {
                commands.add(data);

                dataMap.delete(data);
            }
        }
        return commands;
    }

    /**
     * Picks events with an empty conf id that are incoming and new; called after command removal,
     * so commands are never included.
     */
    private List<EventData> collectEventsToMarkAsRead(EventDataMap dataMap) {
        List<EventData> eventsToMarkAsRead = new ArrayList<>();

        for (EventData data : dataMap.getSourceIdMap().values()) {
            if (TextUtils.isEmpty(data.getConfId()) && data.isIncoming() && data.isNew()) {
                eventsToMarkAsRead.add(data);
            }
        }
        return eventsToMarkAsRead;
    }

    /**
     * Returns -1 for a null or empty array or a non-numeric first element; callers treat -1 as
     * nothing loaded.
     */
    private int parseEventCount(String[] results) {
        int eventsCount = -1;

        if (results != null && results.length > 0) {
            try {
                eventsCount = Integer.parseInt(results[0]);
            } catch (NumberFormatException exc) {
                Log.w(TAG, "Cannot parse range count", exc);
            }
        }
        return eventsCount;
    }

    /**
     * Returns the second element when there is one, otherwise an empty string.
     */
    private String parseLastModDate(String[] results) {
        String lastModified = "";
        if (results != null && results.length > 1) {
            lastModified = results[1];
        }
        return lastModified;
    }


    /**
     * Merges one page into the provider. Server events are matched first by source id against
     * local rows, then through the factory's findMatched; each match is updated with updateSync.
     * Whatever is still unmatched and not deleted is inserted. All event writes go in one batch,
     * then thread inserts and updates in a second one.
     */
    private void processEvents(EventDataMap dataMap) {
        TreeMap<Integer, EventData> sortedFromServer = new TreeMap<>();
        sortedFromServer.putAll(dataMap.getSourceIdMap());

        if (sortedFromServer.isEmpty()) {
            return;
        }

        // Every processor receives the live dataMap, not the sorted copy, so changes they make to
        // it are not seen by the merge below, which uses the snapshot taken above.
        for (IEventProcessor processor : EventProcessorProvider.getProcessorList()) {
            processor.process(getContext(), dataMap);
        }

        Set<Integer> sourceIds = sortedFromServer.keySet();

        Cursor localEventsCursorWithSourceId = getContext().getContentResolver()
                .query(EventsContract.DataColumns.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION,
                        "source_id IN " + "(" + TextUtils.join(",", sourceIds) + ")",
                        null,
                        null);

        List<EventData> eventToUpdate = new ArrayList<>();
        if (localEventsCursorWithSourceId != null) {
            while (localEventsCursorWithSourceId.moveToNext()) {
                // Columns 6 and 7 pick the factory that rebuilds the row; a row whose type has no
                // factory is skipped and its server event stays in the pending map.
                int type = localEventsCursorWithSourceId.getInt(6);
                int subType = localEventsCursorWithSourceId.getInt(7);

                IEventFactory factory = EventFactoryProvider.getFactoryByType(type, subType);

                if (factory != null) {
                    EventData localEvent = factory.newData(localEventsCursorWithSourceId);
                    EventData serverEvent = sortedFromServer.get(localEvent.getSourceId());

                    if (serverEvent != null) {
                        localEvent.updateSync(serverEvent);

                        eventToUpdate.add(localEvent);

                        // Removing the matched entry keeps it out of the findMatched pass and out
                        // of the insert list.
                        sortedFromServer.remove(localEvent.getSourceId());
                    } else {
                        Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + localEvent.getSourceId() + " event:" + localEvent);
                    }
                }
            }

            localEventsCursorWithSourceId.close();
        }

        Iterator<EventData> serverIterator = sortedFromServer.values().iterator();
        while (serverIterator.hasNext()) {
            EventData serverEvent = serverIterator.next();
            IEventFactory factory = EventFactoryProvider.getFactoryByType(serverEvent.getType(), serverEvent.getSubtype());
            if (factory != null) {

                // A second matching pass for server events with no local row by source id; a match
                // list of any size updates every matched row and drops the server event from the
                // insert list.
                List<EventData> matchedList = factory.findMatched(getContext().getContentResolver(), serverEvent);

                if (matchedList != null && !matchedList.isEmpty()) {

                    if (matchedList.size() > 1) {
                        Log.e(TAG, "found " + matchedList.size() + " events matched to " + serverEvent + ". Please report this and fixme me!!");
                    }

                    for (EventData matched : matchedList) {
                        matched.updateSync(serverEvent);

                        eventToUpdate.add(matched);
                    }
                    serverIterator.remove();
                }
            }
        }


        ArrayList<ContentProviderOperation> eventsOperation = new ArrayList<>();

        for (EventData event : eventToUpdate) {
            eventsOperation.add(event.getContentProviderOperation());
        }

        // Keys are number + ":" + type, so events with the same number but a different type get
        // separate threads. For each key the map ends up holding the thread of the last event with
        // that key in source id order.
        Map<String, ThreadData> threadMap = new HashMap<>();
        //group threads
        for (EventData data : sortedFromServer.values()) {
            // Server events still unmatched and marked deleted are dropped: they are neither
            // inserted nor used for threads.
            if (!data.isDeleted()) {
                ThreadData thread = data.getThread();

                if (thread != null) {
                    if (threadMap.containsKey(data.getNumber() + ":" + data.getType())) {
                        ThreadData oldThread = threadMap.get(data.getNumber() + ":" + data.getType());
                        if (TextUtils.isEmpty(oldThread.getName())) {
                            threadMap.put(data.getNumber() + ":" + data.getType(), thread);
                        } else {
                            threadMap.put(data.getNumber() + ":" + data.getType(), data.getThread());
                        }
                    } else {
                        threadMap.put(data.getNumber() + ":" + data.getType(), thread);
                    }
                }

                eventsOperation.add(data.getContentProviderOperation());
            }
        }

        // A batch failure is only logged; the sync goes on and the page is not counted as an
        // error.
        try {
            getContext().getContentResolver().applyBatch(EventsContract.AUTHORITY, eventsOperation);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }

        // The operations list is reused for the thread batch; clearing it keeps event operations
        // from being applied twice.
        eventsOperation.clear();

        for (ThreadData data : threadMap.values()) {
            // The lookup runs after the first batch has been applied, against the thread table.
            ThreadData matched = findMatchedThread(data.getNumber(), data.getType());

            // A missing thread is inserted. An existing, differing thread is fully updated only
            // when the incoming data allows INSERT_OR_UPDATE; otherwise it is updated only to fill
            // in a name the local row lacks.
            if (matched == null) {
                eventsOperation.add(data.getInsertOperation());
            } else if (!matched.equals(data)) {
                if (ThreadData.Operation.INSERT_OR_UPDATE.equals(data.getAllowedOperation())) {
                    data.setId(matched.getId());
                    eventsOperation.add(data.getUpdateOperation());
                } else if (TextUtils.isEmpty(matched.getName()) && !TextUtils.isEmpty(data.getName())) {
                    data.setId(matched.getId());
                    eventsOperation.add(data.getUpdateOperation());
                }
            }
        }

        try {
            getContext().getContentResolver().applyBatch(EventsContract.AUTHORITY, eventsOperation);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    private ThreadData findMatchedThread(String number, int type) {
        return ThreadData.find(getContext().getContentResolver(), number, type);
    }

    /**
     * Applied as a single-operation batch; a failure is only logged.
     */
    private void removeUnsyncedEvents() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);

        builder.withSelection("source_id is -1 AND type = 1", null);

        operations.add(builder.build());

        try {
            getContext().getContentResolver().applyBatch(EventsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    /**
     * Fetches threads only when the header date differs from the stored one. The request carries
     * the old stored date, which is null before the first successful thread sync, and the new date
     * is stored only after an OK response, so a failed fetch is retried on the next sync.
     */
    private void downloadThreadsIfNeeded(Account account, @NonNull String lastModified) {
        AccountManager accountManager = AccountManager.get(getContext());

        String threadsLastModified = accountManager.getUserData(account, SYNC_THREAD_LAST_DATE);

        if (!lastModified.equals(threadsLastModified)) {
            ThreadsDownloadHttpAction action = new ThreadsDownloadHttpAction(threadsLastModified);

            HttpActionResponse result = HttpRequestTask.execute(getContext(), action);
            if (result.getStatus() == HttpActionResponse.Status.OK) {
                // The response object is cast to a map keyed by thread number; an empty or null
                // map still lets the new date be stored.
                Map<String, ThreadData> threadMap = (Map<String, ThreadData>) result.getObj();

                if (threadMap != null && !threadMap.isEmpty()) {
                    processThreads(threadMap);
                }

                accountManager.setUserData(account, SYNC_THREAD_LAST_DATE, lastModified);
            }
        }
    }

    /**
     * Only updates threads already stored locally: rows are loaded by number, and a server entry
     * applies only when its type equals the local row's type and the comparator reports a
     * difference. Server threads with no local row are not inserted here.
     */
    private void processThreads(Map<String, ThreadData> threadMap) {
        List<String> escapedNumbers = new ArrayList<>();
        for (String number : threadMap.keySet()) {
            escapedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
        }
        Cursor cursor = getContext().getContentResolver()
                .query(ThreadsContract.DataColumns.CONTENT_URI,
                        ThreadsContract.DataColumns.PROJECTION,
                        "th_number in " + "(" + TextUtils.join(",", escapedNumbers) + ")",
                        null,
                        null);

        if (cursor != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ThreadToUpdateComparator comparator = new ThreadToUpdateComparator();

            while (cursor.moveToNext()) {
                ThreadData thread = new ThreadData(cursor);
                ThreadData serverData = threadMap.get(thread.getNumber());

                if (serverData != null && serverData.getType() == thread.getType()) {
                    // The comparator looks only at the archived flag, so other differences, such
                    // as a new name, do not produce an update on their own.
                    if (comparator.compare(thread, serverData) != 0) {
                        thread.updateTo(serverData);

                        operations.add(thread.getInsertOrUpdateOperation());
                    }
                }
            }
            cursor.close();

            if (!operations.isEmpty()) {
                try {
                    getContext().getContentResolver().applyBatch(EventsContract.AUTHORITY, operations);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Cannot apply batch changes for ", e);
                }
            }
        }
    }

    public void setAsFirstSync(boolean isFirstSync) {
        mIsFirstSync = isFirstSync;
    }

    /**
     * Commands whose body contains "phones" run immediately, in list order. Block and unblock
     * commands are parsed from the JSON after the first colon and keyed by number in a TreeMap, so
     * only the last command per number survives. Example: blocked then unblocked for the same
     * number processes only the unblock. When both keys are present, the "unblocked" value is
     * used. A body matching neither text is ignored.
     */
    private void processCommands(List<EventData> commands) {
        Map<String, EventData> sortedCommandsByNumber = new TreeMap<>();
        for (EventData data : commands) {
            String commandBody = data.getData("data1");

            if (commandBody.contains("phones")) { // process contacts command
                processCommand(data);
            } else { // block unblock command
                if (commandBody.contains("blocked") || commandBody.contains("unblocked")) {
                    String number = null;
                    try {
                        JSONObject obj = new JSONObject(commandBody.substring(commandBody.indexOf(":") + 1));

                        if (obj.has("blocked")) {
                            number = obj.getString("blocked");
                        }

                        if (obj.has("unblocked")) {
                            number = obj.getString("unblocked");
                        }

                        sortedCommandsByNumber.put(number, data);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error during processing command", e);
                    }
                }
            }
        }
        // sort commands and process only last item
        for (EventData data : sortedCommandsByNumber.values()) {
            processCommand(data);
        }
    }

    /**
     * The command event's number and its data1 body are passed to the processor that
     * CommandProvider returns; nothing happens if it returns null.
     */
    private void processCommand(EventData command) {
        ICommand commandProcessor = CommandProvider.getCommand(-1);

        if (commandProcessor != null) {
            commandProcessor.processCommand(getContext(), command.getNumber(), command.getData("data1"));
        }
    }

    /**
     * Sends the source ids as a JSON body such as {"id":[12,15]} to the "setRead" action. On OK it
     * changes only the state of the in-memory EventData objects; this method writes nothing to the
     * provider. A JSON error is printed and the events keep their state.
     */
    private void processServerEvents(List<EventData> eventsToMarkAsRead) {
        if (!eventsToMarkAsRead.isEmpty()) {
            try {
                List<Integer> sourceIdList = new ArrayList<>();

                for (EventData data : eventsToMarkAsRead) {
                    sourceIdList.add(data.getSourceId());
                }

                String ids = TextUtils.join(",", sourceIdList);

                JSONObject body = new JSONObject();
                body.put("id", new JSONArray("[" + ids + "]"));

                EventsHttpAction markAsReadAction = new EventsHttpAction("setRead", body);
                HttpActionResponse result = HttpRequestTask.execute(getContext(), markAsReadAction);

                if (result.getStatus() == HttpActionResponse.Status.OK) {
                    for (EventData data : eventsToMarkAsRead) {
                        data.setState(EventsContract.STATE_READ);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not a true ordering: it returns 0 when both threads have the same archived flag and 1
     * otherwise, and processThreads uses it only to test whether the flags differ.
     */
    static class ThreadToUpdateComparator implements Comparator<ThreadData> {
        private ThreadToUpdateComparator() {}

        @Override
        public int compare(ThreadData thread1, ThreadData thread2) {
            if (thread1.isArchived() == thread2.isArchived()) {
                return 0;
            }

            return 1;
        }
    }
}
