/*
 * Reads and writes rows of the feedback table in the vpn.db database that VpnDatabaseHelper
 * defines. Each write method opens a writable database, runs its SQL in one transaction and closes
 * the database in finally, returning false if anything threw. The transaction is marked successful
 * only as the last step, so a failure rolls it back. queryAll reads every row back into
 * FeedbackRecord objects, mapping columns by name. Each call opens and closes its own connection,
 * so calls need no set order.
 */
package cc.garmenix.yunfan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FeedbackDao extends VpnDatabaseHelper {
    public Context context;

    public FeedbackDao(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A null record yields empty values, which are passed on as they are; otherwise the four
     * columns are filled and id is left to AUTOINCREMENT.
     */
    private ContentValues toContentValues(FeedbackRecord record) {
        ContentValues contentValues = new ContentValues();

        if (record != null) {
            contentValues.put("caseid", record.getCaseId());
            contentValues.put("creationdate", record.getCreationDate());
            contentValues.put("title", record.getTitle());
            contentValues.put("unread", record.getUnread());
        }
        return contentValues;
    }

    public boolean updateUnread(int caseId, int unread) {
        SQLiteDatabase db = null;
        boolean result = true;
        try {
            db = getWritableDatabase();
            db.beginTransaction();

            // Both values are ints, so the concatenated statement holds only numbers; for example,
            // unread 0 and caseId 42 give "update feedback set unread=0 where caseid=42". Every
            // row with that caseid is changed.
            String sql = "update feedback set unread=" + unread + " where caseid=" + caseId;

            db.execSQL(sql);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran, otherwise it rolls
            // back; the null check skips this when getWritableDatabase threw before any
            // transaction began.
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    public boolean delete(int caseId) {
        SQLiteDatabase db = null;
        boolean result = true;
        try {
            db = getWritableDatabase();
            db.beginTransaction();

            // Removes every row with this caseid, so duplicates go together; a caseid with no rows
            // still returns true.
            String sql = "delete from feedback where caseid=" + caseId;

            db.execSQL(sql);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    public boolean insert(FeedbackRecord record) {
        SQLiteDatabase db = null;
        boolean result = true;
        try {
            db = getWritableDatabase();
            db.beginTransaction();

            db.insert("feedback", null, toContentValues(record));

            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    public boolean replaceAll(ArrayList<FeedbackRecord> records) {
        SQLiteDatabase db = null;
        boolean result = true;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // Clearing and refilling share one transaction, so a failure partway through, such as
            // a null list, rolls back and leaves the old rows in place.
            db.execSQL("delete from feedback");

            for (FeedbackRecord record : records) {
                db.insert("feedback", null, toContentValues(record));
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    public ArrayList<FeedbackRecord> queryAll() {
        ArrayList<FeedbackRecord> result = new ArrayList<FeedbackRecord>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Errors are swallowed, so the returned list holds whatever rows were read before a
        // failure.
        try {
            db = getReadableDatabase();

            // A distinct query over all columns with no filter or order, so rows come back in
            // whatever order SQLite chooses.
            cursor = db.query(true, "feedback", null, null, null, null, null, null, null);

            // An empty table skips the loop and returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    FeedbackRecord record = new FeedbackRecord();
                    record.setCaseId(cursor.getInt(cursor.getColumnIndex("caseid")));
                    record.setCreationDate(cursor.getString(cursor.getColumnIndex("creationdate")));
                    record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    record.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));

                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            // Cursor and database are closed in separate try blocks, so a failure closing one
            // still lets the other close.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }

            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
}
