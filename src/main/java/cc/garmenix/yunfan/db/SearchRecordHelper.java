/*
 * Opens the separate vpnsearchrecord.db database and creates its searchrecords table of
 * auto-numbered names on first use.
 */
package cc.garmenix.yunfan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchRecordHelper extends SQLiteOpenHelper {
    private static String dbName = "vpnsearchrecord.db";
    private static Integer dbVersion = 1;

    public SearchRecordHelper(Context context) {
          super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite does not enforce the varchar(256) length, so longer names are still stored.
        String sql = "CREATE TABLE IF NOT EXISTS searchrecords(id integer primary key autoincrement,name varchar(256))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
