package normetro.usd.euro.currency.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WishRateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mainactivity", Context.MODE_PRIVATE);

    @Test
    public void alertOffOrWishRateNotANumberChecksAgainIn12HoursWithoutDownloading() {
        assertEquals(Collections.singletonList(720L), runService());
        for (String wish : new String[]{"", "abc"}) {
            prefs.edit().putInt("reachwishratec", 1).putString("wishrate", wish).commit();
            assertEquals(Collections.singletonList(720L), runService());
        }
        assertFalse(prefs.contains("currencyrate"));
    }

    // handles a start intent as the host does, and gives the delays in minutes of the alarms then scheduled
    private List<Long> runService() {
        Robolectric.buildIntentService(WishRateService.class, new Intent(app, WishRateService.class)).create().handleIntent();
        List<Long> delays = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            delays.add(Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0));
        return delays;
    }
}
