package com.prirovio.waktusholatdankiblat.model;

import com.prirovio.waktusholatdankiblat.helper.TimeFormatter;

import java.util.Locale;

/**
 * One prayer time of the day, as hour and minute.
 */
public class PrayerTime {
    /**
     * Only the time of day is kept; AlarmScheduler puts it on the current date.
     */
    private final int hour;
    private final int minute;

    public PrayerTime(int hour, int minute){
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour(){
        return hour;
    }

    public int getMinute(){
        return minute;
    }

    // Format 0 is "HH:mm", any other the 12-hour form
    public String getFormatted(int timeFormat){
        if (timeFormat == 0)
            return String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
        return TimeFormatter.formatTime(hour, minute);
    }
}
