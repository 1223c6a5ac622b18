/*
 * Stores datasource queries as rows of pending_query in the app's database and later replays them
 * to the server. addPendingQuery and getCount each open a fresh helper and close it when done.
 * startSync posts every row to datasource/ plus its datasource id, and deletes a row only after
 * its post returned without throwing.
 */
package com.solrafen.snappii.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.network.SnappiiServer;

/**
 * The datasource queries that could not be sent, kept in the app's database until the server
 * takes them.
 */
public class DatasourceSynchronizer {
    private static final String TAG = DatasourceSynchronizer.class.getSimpleName();
    /**
     * Must match the table FormSubmitTaskHelper.onCreate creates, whose columns are _id,
     * data_source_id and query in that order; startSync reads them by index.
     */
    private static final String TABLE = "pending_query";

    private final Context context;
    private final Config config;

    public DatasourceSynchronizer(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    public void addPendingQuery(String dataSourceId, String query) {
        ContentValues values = new ContentValues();
        values.put("data_source_id", dataSourceId);
        values.put("query", query);
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.getWritableDatabase().insert(TABLE, null, values);
        } finally {
            helper.close();
        }
    }

    public int getCount() {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
        } finally {
            helper.close();
        }
    }

    /**
     * Sends each query, oldest first, and removes each that the server took. True when all went.
     */
    public boolean startSync() {
        boolean result = true;
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Ordering by _id, which AUTOINCREMENT keeps rising, replays queries in the order they
            // were added.
            try (Cursor cursor = db.query(TABLE, null, null, null, null, null, "_id")) {
                while (cursor.moveToNext()) {
                    try {
                        SnappiiServer.post(config, "datasource/" + cursor.getString(1), cursor.getString(2));
                        // Column 0 is _id. The row goes only after post returned, so a failed send
                        // leaves it for the next sync.
                        db.delete(TABLE, "_id = ?", new String[]{cursor.getString(0)});
                    } catch (Exception e) {
                        Log.e(TAG, "Query was not sent", e);
                        result = false;
                    }
                }
            }
        } finally {
            helper.close();
        }
        return result;
    }
}
