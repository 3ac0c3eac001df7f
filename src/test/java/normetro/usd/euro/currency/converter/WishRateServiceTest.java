/*
 * Runs WishRateService under Robolectric against RatesServer, an HTTPS server on port 443 that
 * serves the base currency's file from a temporary folder. Each test writes or deletes that file
 * and stores a wish in the preferences, then calls runService. It then checks what the run left:
 * saved rates, history rows, notifications, sound, vibration, toasts, and the alarm delays in
 * minutes that tell when the service checks again, where an empty list means no alarm was set.
 */
package normetro.usd.euro.currency.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.RatesServer;

@RunWith(RobolectricTestRunner.class)
public class WishRateServiceTest {

    /**
     * Rates relative to USD, the file's base, with a timestamp in seconds.
     */
    private static final String RATES = "{\"timestamp\": 1767225600, \"rates\": {\"EUR\": 0.9, \"GBP\": 0.8}}";

    /**
     * Static, so one server, started once for the class, serves every test, while each test
     * rewrites the file it reads.
     */
    private static Path folder;
    private static RatesServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file Converter.showrate reads the saved rate from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mainactivity", Context.MODE_PRIVATE);

    @BeforeClass
    public static void startRatesHost() throws Exception {
        folder = Files.createTempDirectory("rates");
        server = new RatesServer(folder, 443);
    }

    @AfterClass
    public static void stopRatesHost() {
        server.stop();
    }

    @Test
    public void alertOffOrWishRateNotANumberChecksAgainIn12HoursWithoutDownloading() throws Exception {
        writeRates(RATES);
        // With no alert flag stored, the service waits 720 minutes, 12 hours. The one-element list
        // also shows each run replaces the earlier alarm instead of adding one.
        assertEquals(Collections.singletonList(720L), runService());
        for (String wish : new String[]{"", "abc"}) {
            prefs.edit().putInt("reachwishratec", 1).putString("wishrate", wish).commit();
            assertEquals(Collections.singletonList(720L), runService());
        }
        // No run saved a rate, although the file was there to fetch.
        assertFalse(prefs.contains("currencyrate"));
    }

