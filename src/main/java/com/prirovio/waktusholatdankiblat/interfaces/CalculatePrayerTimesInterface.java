/*
 * Callback through which a finished calculation hands over its list of prayer times.
 */
package com.prirovio.waktusholatdankiblat.interfaces;

import com.prirovio.waktusholatdankiblat.model.PrayerTime;

import java.util.ArrayList;

public interface CalculatePrayerTimesInterface {
    void onPrayerTimesCalculated(ArrayList<PrayerTime> prayerTimes);
}
