/*
 * Connects a Flutter method channel to an Android activity. onMethodCall switches on the method
 * name and answers through the MethodChannel.Result, or calls notImplemented for a null or unknown
 * name. App state lives in the activity's state SharedPreferences. loadState reads it into nested
 * location, layout and data maps with defaults, and saveState merges a caller map over the stored
 * values, writes them in one editor apply, then refreshes widgets. Other branches launch a
 * document picker, open https links, read the newest last-known location, build hashed device
 * bindings, report the app version and request a pinned widget.
 */
package app.channel;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import ch.pelvivan.pelvivan_mobile.DxWidgetProvider;
import ch.pelvivan.pelvivan_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.compat.Api26Impl;

import collections.CollectionJoiner;
import collections.EmptyList;
import collections.EmptyMap;
import collections.ListUtil;
import collections.MapBuilder;
import strings.StringMatchers;
import strings.StringUtil;
import tuple.KeyValue;
import ui.ViewFilter;

/**
 * One untyped target serves both interfaces: as a ViewFilter it is read as an array of classes,
 * and as a method call handler it is read as the MainActivity whose preferences, notifications and
 * widgets each branch uses.
 */
public final class RadioMethodHandler implements MethodChannel.MethodCallHandler, ViewFilter {

    /**
     * Cast on every use to the type the calling method needs, so a target of any other type fails
     * with ClassCastException at that call, not at construction.
     */
    public final Object target;

    public RadioMethodHandler(Object target) {
        this.target = target;
    }

