/*
 * Static helpers that the activities, the scheduler and the service share. Numbers are kept as
 * strings in the settings file, so readInt and readDouble parse them and fall back to a default.
 * onCountryCodeChanged turns the stored country code into the method index that AlarmScheduler
 * later reads as typeCalcNew and hands to PrayerCalculator. The class also supplies WorkManager's
 * configuration, and the toast, connectivity and locale helpers need only a Context.
 */
package com.prirovio.waktusholatdankiblat;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * The application: shared helpers for the stored settings, and WorkManager's configuration, so
 * that WorkManager starts on demand.
 */
public class App extends Application implements androidx.work.Configuration.Provider {

    @NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // The builder is used with no settings, so WorkManager gets its default executor and
        // logging.
        return new androidx.work.Configuration.Builder().build();
    }

    public static boolean isLocationSet(SharedPreferences prefs){
        // A missing key counts as empty, so both coordinates must have been stored; AlarmScheduler
        // sets no alarm at all while this is false.
        return !prefs.getString("latitude", "").equals("") && !prefs.getString("longitude", "").equals("");
    }

    // Numbers are stored as strings; an absent or unparsable value gives the default
    public static int readInt(SharedPreferences prefs, String key, int defVal){
        try {
            // For example "15" gives 15, while "abc" or a non-numeric value falls to defVal. A
            // value stored under the key as a non-string makes getString throw ClassCastException,
            // which is caught too.
            return Integer.parseInt(prefs.getString(key, Integer.toString(defVal)));
        } catch (Exception e) {
            return defVal;
        }
    }

    public static double readDouble(SharedPreferences prefs, String key, double defVal){
        try {
            // Stored coordinates such as "-6.595" parse to -6.595; an absent key round-trips
            // defVal through its own string form.
            return Double.parseDouble(prefs.getString(key, Double.toString(defVal)));
        } catch (Exception e) {
            return defVal;
        }
    }

    public static int getColor(Context context, int id){
        return ContextCompat.getColor(context, id);
    }

    // "auto" keeps the device's language; "in", "ms" or "en" replace it
    public static void applyLocale(Context context){
        SharedPreferences prefs = context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        String language = prefs.getString("language", "auto");
        if (language.equals("auto"))
            return;

        // Only a language is set, with no country, so region-specific resources are not chosen.
        Locale locale = new Locale(language);
        // Changes the JVM default, so later String.format calls without an explicit Locale also
        // use this language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Copies the current configuration, so only the locale changes and orientation and density
        // stay as they are.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isOnline(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or a missing active network both report offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showMessage(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks the calculation method of the stored country (the numbers of PrayerCalculator), unless
     * the user turned automatic calculation off.
     */
    public static void onCountryCodeChanged(Context context){
        SharedPreferences prefs = context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        // A missing key counts as true, so automatic calculation stays on until the user turns it
        // off.
        if (!prefs.getBoolean("autoCalc", true))
            return;

        int calcMethod;
        // Upper-casing with the English locale matches "id" as "ID" on any device language. An
        // empty or unknown code takes the default 1.
        switch (prefs.getString("countryCode", "").toUpperCase(Locale.ENGLISH)) {
            case "ID": case "MY": case "SG": case "BN": calcMethod = 0; break;
            case "EG": calcMethod = 2; break;
            case "PK": calcMethod = 3; break;
            case "SA": calcMethod = 4; break;
            case "AE": calcMethod = 5; break;
            case "US": case "CA": calcMethod = 7; break;
            case "KW": calcMethod = 8; break;
            case "QA": calcMethod = 9; break;
            default: calcMethod = 1;
        }
        // Stored as a string because readInt parses strings; for example "MY" stores "0".
        prefs.edit().putString("typeCalcNew", "" + calcMethod).apply();
    }
}
