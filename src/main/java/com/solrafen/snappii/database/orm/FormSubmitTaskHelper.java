/*
 * Opens the snappii.db SQLite file at version 1, and on first open creates both the
 * form_submit_task queue and the pending_query table. Each getHelper call makes a new helper,
 * which the caller must close. getUnfinished turns rows whose finished flag is 0 into records, and
 * save writes a record back according to its id.
 */
package com.solrafen.snappii.database.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the queue of form submissions, and the pending datasource queries that
 * DatasourceSynchronizer keeps.
 */
public class FormSubmitTaskHelper extends SQLiteOpenHelper {
    private static final String TABLE = "form_submit_task";

    private FormSubmitTaskHelper(Context context) {
        super(context, "snappii.db", null, 1);
    }

    public static FormSubmitTaskHelper getHelper(Context context) {
        // The helper is built on the application context, not on the Activity or Service that was
        // passed in.
        return new FormSubmitTaskHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, form_value TEXT, finished INTEGER)");
        db.execSQL("CREATE TABLE pending_query (_id INTEGER PRIMARY KEY AUTOINCREMENT, data_source_id TEXT, query TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Oldest first. */
    public List<FormSubmitTaskRecord> getUnfinished() {
        List<FormSubmitTaskRecord> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "finished = 0", null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                FormSubmitTaskRecord record = new FormSubmitTaskRecord(cursor.getString(1));
                record.setId(cursor.getLong(0));
                list.add(record);
            }
        }
        return list;
    }

    /** Inserts a new record, or updates a queued one. */
    public void save(FormSubmitTaskRecord record) {
        ContentValues values = new ContentValues();
        values.put("form_value", record.getFormValue());
        // ContentValues stores the boolean as 1 or 0, which the finished = 0 filter in
        // getUnfinished relies on.
        values.put("finished", record.isFinished());
        // An id of 0 means the record was never saved. insert's row id, which is -1 on failure,
        // becomes the record's id.
        if (record.getId() == 0) {
            record.setId(getWritableDatabase().insert(TABLE, null, values));
        } else {
            getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(record.getId())});
        }
    }
}
