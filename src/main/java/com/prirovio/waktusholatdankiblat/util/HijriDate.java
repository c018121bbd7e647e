package com.prirovio.waktusholatdankiblat.util;

import android.content.SharedPreferences;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;

import java.util.Calendar;

/**
 * Today's or tomorrow's Hijri date, as "<day> <month> <year> H", moved by the days that the remote
 * config stores.
 */
public class HijriDate {
    private static final String[] MONTHS = {"Muharram", "Safar", "Rabiul Awal", "Rabiul Akhir",
            "Jumadil Awal", "Jumadil Akhir", "Rajab", "Sya'ban", "Ramadhan", "Syawal",
            "Dzulqa'dah", "Dzulhijjah"};

    public static String today(SharedPreferences prefs){
        return format(prefs, 0);
    }

    public static String tomorrow(SharedPreferences prefs){
        return format(prefs, 1);
    }

    // Umm al-Qura when the remote config says so, Joda-Time's Islamic calendar otherwise
    private static String format(SharedPreferences prefs, int days){
        if (prefs.getBoolean("hijriUsingUmm", false)) {
            UmmalquraCalendar calendar = new UmmalquraCalendar();
            // The remote offset adds to the requested day, so tomorrow with an offset of -1 gives
            // today's date.
            calendar.add(Calendar.DATE, days + prefs.getInt("adjustHijrRemoteUmm", 0));
            // This MONTH is 0-based and indexes MONTHS directly; Joda's month below is 1-based,
            // hence its -1.
            return calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)] + " "
                    + calendar.get(Calendar.YEAR) + " H";
        }
        LocalDate date = new LocalDate(IslamicChronology.getInstance())
                .plusDays(days + prefs.getInt("adjustHijrRemoteJoda", 0));
        return date.getDayOfMonth() + " " + MONTHS[date.getMonthOfYear() - 1] + " " + date.getYear() + " H";
    }
}