    @Test
    public void rateCheckSavesTheDirectOrCrossRateAndItsHistory() throws Exception {
        writeRates(RATES);
        wish("5", 0, "USD");
        runService();
        assertEquals("0.9", prefs.getString("currencyrate", null));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(1767225600000L)), prefs.getString("lastratedate", null));
        // The custom formulas are stored as text built around the rate.
        assertEquals("y/0.9", prefs.getString("customrate1", null));
        assertEquals("x*0.9", prefs.getString("customrate2", null));
        SQLiteDatabase db = new DbHandler(app).getReadableDatabase();
        // One check adds one row to each history table.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, DbHandler.TABLE_DAILY));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, DbHandler.TABLE_INTRADAY));

        wish("5", 0, "GBP");
        runService();
        // With GBP as base the rate is derived: 0.9 / 0.8 = 1.125.
        assertEquals("1.125", prefs.getString("currencyrate", null));
    }

    @Test
    public void rateReachedUpOrDownAlertsOnceWithSoundAndSetsNoAlarm() throws Exception {
        writeRates(RATES);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A non-zero music volume should give sound without vibration; the last run below sets it
        // to 0 to get vibration instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // 0.9 waiting for a rise is reached because the rate equals it, and 0.95 waiting for a
        // fall is reached because 0.9 is below it.
        for (String[] wishAndPosition : new String[][]{{"0.9", "0"}, {"0.95", "1"}}) {
            wish(wishAndPosition[0], Integer.parseInt(wishAndPosition[1]), "USD");
            // A reached wish schedules no further check.
            assertEquals(Collections.emptyList(), runService());
            Notification alert = alert();
            assertEquals("Wished rate of " + wishAndPosition[0] + " reached", alert.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Current USD/EUR rate is now 0.9", alert.extras.getString(Notification.EXTRA_TEXT));
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(alert.getChannelId()).getImportance());
            assertEquals(SplashScreenActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
            // The flag moves from 1 to 2 after an alert.
            assertEquals(2, prefs.getInt("reachwishratec", 0));
            Intent sound = shadowOf(app).getNextStartedService();
            assertEquals(SoundService.class.getName(), sound.getComponent().getClassName());
            assertTrue(sound.hasExtra("SOUND_URI"));
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        wish("0.9", 0, "USD");
        runService();
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void rateNotReachedNotifiesNothingAndChecksAgainInOneInterval() throws Exception {
        writeRates(RATES);
        wish("5", 0, "USD");
        // A rise to 5 is not reached at 0.9, so the service only reschedules, after
        // Converter.homanyminutesalarm, 30 minutes.
        assertEquals(Collections.singletonList(30L), runService());
        assertNull(alert());
        // A wake lock was acquired during the run and is released by its end.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void failedDownloadOrFileSavesNothingAndChecksAgainInOneInterval() throws Exception {
        // A wish of 0.5 waiting for a rise would be reached at 0.9, so any rate that got through
        // would show up as saved.
        wish("0.5", 0, "USD");
        // Each of these counts as a failed check: no file (a 404 from the server), text that is
        // not JSON, a timestamp that is not a number, and rates without EUR.
        for (String rates : new String[]{null, "not json", "{\"timestamp\": \"now\", \"rates\": {\"EUR\": 0.9}}",
                "{\"timestamp\": 1767225600, \"rates\": {\"GBP\": 0.8}}"}) {
            writeRates(rates);
            assertEquals(Collections.singletonList(30L), runService());
            assertFalse(prefs.contains("currencyrate"));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void alertWhileTheConverterIsOpenShowsTheNewRateAndAToast() throws Exception {
        writeRates(RATES);
        wish("0.9", 0, "USD");
        ActivityController<Converter> converter = Robolectric.buildActivity(Converter.class).setup();
        runService();
        // Runs the main looper so the local broadcast reaches the converter's receiver before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) converter.get().findViewById(R.id.ratetext)).getText().toString().startsWith("0.9\n"));
        assertEquals("Current rate of USD/EUR is now above your wished rate", ShadowToast.getTextOfLatestToast());
        // Pausing unregisters the receiver and sets the static activeconverter back to false.
        converter.pause();
    }

    @Test
    public void theScheduledAlarmStartsTheServiceAgain() throws Exception {
        // No wish is stored, yet the run still schedules an alarm, which is fired directly here.
        runService();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        // Idling delivers the alarm's broadcast, whose receiver starts the service again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WishRateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alertSoundPlaysUntilTheNotificationIsDeleted() throws Exception {
        writeRates(RATES);
        wish("0.9", 0, "USD");
        runService();
        Intent play = shadowOf(app).getNextStartedService();
        // ShadowMediaPlayer needs media info registered for a source before it can play it. This
        // one lasts 300 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(play.getStringExtra("SOUND_URI"))),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        ServiceController<SoundService> sound = Robolectric.buildService(SoundService.class, play).create().startCommand(0, 1);
        MediaPlayer player = sound.get().mediaPlayer;
        assertTrue(player.isPlaying());
        // The notification's delete intent carries the stop action, and handling it releases the
        // player, leaving it in END.
        sound.withIntent(shadowOf(alert().deleteIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private void writeRates(String rates) throws Exception {
        // The service asks for the file named after Converter.basecurrencyfile. Deleting the file
        // makes the server answer 404.
        Path file = folder.resolve(Converter.basecurrencyfile + ".txt");
        if (rates == null) Files.deleteIfExists(file);
        else Files.write(file, rates.getBytes());
    }

    // the user's wish: the rate, 0 to wait for a rise or 1 for a fall, and the pair's base with EUR as target
    private void wish(String wishrate, int position5, String base) {
        // reachwishratec 1 turns the alert on. The target is fixed to EUR, and couplecurrency is
        // the pair shown in the alert text.
        prefs.edit().putInt("reachwishratec", 1).putString("wishrate", wishrate).putString("mytargetcurrencyd", "EUR")
                .putString("mytargetcurrencydb", base).putString("couplecurrency", base + "/EUR").commit();
        // The rise or fall choice lives in a separate preferences file.
        app.getSharedPreferences("test", Context.MODE_PRIVATE).edit().putInt("position5", position5).commit();
    }

    private Notification alert() {
        // Reads the alert by the id the service posts it under.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(188646);
    }

    // handles a start intent as the host does, and gives the delays in minutes of the alarms then scheduled
    private List<Long> runService() {
        // handleIntent runs the work synchronously, so the alarms are in place when read below.
        Robolectric.buildIntentService(WishRateService.class, new Intent(app, WishRateService.class)).create().handleIntent();
        List<Long> delays = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            delays.add(Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0));
        return delays;
    }
}
