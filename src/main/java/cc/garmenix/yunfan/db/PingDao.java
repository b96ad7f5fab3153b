package cc.garmenix.yunfan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cc.garmenix.yunfan.core.CryptoUtil;

import java.util.ArrayList;
import java.util.Date;

public class PingDao extends VpnDatabaseHelper {
    public Context context;

    /**
     * Concatenated in this order to form the key for both encrypt and decrypt; changing either
     * value changes the key used for rows already stored.
     */
    private String licensePart = "License";
    private String copyrightPart = "Copyright";

    public PingDao(Context context) {
        super(context);

        this.context = context;
    }

    private ContentValues toContentValues(PingRecord record) {
        ContentValues contentValues = new ContentValues();

        if (record != null) {
            contentValues.put("groupid", record.getGroupId());

            // the address is stored encrypted
            try {
                // If encryption throws, the addr column is left out and the row is stored with no
                // address.
                contentValues.put("addr", CryptoUtil.encrypt(licensePart + copyrightPart, record.getAddr()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The record's own creationDate is ignored; the current time in milliseconds since the
            // epoch is stored instead.
            contentValues.put("creationdate", new Date().getTime());
            contentValues.put("type", record.getType());
            contentValues.put("min", record.getMin());
            contentValues.put("avg", record.getAvg());
            contentValues.put("max", record.getMax());
            contentValues.put("loss", record.getLoss());
            contentValues.put("port", record.getPort());
            contentValues.put("dialup", record.getDialup());
        }
        return contentValues;
    }

    public boolean replaceAll(ArrayList<PingRecord> records) {
        SQLiteDatabase db = null;
        boolean result = true;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // Delete and inserts share one transaction, so any exception rolls back to the
            // previous rows and returns false.
            db.execSQL("delete from ping");

            for (PingRecord record : records) {
                db.insert("ping", null, toContentValues(record));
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

    public ArrayList<PingRecord> queryAll() {
        ArrayList<PingRecord> result = new ArrayList<PingRecord>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Any error ends reading; the list keeps the rows read so far, and it is empty for an
        // empty table.
        try {
            db = getReadableDatabase();

            cursor = db.query(true, "ping", null, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    PingRecord record = new PingRecord();
                    record.setGroupId(cursor.getInt(cursor.getColumnIndex("groupid")));

                    // A failed decrypt is logged and leaves addr unset on the record, while the
                    // other fields are still filled.
                    try {
                        String addr = cursor.getString(cursor.getColumnIndex("addr"));
                        record.setAddr(CryptoUtil.decrypt(licensePart + copyrightPart, addr));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The millisecond value written on insert comes back in text form; for
                    // example, 1000 becomes "1000".
                    record.setCreationDate(cursor.getString(cursor.getColumnIndex("creationdate")));
                    record.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    record.setMin(cursor.getInt(cursor.getColumnIndex("min")));
                    record.setAvg(cursor.getInt(cursor.getColumnIndex("avg")));
                    record.setMax(cursor.getInt(cursor.getColumnIndex("max")));
                    record.setLoss(cursor.getString(cursor.getColumnIndex("loss")));
                    record.setPort(cursor.getString(cursor.getColumnIndex("port")));
                    record.setDialup(cursor.getInt(cursor.getColumnIndex("dialup")));

                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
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
