/*
 * Wraps the API 26 platform calls the app makes for its alert channel and for pinning the widget.
 * createAlertChannel and then configureAlertChannel give a high-importance, vibrating channel, and
 * createBuilder makes notifications tied to a channel id. Each method is a thin wrapper over one
 * platform call.
 */
package app.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's calls on API 26 and up: the alert notification channel and its builder, and the
 * request to pin the home-screen widget.
 */
public final class Api26Impl {
    private Api26Impl() {
    }

    /** Nothing to prepare before a channel is built. */
    public static void prepareChannel() {
    }

    /** The alert channel under id, at an importance that shows alerts. */
    public static NotificationChannel createAlertChannel(String id) {
        // The user-visible name is fixed, while the id comes from the caller, so builders made
        // with the same id post to this channel.
        return new NotificationChannel(id, "Alertes DX PRO", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureAlertChannel(NotificationChannel channel) {
        channel.setDescription("Alertes foudre, Rare DX et PRO");
        channel.enableVibration(true);
    }

    /**
     * Notifications built here go to channelId, which must be registered with the
     * NotificationManager for them to show.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /** Asks the launcher to pin the widget; false when it refuses the request. */
    public static boolean requestPinWidget(AppWidgetManager manager, ComponentName provider) {
        // Passes no configuration extras and no success callback, so the only answer is whether
        // the launcher accepted the request.
        return manager.requestPinAppWidget(provider, null, null);
    }
}
