/*
 * Keeps one LocationListener per datasource id in sessions and the registered callbacks per id in
 * callbacks, all guarded by this object's lock. start registers a listener with LocationManager on
 * the given looper and replaces any earlier one for the same id. Each fix then runs onLocation,
 * which first queues the point in the TrackingSynchronizer singleton and then hands it to a copy
 * of that id's callback list. The Listener hears when sessions goes from empty to one entry and
 * from one entry to empty; destroy removes every listener without telling it.
 */
package com.solrafen.snappii.service.geotracking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one location session per datasource, delivered on the given looper. Each fix goes to
 * TrackingSynchronizer and to the callbacks of that datasource.
 */
public class TrackingManager {
    /**
     * Told when the first session starts and when the last one ends.
     */
    public interface Listener {
        void onStart();

        void onStop();
    }

    private final Context context;
    private final Looper looper;
    private final LocationManager locationManager;
    private final Map<String, LocationListener> sessions = new HashMap<>();
    /**
     * Entries outlive stop. Callbacks added before start, or left in place after stop, still get
     * the fixes of a later session for that id.
     */
    private final Map<String, List<ServiceCallback>> callbacks = new HashMap<>();
    private Listener listener;

    public TrackingManager(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * GPS with the fine permission, the network provider with coarse alone.
     */
    public synchronized void start(TrackingSession session) {
        String dataSourceId = session.getDataSourceId();
        // The lambda captures the id, so one listener shape serves every datasource.
        LocationListener locationListener = location -> onLocation(dataSourceId, location);
        String provider = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // Checked before put, so replacing an existing session never counts as a first start.
        boolean first = sessions.isEmpty();
        LocationListener previous = sessions.put(dataSourceId, locationListener);
        // Restarting an id removes the old listener first, so a datasource never gets two streams
        // of fixes.
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        // A minimum distance of 0 means fixes are not held back by distance; the session interval
        // is the only spacing requested.
        locationManager.requestLocationUpdates(provider, session.getIntervalMillis(), 0, locationListener, looper);
        if (first && listener != null) {
            listener.onStart();
        }
    }

    public synchronized void stop(String dataSourceId) {
        LocationListener locationListener = sessions.remove(dataSourceId);
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            if (sessions.isEmpty() && listener != null) {
                listener.onStop();
            }
        }
    }

    private synchronized void onLocation(String dataSourceId, Location location) {
        TrackingSynchronizer.get().addLocation(dataSourceId, location);
        // Iterating a copy lets a callback add or remove callbacks for this id on the same thread
        // without a ConcurrentModificationException.
        for (ServiceCallback callback : new ArrayList<>(callbacks(dataSourceId))) {
            callback.onLocationChanged(location);
        }
    }

    private List<ServiceCallback> callbacks(String dataSourceId) {
        if (!callbacks.containsKey(dataSourceId)) {
            callbacks.put(dataSourceId, new ArrayList<ServiceCallback>());
        }
        return callbacks.get(dataSourceId);
    }

    public synchronized boolean isTracked(String dataSourceId) {
        return sessions.containsKey(dataSourceId);
    }

    public synchronized void addCallback(String dataSourceId, ServiceCallback callback) {
        callbacks(dataSourceId).add(callback);
    }

    public synchronized void removeCallback(String dataSourceId, ServiceCallback callback) {
        callbacks(dataSourceId).remove(callback);
    }

    public void addListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public synchronized void destroy() {
        for (LocationListener locationListener : sessions.values()) {
            locationManager.removeUpdates(locationListener);
        }
        sessions.clear();
    }
}
