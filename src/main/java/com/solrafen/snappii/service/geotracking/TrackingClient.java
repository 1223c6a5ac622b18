/*
 * Takes the datasource id last in addCallback and removeCallback, unlike TrackingManager's methods
 * of the same names, which take it first.
 */
package com.solrafen.snappii.service.geotracking;

/**
 * What a bound client may ask of TrackingService.
 */
public interface TrackingClient {
    boolean isTracked(String dataSourceId);

    void addCallback(ServiceCallback callback, String dataSourceId);

    void removeCallback(ServiceCallback callback, String dataSourceId);
}
