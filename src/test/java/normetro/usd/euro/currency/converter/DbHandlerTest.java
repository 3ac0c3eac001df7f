/*
 * Checks both trims on real Robolectric SQLite tables, putting USD/EUR rows beside one USD/GBP row
 * that must survive, then comparing every timestamp left in the table.
 */
package normetro.usd.euro.currency.converter;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHandlerTest {

    /**
     * The assertions list every row of a table, so they rely on each test starting with an empty
     * database.
     */
    private final DbHandler db = new DbHandler(RuntimeEnvironment.getApplication());

    @Test
    public void dailyTrimKeepsTheNewestRowOfEachDayOfThePair() {
        db.insertDailyRates("USD", "EUR", "0.91", "", 200, "2026-01-01");
        db.insertDailyRates("USD", "EUR", "0.90", "", 100, "2026-01-01");
        db.insertDailyRates("USD", "EUR", "0.92", "", 90000, "2026-01-02");
        db.insertDailyRates("USD", "GBP", "0.80", "", 50, "2026-01-01");
        // Of the two rows on the first day, the one at 100 goes since 200 is newer.
        db.Optimizecurrencyrates("USD", "EUR");
        assertEquals(Arrays.asList(50L, 200L, 90000L), timestamps(DbHandler.TABLE_DAILY));
    }

    @Test
    public void intradayTrimKeepsTheRowsWithin24HoursOfTheNewestOfThePair() {
        db.insertIntraDayRates("USD", "EUR", "0.90", "", 10000, "2026-01-01");
        db.insertIntraDayRates("USD", "EUR", "0.91", "", 13600, "2026-01-01");
        db.insertIntraDayRates("USD", "EUR", "0.92", "", 100000, "2026-01-02");
        db.insertIntraDayRates("USD", "GBP", "0.80", "", 0, "2026-01-01");
        // The newest USD/EUR row is at 100000, so the cutoff is 13600: the row at 10000 goes and
        // the one at 13600 stays. The GBP row at 0 belongs to another pair.
        db.OptimizecurrencyIntraDayrates("USD", "EUR");
        assertEquals(Arrays.asList(0L, 13600L, 100000L), timestamps(DbHandler.TABLE_INTRADAY));
    }

    private List<Long> timestamps(String table) {
        List<Long> found = new ArrayList<>();
        // Ordering by timestamp makes the comparison independent of insert order.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT timestamp FROM " + table + " ORDER BY timestamp", null)) {
            while (cursor.moveToNext()) found.add(cursor.getLong(0));
        }
        return found;
    }
}
