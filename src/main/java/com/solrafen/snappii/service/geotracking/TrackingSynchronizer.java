/*
 * A process-wide singleton that buffers location fixes per datasource id in memory. addLocation
 * and the sync both hold its lock, so no point is appended while a send is under way. The sync
 * builds one body per datasource and posts it to datasource/ plus that id. It drops the list only
 * after the post returned, so a datasource whose send failed keeps its points for the next try.
 */
package com.solrafen.snappii.service.geotracking;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.SnappiiServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the points that TrackingManager records for each datasource until they are sent.
 */
public class TrackingSynchronizer {
    private static final String TAG = TrackingSynchronizer.class.getSimpleName();
    private static final TrackingSynchronizer INSTANCE = new TrackingSynchronizer();

    private final Map<String, List<Location>> points = new HashMap<>();

    public static TrackingSynchronizer get() {
        return INSTANCE;
    }

    public synchronized void addLocation(String dataSourceId, Location location) {
        if (!points.containsKey(dataSourceId)) {
            points.put(dataSourceId, new ArrayList<Location>());
        }
        points.get(dataSourceId).add(location);
    }

    /**
     * Sends each datasource's points to its table, a line "latitude,longitude,time" each, and
     * drops those that went. False when a send failed.
     */
    public synchronized boolean syncLocationToDynamoTable(Context context) {
        boolean result = true;
        // Iterates a copy of the keys because successful sends remove entries from the map during
        // the loop.
        for (String dataSourceId : new ArrayList<>(points.keySet())) {
            StringBuilder body = new StringBuilder();
            for (Location location : points.get(dataSourceId)) {
                // For example, latitude 0, longitude 0 and time 0 give the line "0.0,0.0,0"
                // followed by a newline.
                body.append(location.getLatitude()).append(',').append(location.getLongitude()).append(',').append(location.getTime()).append('\n');
            }
            try {
                SnappiiServer.post(SnappiiApplication.getConfig(), "datasource/" + dataSourceId, body.toString());
                points.remove(dataSourceId);
            } catch (Exception e) {
                Log.e(TAG, "Points were not sent", e);
                result = false;
            }
        }
        return result;
    }
}
