/*
 * A Serializable value passed inside an Intent extra. It gives a datasource id and the interval in
 * milliseconds that TrackingManager.start requests from LocationManager.
 */
package com.solrafen.snappii.service.geotracking;

import android.content.Intent;

import java.io.Serializable;

/**
 * What an ACTION.START intent carries, under EXTRA: the datasource that the points go to and the
 * time between fixes.
 */
public class TrackingSession implements Serializable {
    public static final String EXTRA = "com.solrafen.snappii.TRACKING_SESSION";

    private final String dataSourceId;
    private final long intervalMillis;

    public TrackingSession(String dataSourceId, long intervalMillis) {
        this.dataSourceId = dataSourceId;
        this.intervalMillis = intervalMillis;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent.hasExtra(EXTRA);
    }

    public static TrackingSession extractResult(Intent intent) {
        // Returns null when the extra is absent; the cast fails if something other than a
        // TrackingSession was stored under EXTRA.
        return (TrackingSession) intent.getSerializableExtra(EXTRA);
    }
}
