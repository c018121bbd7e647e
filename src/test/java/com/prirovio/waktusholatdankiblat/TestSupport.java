package com.prirovio.waktusholatdankiblat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** What several tests share: a stored location, WorkManager's reset, and waiting on background work. */
public class TestSupport {

    // As GetCityViaGeoHelper stores it
    public static void storeJakarta(Context context) {
        // commit writes synchronously, so a receiver or widget run right after sees the location.
        context.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE).edit()
                .putString("latitude", "-6.2088").putString("longitude", "106.8456")
                .putString("cityName", "Jakarta").putString("subStateName", "DKI")
                .putString("countryName", "Indonesia").putString("countryCode", "ID").commit();
    }

    // WorkManager keeps static singletons that outlive Robolectric's application
    public static void resetWorkManager() throws Exception {
        // The field names belong to WorkManagerImpl's internals. Clearing both makes getInstance
        // build a new instance for the current application.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // Runs the main looper, its clock too, until the condition holds, for at most 20 seconds
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline runs on the wall clock. Each round advances the looper's clock by 100 ms
        // and sleeps 50 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    // A prayer time one minute ahead in the same hour, whose alarm window holds for the next minute
    public static Calendar nextMinute() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // At minute 59 the next minute is in the next hour, so this waits into that hour. At
        // 10:59:20 it sleeps 41 s, to 11:00:01.
        if (now.get(Calendar.MINUTE) == 59)
            Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        return at;
    }

    // Robolectric's geocoder keeps its addresses per instance; the app makes its own instance
    @Implements(Geocoder.class)
    public static class SharedGeocoder {
        /**
         * Static, so it is shared by every Geocoder instance and every test until cleared.
         */
        public static final List<Address> ADDRESSES = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored.
            return ADDRESSES;
        }
    }

    public static void geocodeTo(String locality, String adminArea, String country, String countryCode) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        address.setCountryName(country);
        address.setCountryCode(countryCode);
        SharedGeocoder.ADDRESSES.clear();
        SharedGeocoder.ADDRESSES.add(address);
    }

    // Ends WorkerAdzan's four-minute wait
    public static void interruptWorkers() {
        // Any thread with a WorkerAdzan frame on its stack is interrupted, whichever worker it is
        // running.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement element : entry.getValue())
                if (element.getClassName().endsWith("WorkerAdzan"))
                    entry.getKey().interrupt();
    }
}
