/*
 * Checks the prayer calculator, 12- and 24-hour formatting, the per-calendar Hijri adjustments and
 * the preference parsing helpers in App and AndiUtil. The minutes helper runs the calculator for
 * Jakarta on a fixed day and turns each time into minutes since midnight, so tests can compare
 * times as numbers. Indices follow the calculator's order: 1 is Fajr, 3 noon, 4 Ashar, 5 Maghrib,
 * 6 Isya.
 */
package com.prirovio.waktusholatdankiblat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.waktusholatdankiblat.model.PrayerTime;
import com.prirovio.waktusholatdankiblat.util.HijriDate;
import com.prirovio.waktusholatdankiblat.util.PrayerCalculator;
import com.prirovio.waktusholatdankiblat.utils.AndiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PrayerLogicTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);

    /**
     * Each time becomes hour * 60 + minute, so 04:37 is 277 and the seven values can be ordered
     * and subtracted.
     */
    private ArrayList<Integer> minutes(int method, int juristic) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
        day.set(2026, Calendar.MARCH, 20);
        ArrayList<Integer> minutes = new ArrayList<>();
        for (PrayerTime time : new PrayerCalculator(method, juristic, 0, 3).calculate(app, prefs, day, -6.2088, 106.8456))
            minutes.add(time.getHour() * 60 + time.getMinute());
        return minutes;
    }

    @Test
    public void calculatorGivesSevenTimesInOrderInTheCalendarsZone() {
        ArrayList<Integer> times = minutes(0, 0);
        assertEquals(7, times.size());
        // Entry 0 is exactly ten minutes before Fajr: a Fajr of 277 gives 267.
        assertEquals(times.get(1) - 10, (int) times.get(0));
        for (int i = 1; i < 7; i++)
            assertTrue(times.get(i) > times.get(i - 1));
        // Jakarta's noon in WIB is near 12:00
        assertTrue(Math.abs(times.get(3) - 12 * 60) < 15);
    }

    @Test
    public void calculatorMethodAndJuristicChooseTheAngles() {
        // Method 0's Fajr at 20 degrees comes before the Muslim World League's 18
        assertTrue(minutes(0, 0).get(1) < minutes(1, 0).get(1));
        // An unknown method number gives the same times as method 0.
        assertEquals(minutes(0, 0), minutes(42, 0));
        // Hanafi Ashar comes later
        assertTrue(minutes(0, 1).get(4) > minutes(0, 0).get(4));
    }

    @Test
    public void timesFormatIn24And12Hours() {
        assertEquals("04:37", new PrayerTime(4, 37).getFormatted(0));
        // In 12-hour form, 13:05 becomes 1:05 PM, midnight reads 12:00 AM and noon 12:30 PM, with
        // no padding on the hour.
        assertEquals("1:05 PM", new PrayerTime(13, 5).getFormatted(1));
        assertEquals("12:00 AM", new PrayerTime(0, 0).getFormatted(1));
        assertEquals("12:30 PM", new PrayerTime(12, 30).getFormatted(1));
    }

    @Test
    public void hijriDateTakesTheAdjustmentOfItsCalendar() {
        // With hijriUsingUmm unset, the Joda calendar and its adjustment are used.
        String jodaTomorrow = HijriDate.tomorrow(prefs);
        assertTrue(jodaTomorrow.matches("\\d{1,2} [A-Za-z' ]+ 14\\d\\d H"));
        prefs.edit().putInt("adjustHijrRemoteUmm", 1).commit();
        // A change to the Umm adjustment leaves the Joda date alone, so today still differs from
        // tomorrow.
        assertNotEquals(jodaTomorrow, HijriDate.today(prefs));
        prefs.edit().putInt("adjustHijrRemoteJoda", 1).commit();
        // A Joda adjustment of 1 moves today onto what tomorrow was.
        assertEquals(jodaTomorrow, HijriDate.today(prefs));

        prefs.edit().putBoolean("hijriUsingUmm", true).putInt("adjustHijrRemoteUmm", 0).commit();
        String ummTomorrow = HijriDate.tomorrow(prefs);
        prefs.edit().putInt("adjustHijrRemoteUmm", 1).commit();
        assertEquals(ummTomorrow, HijriDate.today(prefs));
    }

    @Test
    public void storedTextsParseWithFallbacks() {
        // The prefixes "Kabupaten " and "Kab. " are removed, and other names pass through.
        assertEquals("Bogor", AndiUtil.formatPlaceName("Kabupaten Bogor"));
        assertEquals("Bandung", AndiUtil.formatPlaceName("Kab. Bandung"));
        assertEquals("Jakarta Selatan", AndiUtil.formatPlaceName("Jakarta Selatan"));

        prefs.edit().putString("typeCalcNew", "x").putString("latitude", "-6.2").commit();
        // The unparsable "x" and a missing key both give the default passed in.
        assertEquals(3, App.readInt(prefs, "typeCalcNew", 3));
        assertEquals(-6.2, App.readDouble(prefs, "latitude", 0), 0);
        assertEquals(5, App.readInt(prefs, "absent", 5));
        // With only a latitude stored, the location counts as not set.
        assertFalse(App.isLocationSet(prefs));
    }
}
