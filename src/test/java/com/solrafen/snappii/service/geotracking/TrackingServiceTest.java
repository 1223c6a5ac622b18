/*
 * Exercises TrackingService through Robolectric's ServiceController. It sends intents whose action
 * is com.solrafen.snappii.ACTION. plus START, STOP or CHECK, then idles the service's handler
 * thread so each command has run before the assertions. The first test follows two datasources
 * from start to the last stop and then to the self-stop on the next CHECK, with a fix delivered
 * through the bound TrackingClient and later sent by TrackingSynchronizer. The second shows that
 * without a location permission nothing is tracked and no foreground notification appears.
 */
package com.solrafen.snappii.service.geotracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.stubs.ServerStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The service is created once per test instance, before any command, as Android does on the
     * first start.
     */
    private final ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create();
    private final TrackingService service = controller.get();

    /** Sends a command as Android does and waits until the service's thread has run it. */
    private void send(Intent intent) {
        // Flags 0 and start id 1 are passed the way Android passes them to onStartCommand.
        controller.withIntent(intent).startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the service's own looper, found by its thread name suffix, is drained; the main
            // looper is left alone.
            if (looper.getThread().getName().endsWith("_TrackingServiceHandlerThread")) {
                shadowOf(looper).idle();
            }
        }
    }

    private void send(String action, String dataSourceId) {
        send(new Intent("com.solrafen.snappii.ACTION." + action).putExtra("DATA_SOURCE_ID", dataSourceId));
    }

    private void start(String dataSourceId) {
        // START carries a TrackingSession with a 1000 ms interval rather than a bare
        // DATA_SOURCE_ID extra.
        send(new Intent("com.solrafen.snappii.ACTION.START").putExtra(TrackingSession.EXTRA, new TrackingSession(dataSourceId, 1000)));
    }

    @Test
    public void tracksUntilLastStopThenCheckStopsTheService() throws Exception {
        // The fine permission makes TrackingManager choose the GPS provider, which
        // simulateLocation below feeds.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start("wells");
        start("sites");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Oil and Gas Risk Assessment Summary", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Geotracking is turned on", notification.extras.getString(Notification.EXTRA_TEXT));
        send("CHECK", null);
        assertFalse(shadowOf(service).isStoppedBySelf());

        List<Location> received = new ArrayList<>();
        TrackingClient client = ((TrackingService.TrackingBinder) service.onBind(new Intent())).getService();
        // Only wells gets a callback. sites still receives the fix in TrackingSynchronizer, as the
        // sync at the end checks.
        client.addCallback(received::add, "wells");
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // This CHECK drains the handler looper again, so the simulated fix is delivered before the
        // count.
        send("CHECK", null);
        assertEquals(1, received.size());

        send("STOP", "wells");
        // The foreground state stays while any datasource is still tracked and ends only with the
        // last stop.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(client.isTracked("sites"));
        send("STOP", "sites");
        assertTrue(shadowOf(service).isForegroundStopped());
        send("CHECK", null);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The fix waits in TrackingSynchronizer for both datasources.
        try (ServerStub server = new ServerStub(SnappiiApplication.getConfig().getBaseUrl())) {
            assertTrue(TrackingSynchronizer.get().syncLocationToDynamoTable(context));
            assertEquals(1, server.tables.get("wells").size());
            assertEquals(1, server.tables.get("sites").size());
        }
    }

    @Test
    public void startWithoutPermissionTracksNothing() {
        start("wells");
        assertFalse(service.isTracked("wells"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
