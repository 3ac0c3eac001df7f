/*
 * Checks the start-up chain under Robolectric: the launcher opens the converter, the converter
 * starts WishRateService, and one handled intent puts that service in the foreground and schedules
 * the alarm that brings it back.
 */
package normetro.usd.euro.currency.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensConverterWhichStartsTheServiceInTheForeground() {
        // setup() runs the whole create, start and resume sequence, so onCreate has already sent
        // the converter intent.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent converterIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Converter.class.getName(), converterIntent.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Passing the recorded intent starts the converter as the launcher would.
        Converter converter = Robolectric.buildActivity(Converter.class, converterIntent).setup().get();
        Intent serviceIntent = shadowOf(converter).getNextStartedService();
        assertEquals(WishRateService.class.getName(), serviceIntent.getComponent().getClassName());

        // handleIntent runs the service's work synchronously on the test thread, so its
        // notification and alarm exist when the next lines read them.
        WishRateService service = Robolectric.buildIntentService(WishRateService.class, serviceIntent)
                .create().handleIntent().get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.curconvbackg), foreground.extras.getString(Notification.EXTRA_TITLE));
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }
}
