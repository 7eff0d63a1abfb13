/*
 * Hosts the Flutter UI and serves the native side of its state channel, which
 * configureFlutterEngine binds to a handler. The methods here manage the device id, an encrypted
 * license key, activation-link tokens, widget redraws, deduplicated notifications, reverse
 * geocoding, and the text behind a content URI returned by another activity. All persistent state
 * goes through the one private SharedPreferences file from getStatePrefs. The license key is
 * AES-GCM encrypted with a key held in the Android Keystore, and it is stored in plain form when
 * the keystore fails. Activation tokens from deep links are saved in preferences and, once the
 * channel exists, also pushed to Dart.
 */
package ch.pelvivan.pelvivan_mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import checks.ObjectEquality;

import functional.Mapper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import strings.NumberChecks;
import strings.RegexMatch;
import strings.StringMatchers;
import strings.StringUtil;
import strings.TextEncoding;

import streams.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import app.channel.RadioMethodHandler;
import app.channel.ValueFormatter;
import app.compat.Api26Impl;

import collections.CollectionJoiner;
import collections.ListUtil;

public final class MainActivity extends FlutterActivity {
    /**
     * Name of the MethodChannel created in configureFlutterEngine; the Dart side must use the same
     * name.
     */
    public final String stateChannelName;
    /**
     * Notification channel id; on API 26 and later every notification here is posted to it.
     */
    public final String alertChannelId;
    /**
     * Keystore alias of the license key's AES key; with another alias getOrCreateSecretKey makes a
     * new key, so stored ciphertext no longer decrypts and loadLicenseKey falls back to the plain
     * entry or "".
     */
    public final String keyAlias;
    /**
     * Marks an encrypted license value, stored as this prefix, the Base64 IV, a colon and the
     * Base64 ciphertext.
     */
    public final String ciphertextPrefix;
    /**
     * onActivityResult ignores results with any other request code.
     */
    public final int activityRequestCode;
    /**
     * Null until configureFlutterEngine runs; onNewIntent checks it before pushing a token.
     */
    public MethodChannel channel;
    /**
     * Reply awaiting the activity result; onActivityResult answers it once and clears it.
     */
    public MethodChannel.Result pendingResult;

    public MainActivity() {
        this.stateChannelName = "example.zz9zzz.mobile/state";
        this.alertChannelId = "zz9zzz_pro_alerts";
        this.keyAlias = "zz9zzz_mobile_license_v1";
        this.ciphertextPrefix = "v1:";
        this.activityRequestCode = 9127;
    }

    /**
     * Trims the label and returns fallback when it is blank. Example: "Phone GPS 2" with fallback
     * "Lausanne" leaves rest "2" and gives "Lausanne 2", while "Position GPS" leaves an empty rest
     * and gives "Lausanne". fallback must be non-null once a prefix matches, since isGpsLabel
     * lowercases it.
     */
    public static String resolveLocation(String value, String fallback) {
        String label = StringUtil.trim(value).toString();
        if (StringUtil.isBlank(label)) {
            return fallback;
        }
        Iterator<String> iterator = ListUtil.listOf(new String[]{"GPS telephone", "GPS t\u00e9l\u00e9phone", "Phone GPS",
                "Position GPS"}).iterator();
        String gpsPrefix;
        // Finds the first prefix for which StringMatchers.startsWith(label, prefix, true) holds;
        // gpsPrefix stays null when none does.
        do {
            if (!iterator.hasNext()) {
                gpsPrefix = null;
                break;
            }
            gpsPrefix = iterator.next();
        } while (!StringMatchers.startsWith(label, gpsPrefix, true));
        // Replace a generic GPS label by the fallback name, keeping any suffix
        if (gpsPrefix != null && !isGpsLabel(fallback)) {
            String rest = StringUtil.trim(label.substring(gpsPrefix.length())).toString();
            if (StringUtil.isBlank(rest)) {
                return fallback;
            }
            label = fallback + " " + rest;
        }
        return label;
    }

