/*
 * Checks the DX home-screen widget under Robolectric. Tests seed saved state or leave it empty,
 * add a widget through the Dart helper, then read back the rendered text, the repeating refresh
 * alarm, the heartbeat query sent on refresh, and the alarm's removal once no widget is left. All
 * tests use the shared shadow alarm manager held in a field.
 */
package ch.pelvivan.pelvivan_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class DxWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Fires whichever alarm is due next, which here is the widget refresh. Idling the main looper
     * lets the broadcast be handled before the caller asserts.
     */
    private void fireRefreshAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetShowsTheSavedStateAndSchedulesItsRefresh() {
        // Only sfi, hf_global and best_bands are seeded. SN 118, Kp 2.0, A 7, X C1.0, the weather
        // and the noise text come from defaults, so changing a default breaks these expectations.
        app.getSharedPreferences("zz9zzz_mobile_state", 0).edit().putInt("sfi", 190).putString("hf_global", "EXCELLENT")
                .putString("best_bands", "10m / 12m").apply();
        String text = Dart.widgetText(Dart.addWidget());
        assertTrue(text, text.startsWith("EXCELLENT|HF BON|SFI 190  SN 118  Kp 2.0  A 7  X C1.0|"));
        assertTrue(text, text.contains("|10m / 12m|Lausanne meteo|Calme  Bruit Faible|"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A PendingIntent is matched by request code and action, so 9137 and this action are what
        // any lookup of the same alarm must reuse.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        assertEquals(9137, shadowOf(alarm.operation).getRequestCode());
        assertEquals("example.zz9zzz.zz9zzz_mobile.DX_WIDGET_REFRESH", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void refreshSendsTheHeartbeatWithTheInstallId() throws Exception {
        StatsServer stats = StatsServer.start();
        // The property is cleared and the server stopped in finally so that no later test posts to
        // it.
        System.setProperty("stats.url", stats.url());
        try {
            Dart.addWidget();
            String first = stats.nextQuery(5000);
            fireRefreshAlarm();
            String refreshed = stats.nextQuery(5000);
            String id = app.getSharedPreferences("dx_widget_state", 0).getString("install_id", "");
            assertEquals("event=heartbeat&app=android-app&id=" + id + "&version=1.3.0&arch=android-widget&os=android", refreshed);
            // Equality with the query sent when the widget was added shows the install id is made
            // once and reused on every heartbeat.
            assertEquals(first, refreshed);
        } finally {
            System.clearProperty("stats.url");
            stats.stop();
        }
    }

    @Test
    public void refreshWithNoWidgetLeftCancelsTheAlarm() {
        // ENABLED schedules the refresh although no widget id exists. The fired refresh then finds
        // no widget and leaves no alarm scheduled.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, DxWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireRefreshAlarm();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