    @Override
    public final boolean isInstanceOfAny(View view) {
        // Returns true at the first class the view is an instance of; an empty array gives false,
        // and so does a null view, because Class.isInstance returns false for null.
        for (Class<?> cls : (Class[]) this.target) {
            if (cls.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Every branch below goes through this activity, so the handler can only be used with a
        // MainActivity target.
        MainActivity activity = (MainActivity) this.target;
        String method = methodCall.method;
        // A switch on a null String throws NullPointerException, so a call without a method name
        // is answered as not implemented before the switch is reached.
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "loadState": {
                SharedPreferences prefs = activity.getStatePrefs();
                String licenseKey = activity.loadLicenseKey();
                // Pro is reported only when a non-blank license key exists and the stored flag is
                // true; a stored flag of true with a blank key gives false, and saveState stores
                // the flag under the same rule.
                boolean zIsPro = !StringUtil.isBlank(licenseKey) && prefs.getBoolean("is_pro", false);
                // The null checks here and below keep each value non-null, so the maps sent to
                // Flutter and the strings passed to the activity always hold a string.
                String modeValue = prefs.getString("location_mode", "manual");
                if (modeValue == null) {
                    modeValue = "manual";
                }
                // Coordinates are stored as floats and widened to double for the reply; the
                // defaults match those saveState uses, so a first load and a save without location
                // agree.
                double lat = prefs.getFloat("location_latitude", 46.5197f);
                double lon = prefs.getFloat("location_longitude", 6.6323f);
                String labelValue = prefs.getString("location_label", "Lausanne");
                String placeLabel = activity.resolveLocationName(labelValue != null ? labelValue : "Lausanne", modeValue, lat, lon);
                // The weather default is built from the resolved place label, so with placeLabel
                // "Geneva" and nothing stored it becomes "Geneva meteo".
                String weatherValue = prefs.getString("weather", placeLabel.concat(" meteo"));
                if (weatherValue == null) {
                    weatherValue = placeLabel.concat(" meteo");
                }
                String weatherLabel = MainActivity.resolveLocation(weatherValue, placeLabel);

                // Keys and nesting mirror what saveState reads back, so a map loaded here can be
                // returned unchanged to saveState; device_id comes from getOrCreateDeviceId, not
                // from a stored value, and the float readings kp, muf and fof2 are boxed as
                // Double.
                result.success(MapBuilder.of(
                 new KeyValue("callsign", prefs.getString("callsign", "N0CALL")),
                 new KeyValue("device_id", activity.getOrCreateDeviceId()),
                 new KeyValue("legacy_device_id", prefs.getString("legacy_device_id", "")),
                 new KeyValue("is_french", prefs.getBoolean("is_french", true)),
                 new KeyValue("is_pro", zIsPro),
                 new KeyValue("license_key", licenseKey),
                 new KeyValue("license_message", prefs.getString("license_message", "")),
                 new KeyValue("telemetry_install_sent", prefs.getBoolean("telemetry_install_sent", false)),
                 new KeyValue("last_refresh_utc", prefs.getString("last_refresh_utc", "")),
                 new KeyValue("location", MapBuilder.of(
                  new KeyValue("mode", modeValue),
                  new KeyValue("label", placeLabel),
                  new KeyValue("latitude", lat),
                  new KeyValue("longitude", lon))),
                 new KeyValue("layout", MapBuilder.of(
                  new KeyValue("show_widget_preview", prefs.getBoolean("show_widget_preview", true)),
                  new KeyValue("show_pro_tools", prefs.getBoolean("show_pro_tools", true)),
                  new KeyValue("show_band_plan", prefs.getBoolean("show_band_plan", true)),
                  new KeyValue("show_radio_links", prefs.getBoolean("show_radio_links", true)))),
                 new KeyValue("data", MapBuilder.of(
                  new KeyValue("sfi", prefs.getInt("sfi", 174)),
                  new KeyValue("sn", prefs.getInt("sn", 118)),
                  new KeyValue("kp", Double.valueOf((double) prefs.getFloat("kp", 2.0f))),
                  new KeyValue("a_index", prefs.getInt("a_index", 7)),
                  new KeyValue("xray", prefs.getString("xray", "C1.0")),
                  new KeyValue("hf_global", prefs.getString("hf_global", "BON")),
                  new KeyValue("hf_color", prefs.getString("hf_color", "#46f2bd")),
                  new KeyValue("muf", Double.valueOf((double) prefs.getFloat("muf", 28.0f))),
                  new KeyValue("muf_estimated", prefs.getBoolean("muf_estimated", true)),
                  new KeyValue("muf_source", prefs.getString("muf_source", "QTH model")),
                  new KeyValue("muf_station", prefs.getString("muf_station", "")),
                  new KeyValue("muf_distance_km", prefs.getInt("muf_distance_km", 0)),
                  new KeyValue("fof2", Double.valueOf((double) prefs.getFloat("fof2", 0.0f))),
                  new KeyValue("weather", weatherLabel),
                  new KeyValue("best_bands", prefs.getString("best_bands", "20m / 17m")),
                  new KeyValue("condition", prefs.getString("condition", "HF BON")),
                  new KeyValue("alert", prefs.getString("alert", "Calme")),
                  new KeyValue("noise", prefs.getString("noise", "Faible")),
                  new KeyValue("updated_utc", prefs.getString("updated_utc", "")),
                  new KeyValue("band_summary", prefs.getString("band_summary", "")),
                  new KeyValue("widget_rare_dx", prefs.getString("widget_rare_dx", ""))))));
                break;
            }
            case "saveState": {
                Object arguments = methodCall.arguments;
                // Arguments that are not a map, including null, are treated as an empty map, so
                // every field then falls back to its stored value and the save rewrites the
                // current state.
                Map state = arguments instanceof Map ? (Map) arguments : null;
                if (state == null) {
                    state = EmptyMap.INSTANCE;
                }
                SharedPreferences prefs = activity.getStatePrefs();
                // Each nested section is null when missing or not a map, and every lookup below
                // checks for null before reading from it.
                Object dataValue = state.get("data");
                Map data = dataValue instanceof Map ? (Map) dataValue : null;
                Object locationValue = state.get("location");
                Map locationMap = locationValue instanceof Map ? (Map) locationValue : null;
                Object layoutValue = state.get("layout");
                Map layout = layoutValue instanceof Map ? (Map) layoutValue : null;

                // Any non-null value is accepted through toString, and unlike mode, label and
                // weather a blank alert is kept as given; it is resolved first because the
                // notification check after the write uses it.
                Object alertValue = data != null ? data.get("alert") : null;
                String alert = alertValue != null ? alertValue.toString() : null;
                if (alert == null) {
                    alert = prefs.getString("alert", "Calme");
                }
                if (alert == null) {
                    alert = "Calme";
                }

                // Blank values from the caller fall back to the stored ones
                Object modeValue = locationMap != null ? locationMap.get("mode") : null;
                String mode = modeValue != null ? modeValue.toString() : null;
                if (mode != null && StringUtil.isBlank(mode)) {
                    mode = null;
                }
                if (mode == null) {
                    mode = prefs.getString("location_mode", "manual");
                }
                if (mode == null) {
                    mode = "manual";
                }

                // Only a Number is accepted, so a latitude sent as the string "46.5" is ignored
                // and the stored value kept; floatValue narrows a double such as 46.519712345 to
                // float precision.
                Object latitudeValue = locationMap != null ? locationMap.get("latitude") : null;
                Number latitudeNumber = latitudeValue instanceof Number ? (Number) latitudeValue : null;
                float latitude = latitudeNumber != null ? latitudeNumber.floatValue() : prefs.getFloat("location_latitude", 46.5197f);
                Object longitudeValue = locationMap != null ? locationMap.get("longitude") : null;
                Number longitudeNumber = longitudeValue instanceof Number ? (Number) longitudeValue : null;
                float longitude = longitudeNumber != null ? longitudeNumber.floatValue() : prefs.getFloat("location_longitude", 6.6323f);

                Object labelValue = locationMap != null ? locationMap.get("label") : null;
                String label = labelValue != null ? labelValue.toString() : null;
                if (label != null && StringUtil.isBlank(label)) {
                    label = null;
                }
                if (label == null) {
                    String storedLabel = prefs.getString("location_label", "Lausanne");
                    label = storedLabel != null ? storedLabel : "Lausanne";
                }
                // The resolved name, not the raw label, is what gets written to location_label and
                // used for the weather default.
                String placeLabel = activity.resolveLocationName(label, mode, latitude, longitude);

                Object weatherValue = data != null ? data.get("weather") : null;
                String weather = weatherValue != null ? weatherValue.toString() : null;
                if (weather != null && StringUtil.isBlank(weather)) {
                    weather = null;
                }
                if (weather == null) {
                    String storedWeather = prefs.getString("weather", placeLabel.concat(" meteo"));
                    weather = storedWeather != null ? storedWeather : placeLabel.concat(" meteo");
                }
                // The resolved weather label, not the raw caller value, is what the editor stores
                // under weather.
                String weatherLabel = MainActivity.resolveLocation(weather, placeLabel);

                String licenseKey2;
                // Presence of the key, not its value, decides: a present key with a null value
                // clears the license to "", a value like " ABC " is trimmed to "ABC", and both are
                // saved through the activity; an absent key keeps the current license.
                if (state.containsKey("license_key")) {
                    Object licenseValue = state.get("license_key");
                    licenseKey2 = licenseValue != null ? StringUtil.trim(licenseValue.toString()).toString() : null;
                    if (licenseKey2 == null) {
                        licenseKey2 = "";
                    }
                    activity.saveLicenseKey(licenseKey2);
                } else {
                    licenseKey2 = activity.loadLicenseKey();
                }

                Object isProValue = state.get("is_pro");
                Boolean isPro = isProValue instanceof Boolean ? (Boolean) isProValue : null;
                // A non-Boolean is_pro is ignored in favour of the stored flag; the value is
                // combined with the license key only when written.
                boolean zBooleanValue = isPro != null ? isPro.booleanValue() : prefs.getBoolean("is_pro", false);

                // All writes go into this single editor and become visible together at the apply
                // after band_summary.
                SharedPreferences.Editor editor = prefs.edit();

                Object callsignValue = state.get("callsign");
                // Callsign and the other plain strings below take any non-null value as given, so
                // an empty string from the caller overwrites the stored one; only a missing or
                // null value falls back.
                String callsign = callsignValue != null ? callsignValue.toString() : null;
                if (callsign == null) {
                    callsign = prefs.getString("callsign", "N0CALL");
                }
                if (callsign == null) {
                    callsign = "N0CALL";
                }
                // The caller's device_id is ignored; the stored id is always rewritten from
                // getOrCreateDeviceId.
                editor.putString("callsign", callsign).putString("device_id", activity.getOrCreateDeviceId());

                Object legacyIdValue = state.get("legacy_device_id");
                String legacyDeviceId = legacyIdValue != null ? legacyIdValue.toString() : null;
                if (legacyDeviceId == null) {
                    legacyDeviceId = prefs.getString("legacy_device_id", "");
                }
                if (legacyDeviceId == null) {
                    legacyDeviceId = "";
                }
                editor.putString("legacy_device_id", legacyDeviceId);

                Object isFrenchValue = state.get("is_french");
                Boolean isFrench = isFrenchValue instanceof Boolean ? (Boolean) isFrenchValue : null;
                // is_pro is stored true only when the requested or stored flag is true and the
                // resolved license key is non-blank, so clearing the license also clears pro.
                editor.putBoolean("is_french", isFrench != null ? isFrench.booleanValue() : prefs.getBoolean("is_french", true))
                        .putBoolean("is_pro", zBooleanValue && !StringUtil.isBlank(licenseKey2));

                Object licenseMessageValue = state.get("license_message");
                String licenseMessage = licenseMessageValue != null ? licenseMessageValue.toString() : null;
                if (licenseMessage == null) {
                    licenseMessage = prefs.getString("license_message", "");
                }
                if (licenseMessage == null) {
                    licenseMessage = "";
                }
                editor.putString("license_message", licenseMessage);

                Object telemetryValue = state.get("telemetry_install_sent");
                Boolean telemetrySent = telemetryValue instanceof Boolean ? (Boolean) telemetryValue : null;
                editor.putBoolean("telemetry_install_sent", telemetrySent != null ? telemetrySent.booleanValue() : prefs.getBoolean("telemetry_install_sent", false));

                Object lastRefreshValue = state.get("last_refresh_utc");
                String lastRefresh = lastRefreshValue != null ? lastRefreshValue.toString() : null;
                if (lastRefresh == null) {
                    lastRefresh = prefs.getString("last_refresh_utc", "");
                }
                if (lastRefresh == null) {
                    lastRefresh = "";
                }
                // Location is written from the values resolved above, with the label already
                // passed through resolveLocationName.
                editor.putString("last_refresh_utc", lastRefresh)
                        .putString("location_mode", mode)
                        .putString("location_label", placeLabel)
                        .putFloat("location_latitude", latitude)
                        .putFloat("location_longitude", longitude);

                // Layout flags accept only real Booleans; any other type, or a missing layout map,
                // keeps the stored flag, which defaults to true.
                Object widgetPreviewValue = layout != null ? layout.get("show_widget_preview") : null;
                Boolean widgetPreview = widgetPreviewValue instanceof Boolean ? (Boolean) widgetPreviewValue : null;
                editor.putBoolean("show_widget_preview", widgetPreview != null ? widgetPreview.booleanValue() : prefs.getBoolean("show_widget_preview", true));
                Object proToolsValue = layout != null ? layout.get("show_pro_tools") : null;
                Boolean proTools = proToolsValue instanceof Boolean ? (Boolean) proToolsValue : null;
                editor.putBoolean("show_pro_tools", proTools != null ? proTools.booleanValue() : prefs.getBoolean("show_pro_tools", true));
                Object bandPlanValue = layout != null ? layout.get("show_band_plan") : null;
                Boolean bandPlan = bandPlanValue instanceof Boolean ? (Boolean) bandPlanValue : null;
                editor.putBoolean("show_band_plan", bandPlan != null ? bandPlan.booleanValue() : prefs.getBoolean("show_band_plan", true));
                Object radioLinksValue = layout != null ? layout.get("show_radio_links") : null;
                Boolean radioLinks = radioLinksValue instanceof Boolean ? (Boolean) radioLinksValue : null;
                editor.putBoolean("show_radio_links", radioLinks != null ? radioLinks.booleanValue() : prefs.getBoolean("show_radio_links", true));

                Object sfiValue = data != null ? data.get("sfi") : null;
                Number sfi = sfiValue instanceof Number ? (Number) sfiValue : null;
                // Numbers are truncated by intValue, so an sfi of 174.9 is stored as 174; kp, muf
                // and fof2 instead go through parseNumber with the stored float as the fallback.
                editor.putInt("sfi", sfi != null ? sfi.intValue() : prefs.getInt("sfi", 174));
                Object snValue = data != null ? data.get("sn") : null;
                Number sn = snValue instanceof Number ? (Number) snValue : null;
                editor.putInt("sn", sn != null ? sn.intValue() : prefs.getInt("sn", 118))
                        .putFloat("kp", MainActivity.parseNumber(data != null ? data.get("kp") : null, prefs.getFloat("kp", 2.0f)));
                Object aIndexValue = data != null ? data.get("a_index") : null;
                Number aIndex = aIndexValue instanceof Number ? (Number) aIndexValue : null;
                editor.putInt("a_index", aIndex != null ? aIndex.intValue() : prefs.getInt("a_index", 7));

                Object xrayValue = data != null ? data.get("xray") : null;
                String xray = xrayValue != null ? xrayValue.toString() : null;
                if (xray == null) {
                    xray = prefs.getString("xray", "C1.0");
                }
                if (xray == null) {
                    xray = "C1.0";
                }
                editor.putString("xray", xray);

                Object hfGlobalValue = data != null ? data.get("hf_global") : null;
                String hfGlobal = hfGlobalValue != null ? hfGlobalValue.toString() : null;
                if (hfGlobal == null) {
                    hfGlobal = prefs.getString("hf_global", "BON");
                }
                if (hfGlobal == null) {
                    hfGlobal = "BON";
                }
                editor.putString("hf_global", hfGlobal);

                Object hfColorValue = data != null ? data.get("hf_color") : null;
                String hfColor = hfColorValue != null ? hfColorValue.toString() : null;
                if (hfColor == null) {
                    hfColor = prefs.getString("hf_color", "#46f2bd");
                }
                if (hfColor == null) {
                    hfColor = "#46f2bd";
                }
                editor.putString("hf_color", hfColor)
                        .putFloat("muf", MainActivity.parseNumber(data != null ? data.get("muf") : null, prefs.getFloat("muf", 28.0f)));

                Object mufEstimatedValue = data != null ? data.get("muf_estimated") : null;
                Boolean mufEstimated = mufEstimatedValue instanceof Boolean ? (Boolean) mufEstimatedValue : null;
                editor.putBoolean("muf_estimated", mufEstimated != null ? mufEstimated.booleanValue() : prefs.getBoolean("muf_estimated", true));

                Object mufSourceValue = data != null ? data.get("muf_source") : null;
                String mufSource = mufSourceValue != null ? mufSourceValue.toString() : null;
                if (mufSource == null) {
                    mufSource = prefs.getString("muf_source", "QTH model");
                }
                if (mufSource == null) {
                    mufSource = "QTH model";
                }
                editor.putString("muf_source", mufSource);

                Object mufStationValue = data != null ? data.get("muf_station") : null;
                String mufStation = mufStationValue != null ? mufStationValue.toString() : null;
                if (mufStation == null) {
                    mufStation = prefs.getString("muf_station", "");
                }
                if (mufStation == null) {
                    mufStation = "";
                }
                editor.putString("muf_station", mufStation);

                Object mufDistanceValue = data != null ? data.get("muf_distance_km") : null;
                Number mufDistance = mufDistanceValue instanceof Number ? (Number) mufDistanceValue : null;
                editor.putInt("muf_distance_km", mufDistance != null ? mufDistance.intValue() : prefs.getInt("muf_distance_km", 0))
                        .putFloat("fof2", MainActivity.parseNumber(data != null ? data.get("fof2") : null, prefs.getFloat("fof2", 0.0f)))
                        .putString("weather", weatherLabel);

                Object bestBandsValue = data != null ? data.get("best_bands") : null;
                String bestBands = bestBandsValue != null ? bestBandsValue.toString() : null;
                if (bestBands == null) {
                    bestBands = prefs.getString("best_bands", "20m / 17m");
                }
                if (bestBands == null) {
                    bestBands = "20m / 17m";
                }
                editor.putString("best_bands", bestBands);

                Object conditionValue = data != null ? data.get("condition") : null;
                String condition = conditionValue != null ? conditionValue.toString() : null;
                if (condition == null) {
                    condition = prefs.getString("condition", "HF BON");
                }
                if (condition == null) {
                    condition = "HF BON";
                }
                editor.putString("condition", condition).putString("alert", alert);

                Object noiseValue = data != null ? data.get("noise") : null;
                String noise = noiseValue != null ? noiseValue.toString() : null;
                if (noise == null) {
                    noise = prefs.getString("noise", "Faible");
                }
                if (noise == null) {
                    noise = "Faible";
                }
                editor.putString("noise", noise);

                Object updatedValue = data != null ? data.get("updated_utc") : null;
                String updated = updatedValue != null ? updatedValue.toString() : null;
                if (updated == null) {
                    updated = prefs.getString("updated_utc", "");
                }
                if (updated == null) {
                    updated = "";
                }
                editor.putString("updated_utc", updated);

                Object bandSummaryValue = data != null ? data.get("band_summary") : null;
                String bandSummary = bandSummaryValue != null ? bandSummaryValue.toString() : null;
                if (bandSummary == null) {
                    bandSummary = prefs.getString("band_summary", "");
                }
                if (bandSummary == null) {
                    bandSummary = "";
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the widget refresh below already reads the new values.
                editor.putString("band_summary", bandSummary).apply();

                // Lightning-related alerts also raise a station safety notification
                String alertLower = alert.toLowerCase(Locale.ROOT);
                if (StringUtil.contains(alertLower, "foudre") || StringUtil.contains(alertLower, "orage")
                        || StringUtil.contains(alertLower, "éclair") || StringUtil.contains(alertLower, "eclair")
                        || StringUtil.contains(alertLower, "lightning") || StringUtil.contains(alertLower, "thunder")) {
                    // The notification body is the caller's alert text followed by a fixed station
                    // safety message.
                    activity.showNotification("lightning", "Alerte foudre N0CALL", alert.concat(" - sécurité station: réduire les émissions et préparer la déconnexion antenne."));
                }
                // Widgets are refreshed after every save, whether or not an alert was raised.
                activity.refreshWidgets();
                result.success(null);
                break;
            }
            case "importAdifText":
                // Only one picker may be open: while a Result is parked on the activity, a second
                // call is answered with adif_busy and the first stays pending.
                if (activity.pendingResult != null) {
                    result.error("adif_busy", "ADIF import already open", null);
                    break;
                } else {
                    // The Result is stored before launching and is not answered in this branch;
                    // the stored Result is the only handle left to answer the call once the picker
                    // returns.
                    activity.pendingResult = result;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"text/*", "application/octet-stream"});
                    try {
                        activity.startActivityForResult(intent, activity.activityRequestCode);
                        break;
                    } catch (Exception e) {
                        // Clearing the parked Result on a failed launch keeps later imports from
                        // being refused as busy.
                        activity.pendingResult = null;
                        result.error("adif_picker_failed", e.getMessage(), null);
                        break;
                    }
                }
            case "loadAdifCache":
                // Returns the cached text as saved, or "" when nothing has been cached.
                result.success(activity.getStatePrefs().getString("adif_cache_json", ""));
                break;
            case "saveAdifCache": {
                // A missing text argument stores an empty cache instead of removing the key.
                String adifText = methodCall.argument("text");
                if (adifText == null) {
                    adifText = "";
                }
                activity.getStatePrefs().edit().putString("adif_cache_json", adifText).apply();
                result.success(null);
                break;
            }
            case "saveWidgetRareDx": {
                // Every call stores the text, refreshes widgets and shows a notification, even
                // when the text is empty.
                String rareDxText = methodCall.argument("text");
                if (rareDxText == null) {
                    rareDxText = "";
                }
                activity.getStatePrefs().edit().putString("widget_rare_dx", rareDxText).apply();
                activity.refreshWidgets();
                activity.showNotification("rare_dx", "Rare DX Radar PRO", rareDxText);
                result.success(null);
                break;
            }
            case "openExternalUrl": {
                String url = methodCall.argument("url");
                if (url == null) {
                    url = "";
                }
                // Only secure links are opened
                boolean opened = StringMatchers.startsWith(url, "https://", false);
                if (opened) {
                    try {
                        // If no app can handle the view intent, or the launch throws, the reply is
                        // false instead of an error.
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    } catch (Exception unused) {
                        opened = false;
                    }
                }
                result.success(Boolean.valueOf(opened));
                break;
            }
            case "consumeActivationToken": {
                SharedPreferences statePrefs = activity.getStatePrefs();
                // The token is read once: a non-blank token is removed after reading, so a second
                // call returns "", while a blank value is left in place.
                String activationToken = statePrefs.getString("pending_activation_token", "");
                if (activationToken == null) {
                    activationToken = "";
                }
                if (!StringUtil.isBlank(activationToken)) {
                    statePrefs.edit().remove("pending_activation_token").apply();
                }
                result.success(activationToken);
                break;
            }
            case "readPhoneLocation": {
                // Either fine or coarse permission is enough.
                boolean fineGranted = activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                boolean coarseGranted = activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                Map locationResult = null;
                if (!fineGranted && !coarseGranted) {
                    // The permission prompt is shown but not awaited; this call answers null at
                    // once, so the caller must ask again after the user grants access.
                    activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 73);
                } else {
                    LocationManager locationManager = (LocationManager) activity.getSystemService("location");
                    // GPS is tried before network; a provider that throws or has no fix is
                    // skipped, so the list can be empty.
                    List<String> providers = ListUtil.listOf(new String[]{"gps", "network"});
                    ArrayList<Location> knownLocations = new ArrayList<>();
                    for (String provider : providers) {
                        Location lastKnownLocation = null;
                        try {
                            lastKnownLocation = locationManager.getLastKnownLocation(provider);
                        } catch (SecurityException | IllegalArgumentException e) {
                            // provider unavailable or not permitted
                        }
                        if (lastKnownLocation != null) {
                            knownLocations.add(lastKnownLocation);
                        }
                    }
                    // Keep the most recent fix
                    Iterator<Location> iterator = knownLocations.iterator();
                    Location newestLocation;
                    // Keeps the fix with the largest getTime and keeps the earlier one on ties;
                    // with GPS at 1000 ms and network at 2000 ms the network fix wins.
                    if (!iterator.hasNext()) {
                        newestLocation = null;
                    } else {
                        newestLocation = iterator.next();
                        if (iterator.hasNext()) {
                            long time = newestLocation.getTime();
                            do {
                                Location next = iterator.next();
                                long nextTime = next.getTime();
                                if (time < nextTime) {
                                    newestLocation = next;
                                    time = nextTime;
                                }
                            } while (iterator.hasNext());
                        }
                    }
                    if (newestLocation != null) {
                        // The reply always reports mode "gps", even when the chosen fix came from
                        // the network provider.
                        String label = activity.reverseGeocode(newestLocation.getLatitude(), newestLocation.getLongitude());
                        locationResult = MapBuilder.of(
                         new KeyValue("mode", "gps"),
                         new KeyValue("label", label),
                         new KeyValue("latitude", Double.valueOf(newestLocation.getLatitude())),
                         new KeyValue("longitude", Double.valueOf(newestLocation.getLongitude())));
                    }
                }
                // null is answered when permission is missing or no provider had a fix.
                result.success(locationResult);
                break;
            }
            case "getSecurityBinding": {
                String androidId = "";
                try {
                    // A failed or null lookup leaves androidId empty, which leads to the empty
                    // binding below.
                    String secureId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    androidId = secureId == null ? "" : secureId;
                } catch (Exception unused2) {
                }
                // Six device fields joined with "|" form the fingerprint; it is built before the
                // Android ID check but only hashed when that ID is usable.
                String fingerprint = CollectionJoiner.joinToString(ListUtil.listOf(new String[]{androidId, Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.HARDWARE}), "|", null, null, new ValueFormatter(5), 30);
                // A blank or shared placeholder Android ID gives no usable binding
                if (StringUtil.isBlank(androidId) || androidId.equals("9774d56d682e549c")) {
                    // Both hashes are empty strings and the proof list is empty, with the same
                    // keys as a full answer.
                    result.success(MapBuilder.of(
                     new KeyValue("hardware_hash", ""),
                     new KeyValue("hardware_hash_v2", ""),
                     new KeyValue("hardware_proofs", EmptyList.INSTANCE)));
                    break;
                } else {
                    KeyValue[] keyValueArr = new KeyValue[3];
                    try {
                        // The two hardware hashes differ only in their prefix, so the same
                        // fingerprint gives two unrelated values.
                        keyValueArr[0] = new KeyValue("hardware_hash", MainActivity.sha256Hex("N0CALL-ANDROID-HW-V1|".concat(fingerprint)));
                        keyValueArr[1] = new KeyValue("hardware_hash_v2", MainActivity.sha256Hex("N0CALL-ANDROID-HW-V2|".concat(fingerprint)));
                        // One proof covers the Android ID alone, the other only manufacturer,
                        // model and device, so each can be checked apart from the full
                        // fingerprint.
                        List proofs = ListUtil.listOf(new String[]{MainActivity.sha256Hex("N0CALL-ANDROID-PROOF-ID|".concat(androidId)), MainActivity.sha256Hex("N0CALL-ANDROID-PROOF-DEVICE|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE)});
                        keyValueArr[2] = new KeyValue("hardware_proofs", proofs);
                    } catch (IOException | NoSuchAlgorithmException e) {
                        // A failed hash is answered as an error, as a handler's throw is.
                        result.error("error", e.getMessage(), null);
                        break;
                    }
                    // Reached only when all three hashes succeeded, so the map always holds
                    // hardware_hash, hardware_hash_v2 and hardware_proofs.
                    result.success(MapBuilder.of(keyValueArr));
                }
                break;
            }
            case "getAppVersion": {
                // An unknown package name throws NameNotFoundException, which is answered as an
                // error.
                PackageInfo packageInfo;
                try {
                    packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    result.error("error", e.getMessage(), null);
                    break;
                }
                // getLongVersionCode exists from API 28; older devices use the int versionCode
                // field, widened to long.
                long buildNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                String versionName = packageInfo.versionName;
                // A package without a version name reports the literal fallback instead of null.
                if (versionName == null) {
                    versionName = "1.3.0";
                }
                result.success(MapBuilder.of(new KeyValue("version", versionName), new KeyValue("build", Long.valueOf(buildNumber))));
                break;
            }
            case "pinHomeWidget": {
                boolean pinned;
                AppWidgetManager widgetManager;
                // The SDK check comes first and short-circuits, so isRequestPinAppWidgetSupported,
                // added in API 26, is never called on older devices, and unsupported launchers
                // simply get false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && (widgetManager = AppWidgetManager.getInstance(activity)).isRequestPinAppWidgetSupported()) {
                    pinned = Api26Impl.requestPinWidget(widgetManager, new ComponentName(activity, DxWidgetProvider.class));
                } else {
                    pinned = false;
                }
                result.success(Boolean.valueOf(pinned));
                break;
            }
            case "notifyProAlert": {
                String kind = methodCall.argument("kind");
                String title = methodCall.argument("title");
                String text = methodCall.argument("text");
                // Missing arguments fall back to the "pro" channel, a fixed title and empty text,
                // so a call with no arguments still shows a notification.
                activity.showNotification(kind == null ? "pro" : kind, title == null ? "N0CALL DX PRO" : title, text != null ? text : "");
                result.success(null);
                break;
            }
            default:
                // Names not listed above are reported as not implemented, which Flutter raises as
                // a missing plugin exception.
                result.notImplemented();
                break;
        }
    }
}