    /**
     * Numbers convert directly; any other value is scanned as text for the first signed decimal,
     * using comma or dot as separator. Example: "Temp -3,5 C" matches "-3,5", which is normalized
     * to "-3.5" and gives -3.5f; "1.234,5" stops at the comma and yields 1.234f. No match, or a
     * string that fails validation or parsing, returns fallback, and null is scanned as empty
     * text.
     */
    public static float parseNumber(Object value, float fallback) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        Pattern pattern = Pattern.compile("-?\\d+(?:[\\.,]\\d+)?");
        String text;
        if (value == null || (text = value.toString()) == null) {
            text = "";
        }
        Matcher matcher = pattern.matcher(text);
        boolean found = matcher.find(0);
        Float parsed = null;
        RegexMatch match;
        if (!found) {
            match = null;
        } else {
            match = new RegexMatch(matcher, text);
        }
        String normalized;
        if (match != null) {
            String group = match.matcher.group();
            normalized = group.replace(',', '.');
        } else {
            normalized = null;
        }
        if (normalized != null) {
            try {
                if (NumberChecks.isValidFloat(normalized)) {
                    parsed = Float.parseFloat(normalized);
                }
            } catch (NumberFormatException e) {
                // not a number: keep the fallback
            }
            if (parsed != null) {
                fallback = parsed;
            }
        }
        return fallback;
    }

    /**
     * Lowercases with Locale.ROOT and accepts the four generic labels exactly, or any of them
     * followed by a space and more text. So "Phone GPS 2" counts and "Phone GPS2" does not. label
     * must be non-null.
     */
    public static boolean isGpsLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.equals("gps telephone") || lower.equals("gps t\u00e9l\u00e9phone") || lower.equals("phone gps")
                || lower.equals("position gps") || StringMatchers.startsWith(lower, "gps telephone ", false)
                || StringMatchers.startsWith(lower, "gps t\u00e9l\u00e9phone ", false)
                || StringMatchers.startsWith(lower, "phone gps ", false)
                || StringMatchers.startsWith(lower, "position gps ", false);
    }

    /**
     * Hashes the UTF-8 bytes of value with SHA-256, then appends, in byte order, the text that
     * ValueFormatter(3) gives for each of the 32 digest bytes, with nothing between them.
     */
    public static String sha256Hex(String value) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = value.getBytes(TextEncoding.UTF_8);
        byte[] hash = messageDigest.digest(bytes);
        Mapper formatter = new ValueFormatter(3);
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int count = 0;
        for (byte b : hash) {
            if (++count > 1) {
                builder.append("");
            }
            builder.append((CharSequence) formatter.apply(b));
        }
        builder.append("");
        return builder.toString();
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel is kept in a field so onNewIntent can call into Dart later; incoming calls
        // go to RadioMethodHandler, which receives this activity.
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.stateChannelName);
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(new RadioMethodHandler(this));
    }

    /**
     * Prefers an id derived from the hardware: the Android id and build fields joined by "|",
     * hashed, cut to 24 characters, uppercased and prefixed "ANDROID-HW-". When such an id exists
     * it replaces the saved one. Without it a saved id is reused, and only when none is saved is a
     * random id made and stored.
     */
    public final String getOrCreateDeviceId() {
        SharedPreferences prefs = this.getStatePrefs();
        String existing = prefs.getString("device_id", "");
        if (existing == null) {
            existing = "";
        }

        String hardwareBased;
        try {
            String androidId = Settings.Secure.getString(this.getContentResolver(), "android_id");
            if (androidId == null) {
                androidId = "";
            }
            String profile = CollectionJoiner.joinToString(ListUtil.listOf(new String[]{androidId, Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE,
                    Build.HARDWARE}), "|", null, null, new ValueFormatter(4), 30);
            // A blank Android id, or this one excluded value, gives no hardware id, so the method
            // falls through to the saved or random id.
            if (!StringUtil.isBlank(androidId) && !androidId.equals("9774d56d682e549c")) {
                String digest = StringUtil.take(sha256Hex(profile), 24);
                Locale locale = Locale.ROOT;
                String shortDigest = digest.toUpperCase(locale);
                hardwareBased = "ANDROID-HW-".concat(shortDigest);
            } else {
                hardwareBased = "";
            }
        } catch (Exception e) {
            hardwareBased = "";
        }

        if (!StringUtil.isBlank(hardwareBased)) {
            // Example: a saved "ANDROID-1A2B..." from the random path differs and lacks the HW
            // prefix, so it moves to legacy_device_id while device_id takes the hardware id.
            if (!StringUtil.isBlank(existing) && !existing.equals(hardwareBased) && !StringMatchers.startsWith(existing, "ANDROID-HW-", false)) {
                prefs.edit().putString("legacy_device_id", existing).putString("device_id", hardwareBased).apply();
                return hardwareBased;
            }
            // A differing saved id that already has the HW prefix is overwritten without being
            // kept.
            if (!existing.equals(hardwareBased)) {
                prefs.edit().putString("device_id", hardwareBased).apply();
            }
            return hardwareBased;
        }
        if (!StringUtil.isBlank(existing)) {
            return existing;
        }
        // Example: 123e4567-e89b-12d3-a456-426614174000 loses its dashes, is cut to 16 characters
        // and uppercased, giving ANDROID-123E4567E89B12D3.
        String rand = UUID.randomUUID().toString();
        String shortened = StringUtil.take(StringMatchers.replace(rand, "-", ""), 16);
        Locale locale = Locale.ROOT;
        String shortRand = shortened.toUpperCase(locale);
        String legacy = "ANDROID-".concat(shortRand);
        prefs.edit().putString("device_id", legacy).apply();
        return legacy;
    }

    /**
     * A blank request becomes "Lausanne". Geocoding is tried only when source is exactly "gps" and
     * the name is a generic GPS label. reverseGeocode returns "Position GPS" on failure, which
     * isGpsLabel accepts, so the requested label then stands. source must be non-null.
     */
    public final String resolveLocationName(String requested, String source, double lat, double lon) {
        String safe = StringUtil.trim(requested).toString();
        if (StringUtil.isBlank(safe)) {
            safe = "Lausanne";
        }
        if (source.equals("gps") && isGpsLabel(safe)) {
            String geocoded = this.reverseGeocode(lat, lon);
            if (!isGpsLabel(geocoded)) {
                return geocoded;
            }
        }

        return safe;
    }

    /**
     * Accepts only VIEW intents whose URI has the app's deep-link scheme and the host "activate",
     * both compared ignoring case. The token comes from query parameter t, or from token when t is
     * absent. After trimming it must be 32 to 160 letters, digits, underscores or hyphens. A valid
     * token is saved as pending_activation_token and returned. In every other case "" comes back
     * and an earlier pending token is left as it is.
     */
    public final String captureActivationToken(Intent intent) {
        boolean isView = ObjectEquality.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.VIEW");
        String token = "";
        if (isView) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null ? scheme.equalsIgnoreCase("zz9zzz-dxwidget") : false) {
                    String host = uri.getHost();
                    if (host != null ? host.equalsIgnoreCase("activate") : false) {
                        String value = uri.getQueryParameter("t");
                        if (value == null) {
                            value = uri.getQueryParameter("token");
                            if (value == null) {
                                value = "";
                            }
                        }

                        String trimmed = StringUtil.trim(value).toString();
                        Pattern pattern = Pattern.compile("^[A-Za-z0-9_-]{32,160}$");
                        if (pattern.matcher(trimmed).matches()) {
                            token = trimmed;
                        }
                    }
                }
            }
        }

        if (!StringUtil.isBlank(token)) {
            this.getStatePrefs().edit().putString("pending_activation_token", token).apply();
        }
        return token;
    }

    /**
     * Decodes the two parts after the prefix as IV and ciphertext and decrypts them with AES-GCM
     * and a 128-bit tag. Base64 flag 2 is NO_WRAP and Cipher mode 2 is DECRYPT_MODE. A wrong
     * format, a missing key, bad Base64 or a failed tag check gives "", which falls to the plain
     * license_key entry.
     */
    public final String loadLicenseKey() {
        SharedPreferences prefs = this.getStatePrefs();
        String plain = "";
        String stored = prefs.getString("license_key_secure", "");
        if (stored == null) {
            stored = "";
        }

        String prefix = this.ciphertextPrefix;
        String clear;
        if (StringMatchers.startsWith(stored, prefix, false)) {
            List parts = StringUtil.split(StringMatchers.startsWith(stored, prefix, false) ? stored.substring(prefix.length()) : stored, new String[]{":"}, 2);
            if (parts.size() == 2) {
                SecretKey key = this.getOrCreateSecretKey();
                if (key != null) {
                    try {
                        byte[] iv = Base64.decode((String) parts.get(0), 2);
                        byte[] cipherText = Base64.decode((String) parts.get(1), 2);
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(2, key, new GCMParameterSpec(128, iv));
                        byte[] clearBytes = cipher.doFinal(cipherText);
                        clear = new String(clearBytes, TextEncoding.UTF_8);
                    } catch (Exception e) {
                        clear = "";
                    }
                } else {
                    clear = "";
                }
            } else {
                clear = "";
            }
        } else {
            clear = "";
        }

        // Blank decrypted text is treated the same as a failed decryption.
        if (StringUtil.isBlank(clear)) {
            clear = null;
        }
        if (clear != null) {
            return clear;
        }
        // Migrate a key stored in clear text by older versions
        String legacy = this.getStatePrefs().getString("license_key", "");
        if (legacy != null) {
            plain = legacy;
        }
        if (!StringUtil.isBlank(plain)) {
            // Re-saving encrypts the plain value and removes the plain entry when the keystore
            // works; otherwise it is written back in plain form.
            this.saveLicenseKey(plain);
        }
        return plain;
    }

    /**
     * Trims the key, and a blank one removes both stored forms. Otherwise it encrypts with
     * ENCRYPT_MODE (1), and the IV is read back from cipher.getIV() because the key requires
     * randomized encryption. If the key is missing or encryption throws, the key is stored plain
     * instead. Each write removes the other entry, so at most one form remains after every call.
     */
    public final void saveLicenseKey(String key) {
        String clean = StringUtil.trim(key).toString();
        SharedPreferences.Editor editor = this.getStatePrefs().edit();
        if (StringUtil.isBlank(clean)) {
            editor.remove("license_key_secure").remove("license_key").apply();
        } else {
            SecretKey secretKey = this.getOrCreateSecretKey();
            String encrypted = "";
            if (secretKey != null) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(1, secretKey);
                    String ivText = Base64.encodeToString(cipher.getIV(), 2);
                    byte[] clearBytes = clean.getBytes(TextEncoding.UTF_8);
                    String cipherText = Base64.encodeToString(cipher.doFinal(clearBytes), 2);
                    encrypted = this.ciphertextPrefix + ivText + ":" + cipherText;
                } catch (Exception e) {
                    encrypted = "";
                }
            }

            if (!StringUtil.isBlank(encrypted)) {
                editor.putString("license_key_secure", encrypted).remove("license_key").apply();
            } else {
                editor.putString("license_key", clean).remove("license_key_secure").apply();
            }
        }

    }

    /**
     * Redraws the placed widgets of DxWidgetProvider and does nothing when none are placed; the
     * fourth argument is false here, whereas the provider passes true.
     */
    public final void refreshWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] ids = manager.getAppWidgetIds(new ComponentName(this, DxWidgetProvider.class));
        if (ids.length == 0) {
            return;
        }
        DxWidgetUpdater.updateWidgets(this, manager, ids, false);
    }

    /**
     * Blank messages are dropped. On API 33 and later without POST_NOTIFICATIONS, it requests the
     * permission with code 74 and returns, so this message is neither shown nor recorded. The
     * duplicate check compares "channel|body" with the last value stored for that channel, so the
     * same body on another channel still shows.
     */
    public final void showNotification(String channel, String title, String message) {
        String body = StringUtil.trim(message).toString();
        if (!StringUtil.isBlank(body)) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.TIRAMISU && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 74);
                return;
            }
            long now = System.currentTimeMillis();
            String digest = channel + "|" + body;
            SharedPreferences prefs = this.getStatePrefs();
            String lastDigest = prefs.getString("notify_" + channel + "_key", "");
            if (lastDigest == null) {
                lastDigest = "";
            }

            long lastAt = prefs.getLong("notify_" + channel + "_at", 0L);
            // Same message within 30 minutes is not shown again
            if (!digest.equals(lastDigest) || now - lastAt >= 1800000L) {
                // Digest and time are recorded before posting, so the 1,800,000 ms window counts
                // from the last copy shown.
                prefs.edit().putString("notify_" + channel + "_key", digest).putLong("notify_" + channel + "_at", now).apply();
                NotificationManager manager = (NotificationManager) this.getSystemService("notification");
                // The channel is created before every post on API 26 and later, so it exists
                // before the builder and notify use its id.
                if (sdk >= Build.VERSION_CODES.O) {
                    Api26Impl.prepareChannel();
                    NotificationChannel alertChannel = Api26Impl.createAlertChannel(this.alertChannelId);
                    Api26Impl.configureAlertChannel(alertChannel);
                    manager.createNotificationChannel(alertChannel);
                }

                Intent launchIntent = new Intent(this, MainActivity.class);
                // Request code and notification id both use channel.hashCode(), so a newer message
                // on a channel replaces the one shown and its tap intent; channel must be
                // non-null.
                PendingIntent contentIntent = PendingIntent.getActivity(this, channel.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The collapsed text is cut to 120 characters, and the expanded big-text style
                // shows the full body.
                Notification notification = (sdk >= Build.VERSION_CODES.O ? Api26Impl.createBuilder(this, this.alertChannelId) : new Notification.Builder(this))
                        .setSmallIcon(android.R.drawable.stat_sys_warning).setColor(-32001).setContentTitle(title)
                        .setContentText(StringUtil.take(body, 120)).setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(contentIntent).setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).build();
                manager.notify(channel.hashCode(), notification);
            }
        }
    }

    /**
     * Device id, license, tokens and notification history all live in this one private preferences
     * file.
     */
    public final SharedPreferences getStatePrefs() {
        return this.getSharedPreferences("zz9zzz_mobile_state", Context.MODE_PRIVATE);
    }

    /**
     * Asks Geocoder for at most one address and takes the first non-blank of locality,
     * sub-locality and admin area, trimmed. No result, no such field, or any exception returns
     * "Position GPS", a label that isGpsLabel recognizes.
     */
    public final String reverseGeocode(double lat, double lon) {
        try {
            List<Address> results = new Geocoder(this, Locale.getDefault()).getFromLocation(lat, lon, 1);
            String name = null;
            Address address;
            if (results != null) {
                address = results.isEmpty() ? null : results.get(0);
            } else {
                address = null;
            }
            Iterator<String> iterator = ListUtil.listOf(new String[]{address != null ? address.getLocality() : null,
                    address != null ? address.getSubLocality() : null, address != null ? address.getAdminArea() : null})
                    .iterator();
            String first;
            do {
                if (!iterator.hasNext()) {
                    first = null;
                    break;
                }
                first = iterator.next();
            } while (first == null || StringUtil.isBlank(first));
            if (first != null) {
                name = StringUtil.trim(first).toString();
            }
            if (name == null) {
                return "Position GPS";
            }
            return name;
        } catch (Exception e) {
            // geocoder unavailable or failed
        }
        return "Position GPS";
    }

    /**
     * Returns the AES key under keyAlias from the Android Keystore. On first use it creates one
     * for encrypt and decrypt (purpose 3 is PURPOSE_ENCRYPT | PURPOSE_DECRYPT), with GCM, no
     * padding and randomized encryption required. Any keystore failure returns null, which both
     * license methods treat as no encryption available.
     */
    public final SecretKey getOrCreateSecretKey() {
        String alias = this.keyAlias;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore instance must be loaded with null before it can be queried.
            keyStore.load(null);
            Key existing = keyStore.getKey(alias, null);
            SecretKey secretKey;
            if (existing instanceof SecretKey) {
                secretKey = (SecretKey) existing;
            } else {
                secretKey = null;
            }

            if (secretKey != null) {
                return secretKey;
            }

            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder(alias, 3)).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build();
            generator.init(spec);
            return generator.generateKey();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The token is only saved here; unlike onNewIntent, nothing is pushed over the channel.
        this.captureActivationToken(this.getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        this.setIntent(intent);
        String token = this.captureActivationToken(intent);
        if (!StringUtil.isBlank(token)) {
            MethodChannel methodChannel = this.channel;
            if (methodChannel != null) {
                // Dart receives activationLink with a map holding the token, and the token also
                // stays saved as pending.
                Map map = Collections.singletonMap("token", token);
                methodChannel.invokeMethod("activationLink", map);
            }
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.activityRequestCode) {
            MethodChannel.Result result = this.pendingResult;
            if (result != null) {
                this.pendingResult = null;
                Uri uri = data != null ? data.getData() : null;
                // A cancel or missing URI answers null.
                if (resultCode == RESULT_OK && uri != null) {
                    String text;
                    try {
                        InputStream stream = this.getContentResolver().openInputStream(uri);
                        if (stream != null) {
                            try {
                                text = IoUtils.readText(new BufferedReader(new InputStreamReader(stream)));
                            } catch (Throwable error) {
                                // Closes the stream through IoUtils.closeFinally with the read
                                // error, then rethrows that error to the outer handler.
                                IoUtils.closeFinally(stream, error);
                                throw error;
                            }
                            stream.close();
                        } else {
                            text = null;
                        }
                    } catch (Exception e) {
                        result.error("adif_read_failed", e.getMessage(), null);
                        return;
                    }

                    // A failure of the success reply is reported with the same error code.
                    try {
                        result.success(text);
                    } catch (Exception e) {
                        result.error("adif_read_failed", e.getMessage(), null);
                    }

                } else {
                    result.success(null);
                }
            }
        }
    }
}
