/*
 * Stores string values under string keys in one SQLite table created by
 * PersistentMapDatabaseHelper. The process-wide instance opens the database once for writing and
 * keeps it for every call. set removes any row with the key before inserting, so each key has at
 * most one value. get returns null for an absent key.
 */
package app.renvenix.PersistentMap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.renvenix.EmiyaApplication;

import com.lorlelia.majid.Utils.helper.SqlString;

public class PersistentMap {

    private SQLiteDatabase database;
    private Context context;
    private PersistentMapDatabaseHelper dbHelper;

    private static PersistentMap instance;

    public static PersistentMap getInstance() {
        // Uses the global application context, so the instance can outlive any single activity.
        if (instance == null) instance = new PersistentMap(EmiyaApplication.getGlobalApplicationContext());
        return instance;
    }

    public Context getContext() {
        return context;
    }

    PersistentMap(Context context) {

        this.context = context;

        dbHelper = new PersistentMapDatabaseHelper(context);
        // The first call creates the table through the helper's onCreate, or runs onUpgrade if the
        // stored version is older.
        database = dbHelper.getWritableDatabase();
    }

    public void set(String key, String value) {
        String sql = "SELECT * FROM " + PersistentMapDatabaseHelper.TABLE + " WHERE " + PersistentMapDatabaseHelper.COLUMN_KEY + "=" + SqlString.String(key);
        Cursor cursor = database.rawQuery(sql, null);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                // The KEY column is UNIQUE, so the old row must be deleted first or the following
                // INSERT would fail for an existing key.
                sql = "DELETE FROM " + PersistentMapDatabaseHelper.TABLE + " WHERE " + PersistentMapDatabaseHelper.COLUMN_KEY + "=" + SqlString.String(key);
                database.execSQL(sql);
            }
        }
        cursor.close();
        sql = "INSERT INTO " + PersistentMapDatabaseHelper.TABLE + "(" + PersistentMapDatabaseHelper.COLUMN_KEY + "," + PersistentMapDatabaseHelper.COLUMN_VALUE + ") VALUES (" + SqlString.String(key) + "," + SqlString.String(value) + ")";
        database.execSQL(sql);
    }

    /**
     * Deleting a key that is not stored changes nothing and raises no error.
     */
    public void delete(String key) {
        String sql = "DELETE FROM " + PersistentMapDatabaseHelper.TABLE + " WHERE " + PersistentMapDatabaseHelper.COLUMN_KEY + "=" + SqlString.String(key);
        database.execSQL(sql);
    }

    /**
     * Reads VALUE from the first matching row. Returns null both when the key is missing and when
     * it was stored with a null value.
     */
    public String get(String key) {
        String sql = "SELECT * FROM " + PersistentMapDatabaseHelper.TABLE + " WHERE " + PersistentMapDatabaseHelper.COLUMN_KEY + "=" + SqlString.String(key);
        Cursor cursor = database.rawQuery(sql, null);
        String value = null;
        if (null != cursor) {
            if (cursor.moveToNext()) {
                value = cursor.getString(cursor.getColumnIndex(PersistentMapDatabaseHelper.COLUMN_VALUE));
            }
        }
        cursor.close();
        return value;
    }
}
