/*
 * The four settings are fixed at construction; calculate turns the method, madhab and
 * high-latitude numbers into adhan's CalculationParameters, then builds adhan's PrayerTimes for
 * the calendar's date at the given coordinates. Each instant is then cut down to an hour and
 * minute in the calendar's time zone, which drops the date.
 */
package com.prirovio.waktusholatdankiblat.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.HighLatitudeRule;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.prirovio.waktusholatdankiblat.model.PrayerTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The day's prayer times, in the order 0 Imsak, 1 Subuh, 2 Sunrise, 3 Dzuhur, 4 Ashar, 5 Maghrib,
 * 6 Isya. The astronomy is adhan's.
 */
public class PrayerCalculator {
    private final int calcMethod;
    private final int juristic;
    private final int timeFormat;
    private final int highLatAdjust;

    public PrayerCalculator(int calcMethod, int juristic, int timeFormat, int highLatAdjust){
        this.calcMethod = calcMethod;
        this.juristic = juristic;
        this.timeFormat = timeFormat;
        this.highLatAdjust = highLatAdjust;
    }

    public ArrayList<PrayerTime> calculate(Context context, SharedPreferences prefs, Calendar calendar, double latitude, double longitude){
        // 0 is the Fajr 20 and Isha 18 degrees of Indonesia, Malaysia, Singapore and Brunei; 1 to 9
        // are adhan's other methods in its order
        CalculationMethod method = CalculationMethod.SINGAPORE;
        // Shifted by one into adhan's enum order; for example 3 takes values()[2]. Values outside
        // 1 to 9 keep SINGAPORE.
        if (calcMethod >= 1 && calcMethod <= 9)
            method = CalculationMethod.values()[calcMethod - 1];
        CalculationParameters params = method.getParameters();
        // Any value other than 1 gives Shafi.
        params.madhab = juristic == 1 ? Madhab.HANAFI : Madhab.SHAFI;
        // 1 to 3 take values()[0] to values()[2], so the scheduler's default 3 takes the last of
        // them; other values keep the method's own rule.
        if (highLatAdjust >= 1 && highLatAdjust <= 3)
            params.highLatitudeRule = HighLatitudeRule.values()[highLatAdjust - 1];

        // Calendar months count from 0 and DateComponents from 1, so March, stored as 2, becomes
        // 3.
        DateComponents date = new DateComponents(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        PrayerTimes times = new PrayerTimes(new Coordinates(latitude, longitude), date, params);

        // The list order is the contract: AlarmScheduler's names and PrayerId i+1 both follow this
        // order.
        ArrayList<PrayerTime> list = new ArrayList<>();
        // Imsak is 10 minutes before Subuh
        list.add(toPrayerTime(calendar, new Date(times.fajr.getTime() - 10 * 60 * 1000L)));
        list.add(toPrayerTime(calendar, times.fajr));
        list.add(toPrayerTime(calendar, times.sunrise));
        list.add(toPrayerTime(calendar, times.dhuhr));
        list.add(toPrayerTime(calendar, times.asr));
        list.add(toPrayerTime(calendar, times.maghrib));
        list.add(toPrayerTime(calendar, times.isha));
        return list;
    }

    // Hour and minute in the calendar's time zone
    private PrayerTime toPrayerTime(Calendar calendar, Date date){
        // The clone keeps the caller's time zone; for example 22:30 UTC read in a UTC+7 calendar
        // gives 5:30, with the next day's date dropped.
        Calendar local = (Calendar) calendar.clone();
        local.setTime(date);
        return new PrayerTime(local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE));
    }
}
