/*
 * Runs MainActivity under Robolectric and drives it from a script file, one line at a time. run()
 * reads each line, strips # comments, launches the activity first if the script did not, hands the
 * command to run(command, rest), and then calls report() to print what changed. Calls from the app
 * towards Dart are caught by the handler set in launch, and replies to script calls go into
 * events. report compares notifications and alarms with the ones already printed, so only new or
 * removed ones appear, and it drains the heartbeat queries that the stats server started in run()
 * has collected.
 */
package ch.pelvivan.pelvivan_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stats.StatsServer;

/**
 * Starts the app as a phone would, under Robolectric, and plays its Dart side from a script
 * (-Dscript=FILE, example/session.txt by default). After each line it prints what the app did:
 * replies, calls sent to the Dart side, notifications, started activities, alarms and heartbeats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PhoneGeocoder.class)
public class AppHost {
    /**
     * The method channel that script calls are sent on and that the Dart-side handler listens on.
     */
    static final String CHANNEL = "example.zz9zzz.mobile/state";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lines gathered while one script line runs: replies, errors, calls to Dart and script
     * problems. report prints them and then clears them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Notifications already printed, compared by reference rather than by equals, so each posted
     * instance is printed once.
     */
    private final Set<Notification> shownNotifications = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Ids of the widgets made by widget lines; report prints their texts after widget and refresh
     * lines.
     */
    private final List<Integer> widgetIds = new ArrayList<>();
    /**
     * The alarms seen by the previous report, used to print only the alarms set or cancelled since
     * then.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> lastAlarms = new ArrayList<>();
    /**
     * Null until the first launch; run() makes sure of a launch before any other first command.
     */
    private ActivityController<MainActivity> controller;
    private StatsServer stats;

    /** The phone's geocoder: it names every fix after the place of the last `fix` line. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static, so every Geocoder the app creates shares it; each fix line sets it, and it is
         * null when the fix named no place.
         */
        static String place;

        /**
         * Latitude, longitude and maxResults are ignored. With no place the lookup returns an
         * empty list, otherwise a single address whose locality is the place.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (place == null) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.getDefault());
            address.setLocality(place);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void run() throws Exception {
        // Registered before the first launch, which happens inside the loop below.
        Security.addProvider(new AndroidKeyStoreProvider());
        stats = StatsServer.start();
        // Publishes the local server's address as the stats.url system property before any launch,
        // so anything reading that property at start sees it.
        System.setProperty("stats.url", stats.url());
        try {
            // Reads the whole script at once; -Dscript=FILE replaces the default path.
            for (String raw : Files.readAllLines(Path.of(System.getProperty("script", "example/session.txt")))) {
                // Drops everything from the first # to the end of the line, so "grant CAMERA #
                // note" runs as "grant CAMERA"; blank and comment-only lines are skipped.
                String line = raw.replaceAll("#.*", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                // A script that does not begin with launch gets a plain launch, with no link,
                // before its first command.
                if (controller == null && !line.startsWith("launch")) {
                    launch(null);
                }
                System.out.println("> " + line);
                // Splits into the command word and the rest: "fix 46.5 6.6 Le Mont" gives fix and
                // "46.5 6.6 Le Mont". rest is null for a bare command.
                String[] words = line.split("\\s+", 2);
                String rest = words.length > 1 ? words[1] : null;
                run(words[0], rest);
                // Widget and refresh lines wait for a heartbeat and print the widgets; every other
                // line only polls for heartbeats already queued.
                report(words[0].equals("widget") || words[0].equals("refresh"));
            }
        } finally {
            // The server is stopped even when a script line throws.
            stats.stop();
        }
    }

    private void run(String command, String rest) throws Exception {
        // Null only for a first launch line; every other command runs after run() has ensured a
        // launch.
        MainActivity activity = controller == null ? null : controller.get();
        switch (command) {
            case "launch":
                launch(rest);
                break;
            case "call": {
                String[] parts = rest.split("\\s+", 2);
                // Arguments are JSON after the method name and are turned into maps and lists:
                // "call m {"a":1}" sends the map {a=1}, and "call m" sends null.
                Object arguments = parts.length > 1 ? fromJson(new JSONTokener(parts[1]).nextValue()) : null;
                // The platform's answer arrives through this Result and is recorded in events for
                // the next report.
                messenger().send(CHANNEL, new MethodCall(parts[0], arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        events.add("reply: " + result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        events.add("error: " + code + " " + message);
                    }

                    @Override
                    public void notImplemented() {
                        events.add("not implemented");
                    }
                });
                break;
            }
            case "link":
                // Hands a VIEW intent for the link to the running activity, as when a link reaches
                // an app that is already open.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                break;
            case "grant":
                for (String permission : rest.split("\\s+")) {
                    // Short names get the android.permission. prefix, so CAMERA becomes
                    // android.permission.CAMERA; names that contain a dot are used as they are.
                    shadowOf(app).grantPermissions(permission.contains(".") ? permission : "android.permission." + permission);
                }
                // Only peeks first, so a pending document picker is left for a later pick or
                // cancel line. A pending permission request is taken and answered with RESULT_OK.
                ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
                if (request != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
                    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
                }
                break;
            case "pick":
            case "cancel": {
                // Whatever was started for result is treated as the picker. pick answers with
                // RESULT_OK and the file's URI as data; cancel answers with RESULT_CANCELED and no
                // data.
                ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
                if (picker == null) {
                    events.add("no document picker is open");
                } else if (command.equals("pick")) {
                    // A relative path is resolved against the working directory before it becomes
                    // a file: URI.
                    Uri file = Uri.fromFile(new File(rest).getAbsoluteFile());
                    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
                } else {
                    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
                }
                break;
            }
            case "fix": {
                // At most three parts: latitude, longitude and an optional place. The place may
                // contain spaces, because the split stops after the second gap.
                String[] parts = rest.split("\\s+", 3);
                Location location = new Location("gps");
                location.setLatitude(Double.parseDouble(parts[0]));
                location.setLongitude(Double.parseDouble(parts[1]));
                location.setTime(System.currentTimeMillis());
                // The fix, stamped with the current time, becomes the GPS last known location.
                shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", location);
                PhoneGeocoder.place = parts.length > 2 ? parts[2] : null;
                break;
            }
            case "androidid":
                // Sets the ANDROID_ID that the app reads from secure settings.
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, rest);
                break;
            case "widget":
                // Creates a widget the way a launcher does; the shadow inflates the layout and
                // calls the provider's onUpdate.
                widgetIds.add(widgets().createWidget(DxWidgetProvider.class, R.layout.dx_widget));
                break;
            case "refresh": {
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                // Fires the next scheduled alarm, whichever it is; with none set, the line only
                // reports that.
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                if (alarm == null) {
                    events.add("no refresh alarm is set");
                } else {
                    alarms.fireAlarm(alarm);
                }
                break;
            }
            default:
                events.add("unknown script line: " + command);
        }
        // Runs everything posted to the main looper, so replies and broadcasts are done before
        // report reads their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch(String uri) {
        // A plain launch, or with a link, a VIEW intent carrying that URI.
        Intent intent = new Intent(app, MainActivity.class);
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        // Set before the activity starts, so the shadow tells the app that pinning a widget is
        // supported.
        widgets().setRequestPinAppWidgetSupported(true);
        // setup() drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Each call the app sends to Dart is recorded in events and never answered.
        messenger().setDartHandler(CHANNEL, (call, result) -> events.add("to Dart: " + call.method + " " + call.arguments));
    }

    private BinaryMessenger messenger() {
        // Reads through controller, so it only works after launch.
        return controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Prints what happened since the last line; a widget line waits for its heartbeat. */
    private void report(boolean awaitHeartbeat) throws InterruptedException {
        // Prints the events of the last command, then clears them so the next report starts empty.
        for (String event : events) {
            System.out.println("  " + event);
        }
        events.clear();
        // The notification manager returns every notification posted; only instances not printed
        // before are shown, with channel, title and text.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shownNotifications.add(n)) {
                System.out.println("  notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // Takes from the started-activity queue until it is empty, so each start is printed once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  activity started: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        List<PendingIntent> operations = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            operations.add(alarm.operation);
            // An alarm not found in the previous list is printed as set, with its interval in
            // minutes: 1800000 divided by 60000 prints 30.
            if (!lastAlarms.contains(alarm)) {
                System.out.println("  alarm set: " + shadowOf(alarm.operation).getSavedIntent().getAction()
                        + " every " + alarm.interval / 60000 + " min");
            }
        }
        for (ShadowAlarmManager.ScheduledAlarm old : lastAlarms) {
            // Old alarms are matched by their PendingIntent, so one whose operation is no longer
            // scheduled is printed as cancelled.
            if (!operations.contains(old.operation)) {
                System.out.println("  alarm cancelled: " + shadowOf(old.operation).getSavedIntent().getAction());
            }
        }
        // Kept for the comparison in the next report.
        lastAlarms = alarms;
        if (awaitHeartbeat) {
            // Widget texts are printed only after widget and refresh lines, when a redraw is
            // expected.
            for (int id : widgetIds) {
                System.out.println("  widget " + id + " shows: " + String.join(" | ", texts(widgets().getViewFor(id), new ArrayList<>())));
            }
        }
        // The first poll waits 5000 after widget and refresh lines and 0 otherwise. Later polls
        // wait 300, and the loop ends at the first null.
        for (String query = stats.nextQuery(awaitHeartbeat ? 5000 : 0); query != null; query = stats.nextQuery(300)) {
            System.out.println("  heartbeat: " + query);
        }
    }

    /** The texts of the visible TextViews under view, in layout order. */
    static List<String> texts(View view, List<String> into) {
        // A TextView that is not visible adds nothing, which is how a GONE line is left out. A
        // TextView is never searched further, and other plain views add nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Depth first, with children in index order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** JSON as the Dart side's codec hands it over: maps, lists, numbers, strings, booleans, null. */
    private static Object fromJson(Object value) throws Exception {
        // A LinkedHashMap keeps the keys in the order the JSONObject iterates them.
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through as
        // JSONTokener parsed them.
        return value == JSONObject.NULL ? null : value;
    }
}
