/*
 * Keeps this provider's home-screen widgets refreshed through an alarm. Enabling or updating draws
 * the widgets through DxWidgetUpdater and schedules the next refresh. Each refresh broadcast
 * redraws and reschedules them, and disabling cancels the alarm. The cancel paths rebuild the same
 * broadcast PendingIntent, because AlarmManager finds an alarm by matching the intent's action and
 * target class and the request code.
 */
package ch.pelvivan.pelvivan_mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import checks.ObjectEquality;

public final class DxWidgetProvider extends AppWidgetProvider {
    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        DxWidgetUpdater.scheduleRefresh(context);
    }

    @Override
    public final void onDisabled(Context context) {
        Object systemService = context.getSystemService("alarm");
        AlarmManager alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
        if (alarmManager != null) {
            Intent intent = (new Intent(context, DxWidgetProvider.class)).setAction("example.zz9zzz.zz9zzz_mobile.DX_WIDGET_REFRESH");
            // The request code 9137 and the action must equal those of the PendingIntent the alarm
            // was set with, or cancel finds nothing to remove.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9137, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }

        super.onDisabled(context);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Draws the given widgets and then re-arms the alarm, so every system update also restarts
        // the refresh cycle.
        DxWidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetIds, true);
        DxWidgetUpdater.scheduleRefresh(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to the callbacks above; the
        // custom refresh action is handled after it.
        super.onReceive(context, intent);
        if (ObjectEquality.areEqual(intent.getAction(), "example.zz9zzz.zz9zzz_mobile.DX_WIDGET_REFRESH")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DxWidgetProvider.class));
            // An alarm can still fire after the last widget is gone; with no ids left it is
            // cancelled and not rescheduled, which ends the refresh loop.
            if (appWidgetIds.length == 0) {
                Object systemService = context.getSystemService("alarm");
                AlarmManager alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
                if (alarmManager != null) {
                    Intent cancelIntent = (new Intent(context, DxWidgetProvider.class)).setAction("example.zz9zzz.zz9zzz_mobile.DX_WIDGET_REFRESH");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9137, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.cancel(pendingIntent);
                }

                return;
            }

            DxWidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetIds, true);
            DxWidgetUpdater.scheduleRefresh(context);
        }

    }
}
