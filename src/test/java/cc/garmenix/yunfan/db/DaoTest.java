/*
 * Stores PingRecords through PingDao and reads them back both through the DAO and through raw SQL
 * on the ping table. This shows that replaceAll drops the earlier rows and that addresses come
 * back in plain form while the column holds them encoded.
 */
package cc.garmenix.yunfan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private static PingRecord ping(int group, String addr) {
        PingRecord r = new PingRecord();
        r.setGroupId(group);
        r.setAddr(addr);
        r.setLoss("0%");
        r.setAvg(42);
        return r;
    }

    @Test
    public void pingRowsReplaceEarlierOnesWithAddressStoredEncrypted() {
        PingDao dao = new PingDao(RuntimeEnvironment.getApplication());
        // replaceAll returns true on success; the second call leaves only groups 7 and 8.
        assertTrue(dao.replaceAll(new ArrayList<>(Arrays.asList(ping(1, "old.example"), ping(2, "old2.example")))));
        assertTrue(dao.replaceAll(new ArrayList<>(Arrays.asList(ping(7, "10.9.8.7"), ping(8, "host.example")))));

        ArrayList<PingRecord> rows = dao.queryAll();
        assertEquals(2, rows.size());
        // Row order is not assumed, so the group 7 row is picked by its id.
        PingRecord first = rows.get(0).getGroupId() == 7 ? rows.get(0) : rows.get(1);
        assertEquals("10.9.8.7", first.getAddr());
        assertEquals(42, first.getAvg());

        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor c = db.rawQuery("select addr from ping", null);
        while (c.moveToNext()) {
            String stored = c.getString(0);
            assertFalse(stored.contains("."));
            assertTrue(stored.matches("[0-9A-F]+"));
        }
        c.close();
    }
}
