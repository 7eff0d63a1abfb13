/*
 * Redraws the home-screen widget from the saved state in the zz9zzz_mobile_state preferences.
 * updateWidgets reads every value with a default, so an install with nothing saved still shows a
 * full widget. It fills one RemoteViews, applies it to every id, and starts a heartbeat thread
 * only when the system asked for the update. scheduleRefresh sets the repeating broadcast that
 * brings the provider back to redraw, and getInstallId returns the stable id stored in the
 * preferences it is given.
 */
package ch.pelvivan.pelvivan_mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import app.channel.HeartbeatTask;
import app.channel.WidgetDxData;

import java.util.Locale;
import java.util.UUID;

import strings.StringUtil;

/**
 * The home-screen widget's own code: drawing it from the saved state, its refresh alarm and the
 * install id that the heartbeat sends.
 */
public final class DxWidgetUpdater {
    private DxWidgetUpdater() {
    }

    /**
     * Draws every widget in ids from the state that MainActivity saved, with loadState's defaults.
     * fromSystem is true when the provider asks (update or refresh alarm): the heartbeat is sent
     * then, not when the app redraws after a save.
     */
    public static void updateWidgets(Context context, AppWidgetManager manager, int[] ids, boolean fromSystem) {
        // Each key falls back to the default beside it when absent, so before any save the widget
        // shows those values, for example SFI 174.
        SharedPreferences prefs = context.getSharedPreferences("zz9zzz_mobile_state", Context.MODE_PRIVATE);
        // The weather default is built from this label, so with no saved state it reads "Lausanne
        // meteo".
        String label = prefs.getString("location_label", "Lausanne");
        WidgetDxData data = new WidgetDxData(prefs.getInt("sfi", 174), prefs.getInt("sn", 118),
                prefs.getFloat("kp", 2.0f), prefs.getInt("a_index", 7), prefs.getString("xray", "C1.0"),
                prefs.getString("hf_global", "BON"), prefs.getString("hf_color", "#46f2bd"),
                prefs.getFloat("muf", 28.0f), prefs.getBoolean("muf_estimated", true),
                prefs.getString("muf_source", "QTH model"), prefs.getString("muf_station", ""),
                prefs.getInt("muf_distance_km", 0), prefs.getFloat("fof2", 0.0f),
                prefs.getString("weather", label + " meteo"), prefs.getString("best_bands", "20m / 17m"),
                prefs.getString("condition", "HF BON"), prefs.getString("alert", "Calme"),
                prefs.getString("noise", "Faible"), prefs.getString("updated_utc", ""),
                prefs.getString("band_summary", ""));
        // Defaults to empty, which hides the rare DX line below.
        String rareDx = prefs.getString("widget_rare_dx", "");

        // One RemoteViews is filled once and pushed to every id, so all widgets show the same
        // text.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dx_widget);
        views.setTextViewText(R.id.widget_hf, data.hfGlobal);
        try {
            // Color.parseColor accepts strings such as #46f2bd; any other value throws
            // IllegalArgumentException, which is caught here.
            views.setTextColor(R.id.widget_hf, Color.parseColor(data.hfColor));
        } catch (IllegalArgumentException e) {
            // not a colour: the text keeps the layout's colour
        }
        views.setTextViewText(R.id.widget_condition, data.condition);
        // Locale.ROOT keeps a dot as the decimal separator on every phone: sfi 174 and kp 2.0
        // print as "SFI 174" and "Kp 2.0", never "2,0".
        views.setTextViewText(R.id.widget_indices, String.format(Locale.ROOT,
                "SFI %d  SN %d  Kp %.1f  A %d  X %s", data.sfi, data.sn, data.kp, data.aIndex, data.xray));
        // " (est.)" is added only when the MUF is estimated; an empty station leaves two spaces
        // between source and distance.
        views.setTextViewText(R.id.widget_muf, String.format(Locale.ROOT,
                "MUF %.1f MHz%s  %s %s %d km  foF2 %.1f", data.muf, data.mufEstimated ? " (est.)" : "",
                data.mufSource, data.mufStation, data.mufDistanceKm, data.fof2));
        views.setTextViewText(R.id.widget_bands, data.bestBands);
        views.setTextViewText(R.id.widget_weather, data.weather);
        views.setTextViewText(R.id.widget_alert, data.alert + "  Bruit " + data.noise);
        views.setTextViewText(R.id.widget_summary, data.bandSummary);
        views.setTextViewText(R.id.widget_updated, data.updatedUtc);
        // Text made only of whitespace counts as no rare DX. The line is then emptied and set
        // GONE, so it takes no room.
        boolean hasRareDx = rareDx != null && !StringUtil.isBlank(rareDx);
        views.setTextViewText(R.id.widget_rare_dx, hasRareDx ? rareDx : "");
        views.setViewVisibility(R.id.widget_rare_dx, hasRareDx ? View.VISIBLE : View.GONE);
        // An empty ids array draws nothing, but a system update still sends the heartbeat.
        for (int id : ids) {
            manager.updateAppWidget(id, views);
        }
        if (fromSystem) {
            // Runs on a new thread that is not awaited, so updateWidgets returns before the
            // heartbeat finishes.
            new Thread(new HeartbeatTask(context, 0)).start();
        }
    }

    /** Sets the inexact refresh alarm, every 30 minutes, that DxWidgetProvider cancels. */
    public static void scheduleRefresh(Context context) {
        // "alarm" is the value of Context.ALARM_SERVICE.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(context, DxWidgetProvider.class).setAction("example.zz9zzz.zz9zzz_mobile.DX_WIDGET_REFRESH");
        // A fixed request code with FLAG_UPDATE_CURRENT gives back the same PendingIntent on every
        // call. The alarm is therefore replaced rather than doubled, and it can be cancelled by
        // building the same intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9137, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME does not wake the device. The first run is half an hour from now, then
        // roughly every 30 minutes, as the system batches inexact alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
    }

    /** The install id kept in prefs, made once from a random UUID. */
    public static String getInstallId(Context context, SharedPreferences prefs) {
        String id = prefs.getString("install_id", "");
        // A missing or blank id is replaced and saved with apply. apply writes in the background,
        // but the in-memory prefs return the new id at once, so later calls get the same value.
        if (id == null || StringUtil.isBlank(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }
}
