/*
 * Defines vpn.db, which FeedbackDao and PingDao share by subclassing, and creates the feedback and
 * ping tables together.
 */
package cc.garmenix.yunfan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VpnDatabaseHelper extends SQLiteOpenHelper {
    public VpnDatabaseHelper(Context context) {
        super(context, _DB_NAME, null, _VERSION);
    }

    public static final String _DB_NAME = "vpn.db";
    /**
     * A higher value than the installed version makes onUpgrade run; for example, a device moving
     * from version 5 to 6 loses all feedback and ping rows.
     */
    private static final int _VERSION = 6;

    private final static String _CREATE_FEEDBACK = "CREATE TABLE IF NOT EXISTS feedback (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "caseid INTEGER," +
            "creationdate TIMESTAMP," +
            "title TEXT," +
            "unread INTEGER " +
            ")";

    private final static String _CREATE_PING = "CREATE TABLE IF NOT EXISTS ping (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "groupid INTEGER," +
            "addr TEXT," +
            "creationdate TIMESTAMP," +
            "type INTEGER," +
            "min INTEGER," +
            "avg INTEGER," +
            "max INTEGER," +
            "loss TEXT," +
            "port TEXT," +
            "dialup INTEGER " +
            ")";

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(_CREATE_FEEDBACK);

        database.execSQL(_CREATE_PING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrades drop both tables and rebuild them empty rather than migrate them, so stored
        // data does not survive a version increase.
        database.execSQL("DROP TABLE IF EXISTS feedback");

        database.execSQL("DROP TABLE IF EXISTS ping");

        onCreate(database);
    }
}
