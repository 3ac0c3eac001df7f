/*
 * Keeps a history of exchange rates in SQLite, in two tables with the same columns: one meant for
 * a rate a day, one for the rates of the last 24 hours. Each insert opens the writable database,
 * adds one row and closes it again. The two trims then delete, for one base/target pair only, the
 * rows that the day's newest or the last 24 hours no longer cover, so callers insert first and
 * trim after.
 */
package normetro.usd.euro.currency.converter;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//history of the rates: one table with a rate a day, one with the rates of the last 24 hours
public class DbHandler extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which drops both tables, so every stored rate is lost.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "currencyrates";
    static final String TABLE_DAILY = "dailyrates";
    static final String TABLE_INTRADAY = "intradayrates";

    public DbHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The rate is kept as text, as given, and the day column is the key the daily trim groups
        // by.
        for (String table : new String[]{TABLE_DAILY, TABLE_INTRADAY})
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, base TEXT, target TEXT,"
                    + " rate TEXT, datetime TEXT, timestamp INTEGER, day TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAILY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INTRADAY);
        onCreate(db);
    }

    public void insertDailyRates(String base, String target, String rate, String datetime, long timestamp, String day) {
        insertRate(TABLE_DAILY, base, target, rate, datetime, timestamp, day);
    }

    public void insertIntraDayRates(String base, String target, String rate, String datetime, long timestamp, String day) {
        insertRate(TABLE_INTRADAY, base, target, rate, datetime, timestamp, day);
    }

    private void insertRate(String table, String base, String target, String rate, String datetime, long timestamp, String day) {
        ContentValues values = new ContentValues();
        values.put("base", base);
        values.put("target", target);
        values.put("rate", rate);
        values.put("datetime", datetime);
        values.put("timestamp", timestamp);
        values.put("day", day);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(table, null, values);
        db.close();
    }

    //keeps for the pair only the newest rate of each day
    public void Optimizecurrencyrates(String base, String target) {
        SQLiteDatabase db = getWritableDatabase();
        // SQLite gives, for each day, the id of the row holding MAX(timestamp), so only those ids
        // survive: with rows at 200 and 100 on one day, the one at 200 stays. Rows of other pairs
        // never match the outer WHERE.
        db.execSQL("DELETE FROM " + TABLE_DAILY + " WHERE base = ? AND target = ? AND id NOT IN"
                + " (SELECT id FROM (SELECT id, MAX(timestamp) FROM " + TABLE_DAILY
                + " WHERE base = ? AND target = ? GROUP BY day))", new Object[]{base, target, base, target});
        db.close();
    }

    //keeps for the pair only the rates within 24 hours of its newest
    public void OptimizecurrencyIntraDayrates(String base, String target) {
        SQLiteDatabase db = getWritableDatabase();
        // 86400 is one day counted in seconds: with a newest timestamp of 100000, rows before
        // 13600 are deleted and a row at exactly 13600 stays. With no rows for the pair, MAX is
        // NULL and nothing matches.
        db.execSQL("DELETE FROM " + TABLE_INTRADAY + " WHERE base = ? AND target = ? AND timestamp <"
                + " (SELECT MAX(timestamp) FROM " + TABLE_INTRADAY + " WHERE base = ? AND target = ?) - 86400",
                new Object[]{base, target, base, target});
        db.close();
    }
}
