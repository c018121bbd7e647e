/*
 * The scheduler reads the location and calculation settings, computes today's seven times through
 * PrayerCalculator, and compares each with the current moment. Every future prayer gets an
 * ACTION_PRAYER broadcast to AlarmReceiver that carries its name, formatted time, id, hour and
 * minute. Prayers use request codes 1 to 7 and the midnight alarm uses 100, so each alarm has its
 * own PendingIntent and a later run replaces the earlier one.
 */
package com.prirovio.waktusholatdankiblat.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.prirovio.waktusholatdankiblat.App;
import com.prirovio.waktusholatdankiblat.R;
import com.prirovio.waktusholatdankiblat.broadcast.AlarmReceiver;
import com.prirovio.waktusholatdankiblat.model.PrayerTime;
import com.prirovio.waktusholatdankiblat.util.PrayerCalculator;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Sets an alarm for each of today's prayer times still ahead, and one just after midnight that
 * sets the next day's.
 */
public class AlarmScheduler {
    /**
     * Indexed by the position in PrayerCalculator's list, so the two orders must stay the same.
     */
    private static final int[] NAMES = {R.string.imsak, R.string.subuh, R.string.sunrise,
            R.string.dzuhur, R.string.ashar, R.string.maghrib, R.string.isya};
    /**
     * Kept apart from the prayer codes 1 to 7, so the midnight alarm never replaces a prayer
     * alarm.
     */
    private static final int REQUEST_MIDNIGHT = 100;

    public static void setAlarms(Context context){
        SharedPreferences data = context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        if (!App.isLocationSet(data))
            return;

        // Defaults when unset: method 0, juristic 0, 24-hour format and high-latitude rule 3.
        PrayerCalculator prayerCalculator = new PrayerCalculator(App.readInt(data, "typeCalcNew", 0),
                App.readInt(data, "typeJuristic", 0), App.readInt(data, "typeTimeFormat", 0),
                App.readInt(data, "typeAdjustHighLat", 3));
        Calendar now = Calendar.getInstance();
        ArrayList<PrayerTime> prayerTimes = prayerCalculator.calculate(context, data, now,
                App.readDouble(data, "latitude", 0.0), App.readDouble(data, "longitude", 0.0));

        for (int i = 0; i < prayerTimes.size(); i++) {
            PrayerTime prayerTime = prayerTimes.get(i);
            Calendar at = atMinute(now, prayerTime.getHour(), prayerTime.getMinute());
            // Times are whole minutes at second 0, so a prayer in the current minute is skipped;
            // for example at 12:00:30 a 12:00 Dzuhur is not after now.
            if (!at.after(now))
                continue;

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("com.prirovio.waktusholatdankiblat_ACTION_PRAYER");
            intent.putExtra("PrayerName", context.getString(NAMES[i]));
            // The extra is always 24-hour text, whatever typeTimeFormat holds.
            intent.putExtra("PrayerTime", prayerTime.getFormatted(0));
            // Ids are 1-based; Subuh, at index 1, has id 2.
            intent.putExtra("PrayerId", i + 1);
            intent.putExtra("PrayerHour", prayerTime.getHour());
            intent.putExtra("PrayerMinute", prayerTime.getMinute());
            // With the same request code and action, FLAG_UPDATE_CURRENT reuses the prayer's
            // PendingIntent with the new extras, so rescheduling moves that prayer's alarm instead
            // of adding a second one.
            setAlarm(context, i + 1, intent, at.getTimeInMillis());
        }

        // 00:01 of today plus one day; for example at 22:00 on day D the alarm fires at 00:01 on
        // day D+1.
        Calendar midnight = atMinute(now, 0, 1);
        midnight.add(Calendar.DATE, 1);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.prirovio.waktusholatdankiblat_ACTION_BASEPAGI");
        setAlarm(context, REQUEST_MIDNIGHT, intent, midnight.getTimeInMillis());
    }

    private static Calendar atMinute(Calendar day, int hour, int minute){
        // Cloned so that the caller's now is not changed; the date is kept and only the time of
        // day is set.
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    // Exact where the system allows it, inexact otherwise
    private static void setAlarm(Context context, int requestCode, Intent intent, long triggerAt){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // canScheduleExactAlarms exists only from Android 12, so the version check comes first and
        // short-circuits before it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            // The system may deliver this alarm some time after triggerAt.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }
}
