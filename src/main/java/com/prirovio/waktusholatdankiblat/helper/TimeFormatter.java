package com.prirovio.waktusholatdankiblat.helper;

import java.util.Locale;

public class TimeFormatter {

    // 12-hour text, for example "1:05 PM" for 13:05 and "12:00 AM" for 0:00
    public static String formatTime(int hour, int minute){
        // Hours 0 and 12 both show as 12; hour is taken as 0 to 23.
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.ENGLISH, "%d:%02d %s", hour12, minute, hour < 12 ? "AM" : "PM");
    }
}
