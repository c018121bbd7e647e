/*
 * Holds the prayer-time settings (calculation, juristic and high-latitude methods, time format,
 * and the Friday and forced-notification flags) and moves them between fields and the private
 * "andi_prayer_time" preferences file. loadSettings resets every field to its default and then
 * overrides each one from a stored value. saveSettings writes the same keys back, with integers
 * stored as strings. The static methods choose the help page and remote config addresses.
 */
package com.prirovio.waktusholatdankiblat.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

public class MyConfigPrayer
{
    private boolean autoCalc;
	private int calcMethod;
	private int juristicMethod;
	private int highLatAdjustment;
	private int timeFormat;
	private boolean disableJumat;
	private boolean forcedNotif;


    // Indonesian/Malay help page for "in", "ms" or "auto" on such a device locale, English otherwise
    public static String getHelpUrl(String lang) {
        // lang must not be null, because equals is called on it. For "auto" the device locale
        // decides: a device set to "ms" gets the Indonesian page.
        String langDefault = Locale.getDefault().getLanguage();
        if (lang.equals("in") || lang.equals(
                "ms") || (lang.equals("auto") && langDefault.equals("in"))|| (lang.equals("auto") && langDefault.equals(
                "ms"))){
            return "https://help.prayerapp.example/alarm_ptime/id";
        }
        else{
            return "https://help.prayerapp.example/alarm_ptime/en";
        }
    }

    // The config file beside the help pages; the system property "remoteConfigUrl" points it elsewhere
    public static String getRemoteConfigUrl() {
        return System.getProperty("remoteConfigUrl", "https://help.prayerapp.example/alarm_ptime/config.json");
    }

    // Integer preferences are stored as strings
    private int readIntPref(SharedPreferences pref, String key, int defVal){
        // A stored value that is not a decimal integer throws NumberFormatException, which
        // loadSettings catches.
        return Integer.parseInt(pref.getString (key, Integer.toString(defVal)));
    }

    private void setDefaults(){
        autoCalc = true;
        calcMethod = 0;
        juristicMethod = 0;
        highLatAdjustment = 3;
        timeFormat = 0;
        disableJumat = false;
        forcedNotif = true;
        // Forced notification starts on only from API 21; older devices default to off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            forcedNotif = false;
        }
    }


    public void loadSettings(Context context)
    {
        try {
            SharedPreferences	objPref		= context.getSharedPreferences( "andi_prayer_time",  Context.MODE_PRIVATE );

            // Defaults come first so each getter falls back to them for keys that were never
            // saved.
            setDefaults();

            autoCalc			= objPref.getBoolean( "autoCalc", autoCalc);
            calcMethod			= readIntPref(objPref, "typeCalcNew", calcMethod);
            juristicMethod		= readIntPref(objPref, "typeJuristic", juristicMethod);
            highLatAdjustment	= readIntPref(objPref, "typeAdjustHighLat", highLatAdjustment);
            timeFormat			= readIntPref(objPref, "typeTimeFormat", timeFormat);
            disableJumat        = objPref.getBoolean("disableJumat", false);
            forcedNotif		    = objPref.getBoolean( "forcedNotif",  forcedNotif);
        } catch (IllegalStateException e) {
            // Any failure partway through resets all fields, so no mix of stored and default
            // values survives.
            setDefaults();

        } catch (Exception e) {
            setDefaults();
        }
    }

    public void saveSettings(Context context)
    {
        SharedPreferences	pref	  = context.getSharedPreferences( "andi_prayer_time",  Context.MODE_PRIVATE );
        SharedPreferences.Editor	editor		= pref.edit();

        editor.putBoolean( "autoCalc"			, autoCalc);
        // The value is written as text (3 becomes "3") because readIntPref reads it with
        // getString. An int written with putInt would make that read throw, and loading would
        // reset to defaults.
        editor.putString ( "typeCalcNew"			, "" + calcMethod);
        editor.putString ( "typeJuristic"		, "" + juristicMethod);
        editor.putString ( "typeAdjustHighLat"		, "" + highLatAdjustment);
        editor.putString ( "typeTimeFormat"	, "" + timeFormat);
        editor.putBoolean( "disableJumat"    , disableJumat);
        editor.putBoolean( "forcedNotif"	    , forcedNotif);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

}
