/*
 * A test helper that launches MainActivity under Robolectric, optionally with a link, and talks to
 * its state channel as the Dart side would. call sends a method call and idles the main looper so
 * the Reply is filled before it returns; value turns an error reply into an AssertionError. Calls
 * the app sends to Dart are recorded in received and never answered. The static helpers add a
 * widget and read its visible text, using AppHost.texts as the script host does.
 */
package ch.pelvivan.pelvivan_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tests' phone and Dart side: launches MainActivity and calls its state channel. */
final class Dart {
    static final String CHANNEL = "example.zz9zzz.mobile/state";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<MethodCall> received = new ArrayList<>();

    /** One answer of the platform. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Every outcome sets answered, so a Reply still unanswered after the looper idled means no
         * reply came.
         */
        boolean answered;
        Object value;
        String error;

        public void success(Object result) {
            answered = true;
            value = result;
        }

        public void error(String code, String message, Object details) {
            answered = true;
            // Only the error code is kept; the message and details are not.
            error = code;
        }

        public void notImplemented() {
            answered = true;
            // Stored as error text, so value() fails on it too.
            error = "not implemented";
        }
    }

    private Dart(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // any call is sent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Records each call to Dart; its result is never answered.
        messenger().setDartHandler(CHANNEL, (call, result) -> received.add(call));
    }

    static Dart launch() {
        return new Dart(null);
    }

    static Dart launch(String link) {
        return new Dart(link);
    }

    BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        messenger().send(CHANNEL, new MethodCall(method, arguments), reply);
        // Runs posted main-thread work so the reply has normally arrived on return; a reply posted
        // later leaves answered false.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The value of a call that must succeed. */
    Object value(String method, Object arguments) {
        Reply reply = call(method, arguments);
        // Checks error only, so a reply that never came returns null instead of failing.
        if (reply.error != null) {
            throw new AssertionError(method + " answered " + reply.error);
        }
        return reply.value;
    }

    /** Adds a home-screen widget, as the launcher does. */
    static int addWidget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(DxWidgetProvider.class, R.layout.dx_widget);
    }

    /** The visible texts of a widget, joined by "|". */
    static String widgetText(int id) {
        View root = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
        // Only visible TextViews, in child order, so a hidden line leaves no empty field between
        // the separators.
        return String.join("|", AppHost.texts(root, new ArrayList<>()));
    }

    /** The user answers the open document picker. */
    void pick(int resultCode, Uri file) {
        // A picker must be open: with nothing started for result, getNextStartedActivityForResult
        // returns null and this throws NullPointerException.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only RESULT_OK carries the file as data; any other code sends null data, as a cancelled
        // picker does.
        shadowOf(activity).receiveResult(picker, resultCode, resultCode == Activity.RESULT_OK ? new Intent().setData(file) : null);
    }
}
