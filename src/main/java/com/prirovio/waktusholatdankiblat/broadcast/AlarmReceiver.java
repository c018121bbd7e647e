/*
 * Receives scheduling and prayer alarms and turns the prayer alarms into notifications. Boot,
 * reboot, clock, time-zone and the app's own base actions all reschedule through
 * AlarmScheduler.setAlarms. The prayer action goes to handlePrayerAlarm, which checks the saved
 * location, the notification type for that prayer, the current time and the Friday rule. Only then
 * does it start NotificationService with the texts and the type, all read from the
 * andi_prayer_time preferences.
 */
package com.prirovio.waktusholatdankiblat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.prirovio.waktusholatdankiblat.App;
import com.prirovio.waktusholatdankiblat.R;
import com.prirovio.waktusholatdankiblat.helper.AlarmScheduler;
import com.prirovio.waktusholatdankiblat.helper.TimeFormatter;
import com.prirovio.waktusholatdankiblat.service.NotificationService;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            // The base, boot and reboot actions wait three seconds on the receiver's thread before
            // rescheduling, while the other rescheduling actions call setAlarms at once.
            if (intent.getAction().equals("com.prirovio.waktusholatdankiblat_ACTION_BASE")
                    || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                    || intent.getAction().equals(Intent.ACTION_REBOOT)) {

                // Short delay before rescheduling
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.getMessage();
                }
                AlarmScheduler.setAlarms( context);

            } else if (intent.getAction().equals("com.prirovio.waktusholatdankiblat_ACTION_BASEPAGI")) {
                AlarmScheduler.setAlarms( context);
            } else if (intent.getAction().equals("com.prirovio.waktusholatdankiblat_ACTION_PRAYER")) {
                handlePrayerAlarm(context, intent);
            } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                AlarmScheduler.setAlarms( context);
            } else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                AlarmScheduler.setAlarms( context);
            }
        }
    }

    private void handlePrayerAlarm(Context context, Intent intent){
        // Applied before any getString call below, so titles and texts use the locale that
        // App.applyLocale sets.
        App.applyLocale(context);

        // Short delay before handling the alarm
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.getMessage();
        }

        String title = intent.getStringExtra("PrayerName");
        String prayerTime = intent.getStringExtra("PrayerTime");
        // Missing extras read as 0; an id outside 1 to 7 keeps the PrayerName extra as its title
        // and a type of 0.
        int prayerId = intent.getIntExtra("PrayerId", 0);
        int prayerHour = intent.getIntExtra("PrayerHour", 0);
        int prayerMinute = intent.getIntExtra("PrayerMinute", 0);

        SharedPreferences data = context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        int typeAlarm = 0;

        // Ids 1 to 7 each pick their own preference key and localized title; ids 1 and 3 default
        // to type 4, which suppresses the notification below, and the rest default to type 2.
        switch (prayerId){
            case 1:
                typeAlarm = data.getInt("typeNotificationImsak", 4);
                title = context.getString(R.string.imsak);
                break;
            case 2:
                typeAlarm = data.getInt("typeNotificationSubuh", 2);
                title = context.getString(R.string.subuh);
                break;
            case 3:
                typeAlarm = data.getInt("typeNotificationTerbit", 4);
                title = context.getString(R.string.sunrise);
                break;
            case 4:
                typeAlarm = data.getInt("typeNotificationDzuhur", 2);
                title = context.getString(R.string.dzuhur);
                break;
            case 5:
                typeAlarm = data.getInt("typeNotificationAshar", 2);
                title = context.getString(R.string.ashar);
                break;
            case 6:
                typeAlarm = data.getInt("typeNotificationMaghrib", 2);
                title = context.getString(R.string.maghrib);
                break;
            case 7:
                typeAlarm = data.getInt("typeNotificationIsya", 2);
                title = context.getString(R.string.isya);
                break;
            default:
                break;
        }

        double lat = App.readDouble(data, "latitude", 0.0);
        double lon = App.readDouble(data, "longitude", 0.0);
        String cityName = data.getString("cityName", "");


        // Nothing is shown unless latitude and longitude are both non-zero, a city name is saved
        // and the prayer's type is not 4.
        if(lat != 0 && lon != 0 && !cityName.equals("") && typeAlarm != 4){
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Accepts an alarm handled from 3 minutes before the prayer minute up to that minute,
            // across the hour too; for example 13:01 rings from 12:58.
            int minutesAhead = (prayerHour * 60 + prayerMinute) - (hour * 60 + minute);
            // At 13:02 the same 13:01 alarm gives 781 - 782 = -1, so handling after the prayer
            // minute is dropped, as is handling more than 3 minutes early.
            if(minutesAhead >= 0 && minutesAhead <= 3){
                int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
                boolean disableJumat = data.getBoolean("disableJumat", true);
                // When disableJumat is set, the Dzuhur alarm (id 4) is skipped on Fridays.
                if(dayWeek != Calendar.FRIDAY || !disableJumat || prayerId != 4) {

                    //Get Settings
                    int typeTime = App.readInt(data, "typeTimeFormat", 0);
                    // Format 1 replaces the PrayerTime extra with TimeFormatter's text built from
                    // the hour and minute; other values keep the extra as sent.
                    if(typeTime == 1)
                        prayerTime = TimeFormatter.formatTime(prayerHour, prayerMinute);

                    String subject = context.getString(R.string.msg_notif_alarm_title, title);
                    String body = context.getString(R.string.msg_notif_alarm_desc, prayerTime, title);

                    // Ids 1 and 3 use their own title and body strings instead of the general
                    // prayer ones.
                    if(prayerId == 1 || prayerId == 3) {
                        subject = context.getString(R.string.msg_notif_alarm_imsak_title, title);
                        body = context.getString(R.string.msg_notif_alarm_imsak_desc, prayerTime, title);
                    }

                    // Everything the notification uses travels as extras: the id, the final texts,
                    // the type and the prayer time.
                    Intent notif = new Intent(context, NotificationService.class);
                    notif.putExtra("id", prayerId);
                    notif.putExtra("title", subject);
                    notif.putExtra("desc", body);
                    notif.putExtra("typeAlarm", typeAlarm);
                    notif.putExtra("prayerHour", prayerHour);
                    notif.putExtra("prayerMinute", prayerMinute);

                    // From Android O on, a service started from the background has to go through
                    // startForegroundService.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(notif);
                    }else{
                        context.startService(notif);
                    }
                }

            }


        }
    }
}
