/*
 * Tests MainActivity's license-key storage, device-id choice, number parsing and location
 * labelling. Each test instance builds a fully set-up activity and holds its state
 * SharedPreferences, so assertions read exactly what the activity stored. The PhoneGeocoder shadow
 * lets a test choose the place name it yields by setting its static place field.
 */
package ch.pelvivan.pelvivan_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PhoneGeocoder.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final SharedPreferences prefs = activity.getStatePrefs();

    @Test
    public void licenseKeyIsKeptEncryptedWithAClearFallback() {
        // Without an AndroidKeyStore provider the trimmed key is stored in clear. Once the
        // provider is added, loading migrates it to a v1: encrypted value and drops the clear
        // copy. A v1: value that cannot be decrypted makes loading fall back to license_key.
        // Saving a blank key removes both entries.
        activity.saveLicenseKey(" KEY-1 ");
        assertEquals("KEY-1", prefs.getString("license_key", null));
        assertFalse(prefs.contains("license_key_secure"));
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            assertEquals("KEY-1", activity.loadLicenseKey());
            assertTrue(prefs.getString("license_key_secure", "").startsWith("v1:"));
            assertFalse(prefs.contains("license_key"));
            assertEquals("KEY-1", activity.loadLicenseKey());
            prefs.edit().putString("license_key_secure", "v1:AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAA==").putString("license_key", "KEY-2").apply();
            assertEquals("KEY-2", activity.loadLicenseKey());
            activity.saveLicenseKey(" ");
            assertFalse(prefs.contains("license_key_secure") || prefs.contains("license_key"));
        } finally {
            // Security providers are JVM-wide, so leaving it installed would change other tests.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void deviceIdComesFromTheHardwareAndKeepsTheLegacyId() {
        // With the ANDROID_ID value the code rejects, a random ANDROID- id of 16 hex digits is
        // made and kept. With a usable ANDROID_ID the id becomes ANDROID-HW- plus 24 hex digits,
        // and the earlier random id is moved to legacy_device_id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String random = activity.getOrCreateDeviceId();
        assertTrue(random, random.matches("ANDROID-[0-9A-F]{16}"));
        assertEquals(random, activity.getOrCreateDeviceId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c8a1b2d4e6f70");
        String hardware = activity.getOrCreateDeviceId();
        assertTrue(hardware, hardware.matches("ANDROID-HW-[0-9A-F]{24}"));
        assertEquals(random, prefs.getString("legacy_device_id", ""));
        assertEquals(hardware, prefs.getString("device_id", ""));
    }

    @Test
    public void parseNumberTakesTheFirstNumberWithACommaOrTheFallback() {
        // The first number in the text is read with the comma as decimal point, keeping the sign:
        // "approx. -3,5 dB" gives -3.5. Text with no number gives the fallback, and a numeric
        // argument is converted as is.
        assertEquals(-3.5f, MainActivity.parseNumber("approx. -3,5 dB", 9f), 0);
        assertEquals(9f, MainActivity.parseNumber("n/a", 9f), 0);
        assertEquals(2.25f, MainActivity.parseNumber(2.25, 9f), 0);
    }

    @Test
    public void gpsLabelsGiveWayToThePlaceName() {
        // A GPS label is replaced by the place, keeping a trailing word ("GPS telephone Nord" to
        // "Lausanne Nord"). A blank label gives the place. When the place is itself a GPS label,
        // the original label stays.
        assertEquals("Lausanne Nord", MainActivity.resolveLocation("GPS telephone Nord", "Lausanne"));
        assertEquals("Lausanne", MainActivity.resolveLocation("Phone GPS", "Lausanne"));
        assertEquals("Lausanne", MainActivity.resolveLocation(" ", "Lausanne"));
        assertEquals("Phone GPS", MainActivity.resolveLocation("Phone GPS", "Position GPS"));
        assertTrue(MainActivity.isGpsLabel("Position GPS est"));
        assertFalse(MainActivity.isGpsLabel("gps telephonex"));
        AppHost.PhoneGeocoder.place = null;
        // In gps mode the geocoded place replaces the label; with no place, the trimmed label
        // stays. In manual mode the label is kept unless blank, which gives the default Lausanne.
        assertEquals("Phone GPS", activity.resolveLocationName(" Phone GPS ", "gps", 46.2, 6.1));
        AppHost.PhoneGeocoder.place = "Geneve";
        assertEquals("Geneve", activity.resolveLocationName("Phone GPS", "gps", 46.2, 6.1));
        assertEquals("Phone GPS", activity.resolveLocationName("Phone GPS", "manual", 46.2, 6.1));
        assertEquals("Lausanne", activity.resolveLocationName(" ", "manual", 46.2, 6.1));
    }
}
