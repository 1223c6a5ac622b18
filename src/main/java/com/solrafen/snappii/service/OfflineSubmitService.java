/*
 * An IntentService that, for each intent, runs three sync passes in order: queued geotracking
 * points, unfinished form submissions, then pending datasource queries. A volatile flag set by
 * isSubmitInProgress and cleared at the end of onHandleIntent stops a second run from starting
 * while one is active. A progress notification is built up front but shown only when the form or
 * datasource pass finds work; once all passes finish, it is replaced by a success or failure
 * notification.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.service.geotracking.TrackingSynchronizer;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OfflineSubmitService extends IntentService {
    private static final String TAG = OfflineSubmitService.class.getSimpleName();
    /**
     * These strings are resolved once, when the class is initialized, not on each sync.
     */
    private static final String START_SYNCH_PENDING_QUERY = Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");
    private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");
    private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");
    private Config config;
    private SnappiiNotification notification;

    /**
     * Set by isSubmitInProgress() and cleared on each exit path of onHandleIntent.
     */
    private volatile boolean isSubmitInProgress = false;

    public OfflineSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Atomic test-and-set: a false result has already claimed the flag for this run.
        if (isSubmitInProgress()) {
            Log.i(TAG, "Submit is already in progress. Don't start another one.");
            return;
        }
        if (SnappiiApplication.getConfig() == null) {
            Log.i(TAG, "Config is null. Can't sync offline data");
            // The flag was already claimed by the check above, so it must be released here or
            // every later intent would be skipped.
            isSubmitInProgress = false;
            return;
        }

        this.config = SnappiiApplication.getConfig();

        final String packageName = this.getApplicationContext().getPackageName();
        final String appName = Utils.getApplicationName(this, packageName);

        // Built but not shown yet; submitOfflineData or executePendingQueries show it only if they
        // have items to process.
        SnappiiNotification.Builder notificationBuilder = new SnappiiNotification.Builder(this.getApplicationContext())
                .indeterminateProgress()
                .ongoing(true)
                .setMessage(START_SYNCH_PENDING_QUERY)
                .setTitle(appName);
        notification = notificationBuilder.build();

        boolean result = true;

        // The non-short-circuit &= runs all three passes even after a failure. result stays true
        // only if every pass succeeds; for example, true & false & true gives false.
        result &= startSyncGeotracking();
        result &= startSubmitFormData();
        result &= startDatasourceSynchronization();

        // set results
        if (notification.isShown()) {
            SnappiiNotification.Builder completeNotificationBuilder = new SnappiiNotification.Builder(this)
                    .setTitle(appName);
            if (result) {
                // cancel initial notification
                notification.cancel();
                completeNotificationBuilder.setMessage(SYNCH_PENDING_QUERY_COMPLETED);
            } else {
                completeNotificationBuilder.setMessage(SYNCH_PENDING_QUERY_ERROR);
            }
            notification = completeNotificationBuilder.build();
            notification.show();
        }

        isSubmitInProgress = false;
    }

    private boolean startSyncGeotracking() {
        return TrackingSynchronizer.get().syncLocationToDynamoTable(SnappiiApplication.getContext());
    }

    private boolean startDatasourceSynchronization() {
        return executePendingQueries(SnappiiApplication.getContext());
    }

    private boolean startSubmitFormData() {
        return submitOfflineData(SnappiiApplication.getContext());
    }

    /**
     * Returns true without syncing when nothing is pending, so an empty queue counts as success.
     */
    private synchronized boolean executePendingQueries(Context context) {
        Log.i(TAG, "executePendingQueries started");

        boolean executeResult = true;
        DatasourceSynchronizer dataSourceSynchronizer = new DatasourceSynchronizer(this, config);
        if (dataSourceSynchronizer.getCount() > 0) {
            if (!notification.isShown()) {
                notification.show();
            }

            executeResult = dataSourceSynchronizer.startSync();
        }
        return executeResult;
    }

    /**
     * The first call returns false and sets the flag; later calls return true until onHandleIntent
     * clears it.
     */
    private synchronized boolean isSubmitInProgress() {
        if (isSubmitInProgress) {
            return true;
        } else {
            isSubmitInProgress = true;
        }
        return false;
    }

    /**
     * Loads every unfinished submission and sends each one in turn. It returns false if any record
     * is still unfinished afterwards or if any exception occurs. The helper is closed in every
     * case.
     */
    private synchronized boolean submitOfflineData(Context context) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        boolean result = true;
        try {
            List<FormSubmitTaskRecord> list = helper.getUnfinished();
            if (list.isEmpty()) {
                Log.i(TAG, "No items to submit!");
            } else {

                if (!notification.isShown()) {
                    notification.show();
                }

                boolean isAllFinished = true;
                Log.i(TAG, "Items to submit: " + list.size());
                for (FormSubmitTaskRecord data : list) {
                    Log.i(TAG, "submit started");

                    // Each record gets a SilentReportListener built from that record's form value.
                    SharedReportListener sharedReportListener = new SilentReportListener(data.getFormValue());

                    final AsyncFormSubmit task = new AsyncFormSubmit(context, data, true, sharedReportListener) {
                        @Override
                        public void onFormSubmitted(List<ActionResult> results) {
                            // Posting as sticky lets subscribers that register later still receive
                            // the latest result.
                            Object message = FormSubmitResultsHandler.getEventBusMessage(results);
                            if (message != null) {
                                EventBus.getDefault().postSticky(message);
                            }
                        }
                    };
                    // The task runs on the shared thread pool, but get() blocks this worker thread
                    // until it finishes. Submissions therefore run one at a time, and isFinished
                    // is read only after each has completed.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                    Log.i(TAG, "data has been sent");
                    // One record still unfinished after its task completes is enough to mark the
                    // whole pass incomplete.
                    isAllFinished &= data.isFinished();
                }

                if (!isAllFinished) {
                    //if there are unsynced elements return that submit is incompleted
                    result = false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = false;
        } finally {
            helper.close();    // close helper
        }
        return result;
    }


    /**
     * Builds the action from the app's package name; for package "com.example.app" the result is
     * "com.example.app.custom.intent.OFFLINE_SUBMIT".
     */
    public static String getOfflineSubmitIntentAction(Context context) {
        final String result = context.getApplicationContext().getPackageName() + ".custom.intent.OFFLINE_SUBMIT";
        Log.d(TAG, result);
        return result;
    }
}
