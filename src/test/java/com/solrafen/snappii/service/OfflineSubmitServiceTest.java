/*
 * Drives OfflineSubmitService through Robolectric against a ServerStub at the configured base URL,
 * one pass at a time. Each test checks what reaches the stub, what stays queued in the database
 * and in TrackingSynchronizer, and the single notification the pass leaves. The stub starts before
 * each test and closes after it; closing it mid-test makes posts fail.
 */
package com.solrafen.snappii.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.service.geotracking.TrackingSynchronizer;
import com.solrafen.snappii.stubs.ServerStub;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.listeners.SilentReportListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineSubmitServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
    private final DatasourceSynchronizer queries = new DatasourceSynchronizer(context, SnappiiApplication.getConfig());
    /**
     * A Location with nothing set reads latitude 0.0, longitude 0.0 and time 0, which is why the
     * tables expect "0.0,0.0,0".
     */
    private final Location point = new Location("gps");
    private ServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new ServerStub(SnappiiApplication.getConfig().getBaseUrl());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Starts the service by its action, as Android does, and returns the one notification's text. */
    private String runPass() {
        // Resolving the intent by its action checks that the manifest routes that action to
        // OfflineSubmitService before the service is run directly.
        Intent intent = new Intent(OfflineSubmitService.getOfflineSubmitIntentAction(context)).setPackage(context.getPackageName());
        assertEquals(OfflineSubmitService.class.getName(), context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // create, handleIntent and destroy run one whole pass synchronously on the test thread.
        Robolectric.buildIntentService(OfflineSubmitService.class, intent).create().handleIntent().destroy();
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        if (all.isEmpty()) {
            return null;
        }
        assertEquals(1, all.size());
        // The finished pass must leave a notification the user can dismiss, not an ongoing
        // progress one.
        assertEquals(0, all.get(0).flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Oil and Gas Risk Assessment Summary", all.get(0).extras.getString(Notification.EXTRA_TITLE));
        return all.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void queuedFormsAreResubmitted() throws Exception {
        // A live submit while the server is down is queued for the next pass.
        server.close();
        // Running on the pool executor and blocking in get gives the submit a real background
        // thread while the test waits for its list.
        List<ActionResult> results = new AsyncFormSubmit(context, new FormSubmitTaskRecord("name=Valve 2"), false, new SilentReportListener("name=Valve 2"))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        assertFalse(results.get(0).isSuccess());
        startServer();
        helper.save(new FormSubmitTaskRecord("name=Pump 4"));
        // The empty form is refused: it never reaches server.forms and stays unfinished, so the
        // pass as a whole reports failure.
        helper.save(new FormSubmitTaskRecord(""));

        assertEquals("Data sync failed", runPass());
        // The order shows the queue is sent oldest first, because the failed live submit was saved
        // before Pump 4.
        assertEquals(asList("name=Valve 2", "name=Pump 4"), server.forms);
        assertEquals("", helper.getUnfinished().get(0).getFormValue());
        assertEquals(1, helper.getUnfinished().size());
        // Draining the main looper runs the pending main-thread work, after which the sticky
        // ActionResult on EventBus carries the failure text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The form is empty", EventBus.getDefault().getStickyEvent(ActionResult.class).getMessage());
    }

    @Test
    public void pendingQueriesAndPointsGoToTheirTables() {
        queries.addPendingQuery("wells", "insert pump 4");
        queries.addPendingQuery("sites", "update site 9");
        TrackingSynchronizer.get().addLocation("wells", point);
        TrackingSynchronizer.get().addLocation("sites", point);

        assertEquals("Data was successfully synced", runPass());
        // Each table receives its buffered point before its pending query, in the order the stub
        // recorded them.
        assertEquals(asList("0.0,0.0,0", "insert pump 4"), server.tables.get("wells"));
        assertEquals(asList("0.0,0.0,0", "update site 9"), server.tables.get("sites"));
        assertEquals(0, queries.getCount());

        // Nothing waits any more: a second pass sends nothing and shows nothing.
        notifications.cancelAll();
        assertNull(runPass());
        assertEquals(2, server.tables.get("wells").size());
    }

    @Test
    public void refusedSyncKeepsEverythingWaiting() {
        // With appDisabled set the pass fails and the query stays stored. The point is kept too,
        // as the later successful sync shows.
        server.appDisabled = true;
        queries.addPendingQuery("wells", "insert pump 4");
        TrackingSynchronizer.get().addLocation("wells", point);

        assertEquals("Data sync failed", runPass());
        assertEquals(1, queries.getCount());
        server.appDisabled = false;
        assertTrue(TrackingSynchronizer.get().syncLocationToDynamoTable(context));
        assertEquals(asList("0.0,0.0,0"), server.tables.get("wells"));
    }
}
