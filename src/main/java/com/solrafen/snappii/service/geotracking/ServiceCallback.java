/*
 * One method, called from TrackingManager.onLocation while that manager's lock is held.
 */
package com.solrafen.snappii.service.geotracking;

import android.location.Location;

/**
 * Handed in by a client to get each new location of a datasource, on the tracking thread.
 */
public interface ServiceCallback {
    void onLocationChanged(Location location);
}
