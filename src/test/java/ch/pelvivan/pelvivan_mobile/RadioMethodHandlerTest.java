/*
 * Drives the platform-channel methods MainActivity answers for the Flutter side, through the Dart
 * helper that launches the activity and plays the Dart side over the stub messenger. It covers
 * state defaults and saving, Pro gating, notifications and their permission, the ADIF picker,
 * activation links, phone location, device binding hashes, app version, widget pinning and unknown
 * methods. notifications lists everything posted so far, and data unwraps the nested data map of a
 * loadState result.
 */
package ch.pelvivan.pelvivan_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PhoneGeocoder.class)
public class RadioMethodHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Map<?, ?> data(Object state) {
        return (Map<?, ?>) ((Map<?, ?>) state).get("data");
    }

    @Test
    public void loadStateGivesTheDefaults() {
        Map<?, ?> state = (Map<?, ?>) Dart.launch().value("loadState", null);
        assertEquals("N0CALL", state.get("callsign"));
        assertEquals("Lausanne", ((Map<?, ?>) state.get("location")).get("label"));
        // The value is compared as an Integer, so numbers in state keep their boxed type; a Long
        // or Double 174 would not be equal.
        assertEquals(174, data(state).get("sfi"));
        assertEquals("Lausanne meteo", data(state).get("weather"));
    }

    @Test
    public void isProOnlyWithALicenseKey() {
        Dart dart = Dart.launch();
        // A stored is_pro flag alone reads back false: Pro is reported only alongside a license
        // key, which saveState trims. Saving an empty key clears is_pro, which is shown by reading
        // it with default true.
        dart.activity.getStatePrefs().edit().putBoolean("is_pro", true).apply();
        assertEquals(false, ((Map<?, ?>) dart.value("loadState", null)).get("is_pro"));
        dart.value("saveState", Map.of("is_pro", true, "license_key", " KEY-1 "));
        Map<?, ?> state = (Map<?, ?>) dart.value("loadState", null);
        assertEquals(true, state.get("is_pro"));
        assertEquals("KEY-1", state.get("license_key"));
        dart.value("saveState", Map.of("license_key", ""));
        assertFalse(dart.activity.getStatePrefs().getBoolean("is_pro", true));
    }

    @Test
    public void saveStateKeepsValuesNotifiesLightningAndRedrawsTheWidget() {
        // Without this grant, notifying asks for the permission instead of posting.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        int widget = Dart.addWidget();
        Dart dart = Dart.launch();
        // sfi 182.7 is stored truncated to the Integer 182, not rounded to 183. kp "3,5" is parsed
        // with the comma as decimal point into the Double 3.5. The foudre alert posts one
        // notification on the pro alerts channel, and the widget is redrawn with the new SFI.
        dart.value("saveState", Map.of("callsign", "HB9XYZ", "data", Map.of("sfi", 182.7, "kp", "3,5", "alert", "Orage: foudre")));
        Map<?, ?> state = (Map<?, ?>) dart.value("loadState", null);
        assertEquals("HB9XYZ", state.get("callsign"));
        assertEquals(182, data(state).get("sfi"));
        assertEquals(3.5, data(state).get("kp"));
        Notification alert = notifications().get(0);
        assertEquals("zz9zzz_pro_alerts", alert.getChannelId());
        assertEquals("Alerte foudre N0CALL", alert.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Dart.widgetText(widget).contains("SFI 182"));
        // An alert without foudre posts nothing, so the count stays 1.
        dart.value("saveState", Map.of("data", Map.of("alert", "Calme")));
        assertEquals(1, notifications().size());
    }

    @Test
    public void saveStateKeepsStoredValuesForMissingAndBlankFields() {
        Dart dart = Dart.launch();
        dart.value("saveState", Map.of("callsign", "HB9XYZ", "location", Map.of("mode", "manual", "label", "Sion", "latitude", 46.2),
                "data", Map.of("weather", "Sion pluie", "muf", 21.5, "sn", 90, "xray", "M2.1")));
        // The second save sends blanks, "n/a", "many" and a latitude given as the string "47".
        // Each keeps the stored value, except callsign, where the empty string replaces HB9XYZ.
        // The xray field, left out entirely, is also kept.
        dart.value("saveState", Map.of("callsign", "", "location", Map.of("mode", " ", "label", "", "latitude", "47"),
                "data", Map.of("weather", "  ", "muf", "n/a", "sn", "many")));
        Map<?, ?> state = (Map<?, ?>) dart.value("loadState", null);
        Map<?, ?> location = (Map<?, ?>) state.get("location");
        assertEquals("", state.get("callsign"));
        assertEquals("manual", location.get("mode"));
        assertEquals("Sion", location.get("label"));
        // The latitude is compared at float precision, so a Double differing from 46.2 only beyond
        // float digits still passes.
        assertEquals(46.2f, ((Double) location.get("latitude")).floatValue(), 0);
        assertEquals("Sion pluie", data(state).get("weather"));
        assertEquals(21.5, data(state).get("muf"));
        assertEquals(90, data(state).get("sn"));
        assertEquals("M2.1", data(state).get("xray"));
    }

    @Test
    public void importAdifTextRepliesWithThePickedFileOnceAtATime() throws Exception {
        File file = File.createTempFile("log", ".adi");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<CALL:4>3Y0J <EOR>");
        Dart dart = Dart.launch();
        // The first call stays unanswered until the picker returns, and a second call meanwhile
        // fails at once with adif_busy. RESULT_OK answers with the file's text. RESULT_CANCELED
        // answers with null, and that answer frees the slot for the next import.
        Dart.Reply reply = dart.call("importAdifText", null);
        assertFalse(reply.answered);
        assertEquals("adif_busy", dart.call("importAdifText", null).error);
        dart.pick(Activity.RESULT_OK, Uri.fromFile(file));
        assertEquals("<CALL:4>3Y0J <EOR>", reply.value);
        Dart.Reply cancelled = dart.call("importAdifText", null);
        dart.pick(Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    @Test
    public void adifCacheKeepsTheText() {
        Dart dart = Dart.launch();
        // Before any save the cache is an empty string, not null. The JSON is stored and returned
        // as opaque text.
        assertEquals("", dart.value("loadAdifCache", null));
        dart.value("saveAdifCache", Map.of("text", "[{\"call\":\"3Y0J\"}]"));
        assertEquals("[{\"call\":\"3Y0J\"}]", dart.value("loadAdifCache", null));
    }

    @Test
    public void saveWidgetRareDxShowsItOnTheWidgetAndNotifies() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        int widget = Dart.addWidget();
        // This confirms the text is absent beforehand, so its later presence comes from
        // saveWidgetRareDx.
        assertFalse(Dart.widgetText(widget).contains("3Y0J"));
        Dart.launch().value("saveWidgetRareDx", Map.of("text", "3Y0J 20m CW"));
        assertTrue(Dart.widgetText(widget).contains("3Y0J 20m CW"));
        assertEquals("Rare DX Radar PRO", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void openExternalUrlOpensOnlyHttps() {
        Dart dart = Dart.launch();
        assertEquals(false, dart.value("openExternalUrl", Map.of("url", "http://example.org")));
        // getNextStartedActivity consumes each started intent, so the later check sees only the
        // https launch.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(true, dart.value("openExternalUrl", Map.of("url", "https://example.org/dx")));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/dx", view.getDataString());
    }

    @Test
    public void activationLinkIsKeptOnceAndPushedWhileRunning() {
        String token = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";
        // A 32-character t token from the launch link is given out once, then "". While running, a
        // 31-character t token is dropped. A 34-character token under the token parameter is
        // pushed once to Dart as activationLink and also kept for the next consume.
        Dart dart = Dart.launch("zz9zzz-dxwidget://activate?t=" + token);
        assertEquals(token, dart.value("consumeActivationToken", null));
        assertEquals("", dart.value("consumeActivationToken", null));
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zz9zzz-dxwidget://activate?t=" + token.substring(1))));
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zz9zzz-dxwidget://activate?token=" + token + "_x")));
        assertEquals(1, dart.received.size());
        assertEquals("activationLink", dart.received.get(0).method);
        assertEquals(Map.of("token", token + "_x"), dart.received.get(0).arguments);
        assertEquals(token + "_x", dart.value("consumeActivationToken", null));
    }

    @Test
    public void readPhoneLocationAsksPermissionThenGivesTheNewestFix() {
        Dart dart = Dart.launch();
        // Without permission the call returns null and requests location with code 73.
        assertNull(dart.value("readPhoneLocation", null));
        assertEquals(73, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The newer fix wins: the network fix at time 2000 beats gps at 1000, giving latitude
        // 46.9. Mode is still "gps" although the chosen fix came from the network provider.
        for (String provider : new String[]{"gps", "network"}) {
            Location fix = new Location(provider);
            fix.setLatitude(provider.equals("gps") ? 46.2 : 46.9);
            fix.setTime(provider.equals("gps") ? 1000 : 2000);
            shadowOf(locations).setLastKnownLocation(provider, fix);
        }
        AppHost.PhoneGeocoder.place = "Neuchatel";
        Map<?, ?> fix = (Map<?, ?>) dart.value("readPhoneLocation", null);
        assertEquals(46.9, fix.get("latitude"));
        assertEquals("Neuchatel", fix.get("label"));
        assertEquals("gps", fix.get("mode"));
    }

    @Test
    public void getSecurityBindingHashesTheDeviceAndIsBlankForThePlaceholderId() throws Exception {
        Dart dart = Dart.launch();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c8a1b2d4e6f70");
        Map<?, ?> binding = (Map<?, ?>) dart.value("getSecurityBinding", null);
        // hardware_hash_v2 is the SHA-256 hex of the prefix plus ANDROID_ID and five Build fields
        // joined by "|". The first proof hashes its own prefix plus ANDROID_ID alone. With the
        // rejected ANDROID_ID, the hash is blank and the proofs list is empty.
        String fingerprint = String.join("|", "5f3c8a1b2d4e6f70", Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.HARDWARE);
        assertEquals(MainActivity.sha256Hex("N0CALL-ANDROID-HW-V2|" + fingerprint), binding.get("hardware_hash_v2"));
        assertEquals(MainActivity.sha256Hex("N0CALL-ANDROID-PROOF-ID|5f3c8a1b2d4e6f70"), ((List<?>) binding.get("hardware_proofs")).get(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        binding = (Map<?, ?>) dart.value("getSecurityBinding", null);
        assertEquals("", binding.get("hardware_hash"));
        assertEquals(List.of(), binding.get("hardware_proofs"));
    }

    @Test
    public void getAppVersionGivesTheManifestVersion() {
        // build is a Long, so an Integer 130 would make the maps unequal.
        assertEquals(Map.of("version", "1.3.0", "build", 130L), Dart.launch().value("getAppVersion", null));
    }

    @Test
    public void pinHomeWidgetAsksTheLauncherWhenItCan() {
        Dart dart = Dart.launch();
        // Pinning is refused until the launcher reports support for it.
        assertEquals(false, dart.value("pinHomeWidget", null));
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        assertEquals(true, dart.value("pinHomeWidget", null));
    }

    @Test
    public void notifyProAlertPostsOncePerChannelIn30Minutes() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
        Dart dart = Dart.launch();
        // A HashMap lets the test remove and restore kind, which Map.of would reject.
        Map<String, Object> alert = new HashMap<>(Map.of("kind", "band", "title", "Ouverture", "text", "10m ouvert"));
        dart.value("notifyProAlert", alert);
        // The notification id is kind.hashCode(), and a missing kind falls back to "pro". A second
        // band alert inside 30 minutes posts nothing, so the same object stays.
        Notification first = shown.getNotification("band".hashCode());
        assertEquals("10m ouvert", first.extras.getString(Notification.EXTRA_TEXT));
        dart.value("notifyProAlert", alert);
        assertSame(first, shown.getNotification("band".hashCode()));
        alert.remove("kind");
        dart.value("notifyProAlert", alert);
        assertEquals("Ouverture", shown.getNotification("pro".hashCode()).extras.getString(Notification.EXTRA_TITLE));
        alert.put("kind", "band");
        // Backdating the band stamp by 1,800,000 ms (30 minutes) means at least 30 minutes have
        // passed when checked, so a new object is posted.
        dart.activity.getStatePrefs().edit().putLong("notify_band_at", System.currentTimeMillis() - 1_800_000L).apply();
        dart.value("notifyProAlert", alert);
        assertNotSame(first, shown.getNotification("band".hashCode()));
    }

    @Test
    public void notificationWithoutPermissionRequestsIt() {
        Dart dart = Dart.launch();
        dart.value("notifyProAlert", Map.of("text", "10m ouvert"));
        assertEquals(0, notifications().size());
        // The notification permission uses request code 74, distinct from location's 73.
        assertEquals(74, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // fetchSolarImage has no handler case, and it comes back as the error "not implemented".
        assertEquals("not implemented", Dart.launch().call("fetchSolarImage", null).error);
    }
}
