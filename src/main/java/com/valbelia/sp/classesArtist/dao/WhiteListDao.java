/*
 * Reads and writes rows of the SQLite table "whitelist" through a database handle passed in by the
 * caller. findAll returns the rows of one type, ordered by id. insert adds a row, deleteAll
 * empties the table and getCount counts the rows. Both query methods catch any exception, log it
 * and return whatever they had gathered, so callers get an empty or partial result rather than an
 * error.
 */
package com.valbelia.sp.classesArtist.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valbelia.sp.classesArtist.entity.WhiteListEntity;

import java.util.ArrayList;
import java.util.List;

public class WhiteListDao {
    private static final String TAG = "WhiteListDao";

    private static final String TABLE = "whitelist";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_TYPE = "type";

    /**
     * Supplied by the caller; this class never opens or closes it.
     */
    private SQLiteDatabase db;

    public WhiteListDao(SQLiteDatabase db) {
        this.db = db;
    }

    public List<WhiteListEntity> findAll(int type) {
        List<WhiteListEntity> returnList = new ArrayList<>();
        try {
            String[] columns = {
                    COLUMN_ID,
                    COLUMN_URL,
                    COLUMN_TYPE
            };
            String[] arguments = { String.valueOf(type) };
            // The type is bound as a string argument and the rows are sorted by id ascending;
            // try-with-resources closes the cursor even if reading fails.
            try (Cursor cursor = db.query(TABLE, columns, COLUMN_TYPE + " = ?", arguments, null,
                    null, COLUMN_ID)) {
                while (cursor.moveToNext()) {
                    WhiteListEntity entity = new WhiteListEntity();
                    // Indexes 0, 1 and 2 follow the order of the columns array, so reordering that
                    // array means changing these reads too.
                    entity.setId(cursor.getInt(0));
                    entity.setUrl(cursor.getString(1));
                    entity.setType(cursor.getInt(2));
                    returnList.add(entity);
                }
            }
        } catch (Exception e) {
            // The list is never null; rows read before the failure are still returned.
            Log.e(TAG, "exception.", e);
        }
        return returnList;
    }

    public void insert(WhiteListEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, entity.getUrl());
        values.put(COLUMN_TYPE, entity.getType());
        // No id is put into the values, so the id column gets whatever the table's schema assigns.
        db.insert(TABLE, null, values);
    }

    public void deleteAll() {
        // A null where clause deletes every row.
        db.delete(TABLE, null, null);
    }

    public Integer getCount(){
        Integer returnCount = 0;
        try {
            String[] columns = {
                    COLUMN_ID,
                    COLUMN_URL,
                    COLUMN_TYPE
            };
            try (Cursor cursor = db.query(TABLE, columns, null, null, null,
                    null, COLUMN_ID)) {
                while (cursor.moveToNext()) {
                    // Counts by stepping through every row, so a table of 3 rows gives 3; if the
                    // query throws, the result is the count reached so far, 0 when nothing was
                    // read.
                    returnCount = returnCount + 1;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception.", e);
        }
        return returnCount;
    }
}
