/*
 * Opens the local SQLite file holding the key-value table, which has a UNIQUE KEY column and a
 * VALUE column. Raising DATABASE_VERSION makes onUpgrade drop the table and recreate it empty, so
 * every stored entry is lost.
 */
package app.renvenix.PersistentMap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PersistentMapDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "app.renvenix.token";

    public static String TABLE = "TOKENS";

    public static String COLUMN_KEY = "KEY";
    public static String COLUMN_VALUE = "VALUE";

    /**
     * SQLite does not enforce the declared VARCHAR lengths, so values longer than 128 characters
     * are stored in full.
     */
    private final String CREATE_TABLE_TOKENS = "CREATE TABLE IF NOT EXISTS "
            + TABLE + " (" + COLUMN_KEY + " VARCHAR( 128 ) UNIQUE," + COLUMN_VALUE + " VARCHAR( 128 ) ); ";

    public PersistentMapDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_TOKENS);
    }

}
