/*
 * Holds prayer-time settings that are loaded from and saved to the andi_prayer_time preferences.
 * load first resets the defaults and then overlays any stored values. save writes the integer
 * settings back as strings, the form readIntPref parses, together with the two booleans.
 */
package com.prirovio.waktusholatdankiblat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class AndiConfig {

    // Prayer Times Configs
    private int calcMethod; // Calculation Methods
    private int juristicMethod; // Asr Juristic Methods
    private int highLatAdjust; // Higher Latitude Adjustments
    private int timeFormat; // Time Format

    private boolean disableJumat; // Disable Reminder Dzuhur on Friday
    private boolean forcedNotif; // Make notif persistant

    public AndiConfig(){
    }

    /**
     * Defaults are method 0, juristic 0, high-latitude adjustment 3 and time format 0, with both
     * flags on, except that the persistent notification is off below Lollipop.
     */
    private void resetDefaults(){
        calcMethod = 0;
        juristicMethod = 0;
        highLatAdjust = 3;
        timeFormat = 0;

        disableJumat = true;
        forcedNotif = true;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            forcedNotif = false;
        }
    }

    public void load(Context context){
        SharedPreferences data = context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        try{
            resetDefaults();

            // Prayer Time Configs
            calcMethod = readIntPref(data, "typeCalc", calcMethod);
            juristicMethod = readIntPref(data, "typeJuristic", juristicMethod);
            highLatAdjust = readIntPref(data, "typeAdjustHighLat", highLatAdjust);
            timeFormat = readIntPref(data, "typeTimeFormat", timeFormat);

            disableJumat = data.getBoolean("disableJumat", true);
            // Falls back to the version-dependent value set by resetDefaults.
            forcedNotif = data.getBoolean("forcedNotif", forcedNotif);

        } catch (Exception e) {
            // Any failure, such as a stored string that Integer.parseInt rejects, sets every value
            // read so far back to its default, not only the bad one.
            resetDefaults();
        }
    }

    public void save(Context context){
        SharedPreferences data = context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();

        // Prayer Time Configs
        editor.putString("typeCalc", "" + calcMethod);
        editor.putString("typeJuristic", "" + juristicMethod);
        editor.putString("typeAdjustHighLat", "" + highLatAdjust);
        editor.putString("typeTimeFormat", "" + timeFormat);

        editor.putBoolean("disableJumat", disableJumat);
        editor.putBoolean("forcedNotif", forcedNotif);

        editor.apply();
    }

    private int readIntPref(SharedPreferences data, String name, int defaultValue){
        // The default is turned into a string and parsed again, so a missing key yields the
        // default, while a non-numeric stored string throws NumberFormatException up to load.
        return Integer.parseInt(data.getString(name, Integer.toString(defaultValue)));
    }
}
