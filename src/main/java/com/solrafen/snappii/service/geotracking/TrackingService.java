/*
 * A started and bound Android service that runs geotracking on its own HandlerThread.
 * onStartCommand turns the START, STOP and CHECK actions into handler messages, which
 * ServiceHandler dispatches to TrackingManager on that thread. TrackingManager shares the same
 * looper and reports back through onStart and onStop, which show or remove the foreground
 * notification. Bound clients reach TrackingManager through TrackingBinder to query tracking state
 * and register callbacks per datasource id.
 */
package com.solrafen.snappii.service.geotracking;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.snappii_corp.oil_and_gas_risk_assessment_summary.R;
import com.solrafen.snappii.utils.Utils;

public class TrackingService extends Service implements TrackingClient, TrackingManager.Listener {
    private static final String TAG = TrackingService.class.getName();

    /**
     * A single background looper is shared by the command handler and TrackingManager, so commands
     * and tracking work run on the same thread.
     */
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private final IBinder trackingBinder = new TrackingBinder();

    private TrackingManager trackingManager;
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before getLooper(), which waits until that thread's looper
        // exists.
        HandlerThread thread = new HandlerThread(TAG + "_TrackingServiceHandlerThread");
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);

        // Registering as listener lets TrackingManager's onStart and onStop drive the foreground
        // notification.
        trackingManager = new TrackingManager(getApplicationContext(), looper);
        trackingManager.addListener(this);

        Log.d(TAG, "Service created");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Null intents are ignored and only return the restart mode.
        if (intent != null) {
            Log.d(TAG, "onStartCommand");

            final String action = intent.getAction();

            // message types: 100 = start, 200 = stop, 300 = check
            int messageType = 0;
            Object extra = null;

            if ("com.solrafen.snappii.ACTION.STOP".equals(action)) {
                if (intent.hasExtra("DATA_SOURCE_ID")) {
                    messageType = 200;
                    extra = intent.getStringExtra("DATA_SOURCE_ID");
                } else {
                    Log.e(TAG, "Can't has dataSourceId");
                }
            } else if ("com.solrafen.snappii.ACTION.START".equals(action)) {
                if (TrackingSession.hasResult(intent)) {
                    messageType = 100;
                    extra = TrackingSession.extractResult(intent);
                } else {
                    Log.e(TAG, "Can't has TrackingSession");
                }
            } else if ("com.solrafen.snappii.ACTION.CHECK".equals(action)) {
                messageType = 300;
            }

            if (messageType != 0) {
                final Message msg = serviceHandler.obtainMessage();
                msg.what = messageType;
                msg.arg1 = startId;
                msg.obj = extra;

                // The command is handed to the background thread, so onStartCommand returns
                // without doing tracking work on the calling thread.
                serviceHandler.sendMessage(msg);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }

    /**
     * Tracking starts if either fine or coarse location is granted. If both are denied, the
     * session is dropped with only a log entry.
     */
    private void startCommand(TrackingSession trackingSession) {
        // Permission check
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission denied.");
        } else {
            trackingManager.start(trackingSession);
        }
    }

    private void stopCommand(String dataSourceId) {
        trackingManager.stop(dataSourceId);
    }

    private void checkCommand() {
        // The notification is up exactly while some datasource is tracked.
        if (notification == null) {
            // stopSelf does not destroy the service while clients are still bound.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return trackingBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Pending commands are dropped before the looper quits, so none run against a destroyed
        // TrackingManager.
        serviceHandler.removeCallbacksAndMessages(null);

        looper.quit();

        trackingManager.removeListener();
        trackingManager.destroy();
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }


    // client
    @Override
    public boolean isTracked(String dataSourceId) {
        return trackingManager.isTracked(dataSourceId);
    }

    @Override
    public void addCallback(ServiceCallback callback, String dataSourceId) {
        trackingManager.addCallback(dataSourceId, callback);
    }

    @Override
    public void removeCallback(ServiceCallback callback, String dataSourceId) {
        trackingManager.removeCallback(dataSourceId, callback);
    }


    @Override
    public void onStart() {
        showNotification();
    }

    @Override
    public void onStop() {
        // Clearing the field lets a later onStart post the notification again and lets a CHECK
        // command stop the service.
        stopForeground(true);
        notification = null;
    }

    private void showNotification() {
        // The null check prevents repeated onStart calls from posting a second notification or
        // calling startForeground again.
        if (notification == null) {
            final String packageName = this.getApplicationContext().getPackageName();
            final CharSequence contentTitle = Utils.getApplicationName(this, packageName);
            final String contentText = Utils.getLocalString("geotrackingIsTurnedOn", "Geotracking is turned on");
            notification = new Notification.Builder(this)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.notification_icon)
                    .build();
            // Assigning flags replaces any flags the builder set with just FLAG_ONGOING_EVENT.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            // Runs the service in the foreground under notification id 248. stopForeground(true)
            // in onStop and onDestroy removes it.
            startForeground(248, notification);
        }
    }


    // inner classes
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the tracking thread; the codes are the ones assigned in onStartCommand.
            if (msg.what == 100) {
                startCommand((TrackingSession) msg.obj);
            } else if (msg.what == 200) {
                stopCommand((String) msg.obj);
            } else if (msg.what == 300) {
                checkCommand();
            } else {
                Log.e(TAG, "Unknown command: " + msg.what);
            }
        }
    }

    /**
     * Gives bound clients the running service through the TrackingClient interface only.
     */
    public class TrackingBinder extends Binder {
        public TrackingClient getService() {
            return TrackingService.this;
        }
    }
}
