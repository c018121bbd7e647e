/*
 * These Robolectric tests start ActivityHome as the launcher would, with a shadowed geocoder and a
 * MockWebServer. The remoteConfigUrl system property points the remote config fetch at the mock
 * server. The first test checks the stored city, the alarm broadcast, the update toast and the
 * permission request. The second test grants location and supplies a GPS fix, then waits for the
 * looked-up city and the stored latitude. Each test prints the visible screen text.
 */
package com.prirovio.waktusholatdankiblat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Replaces the geocoder with TestSupport's shadow, so that geocodeTo decides what a lookup
 * returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.SharedGeocoder.class)
public class ActivityHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // A single queued response answers one fetch; the body maps the package name to version 2.
        server.enqueue(new MockResponse().setBody("{\"com.prirovio.waktusholatdankiblat\": 2}"));
        server.start();
        // Set before any activity starts, because onCreate fetches at once.
        System.setProperty("remoteConfigUrl", server.url("/config.json").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that no later test reaches a server that has been shut down.
        System.clearProperty("remoteConfigUrl");
        server.shutdown();
    }

    // Starts the app the way the launcher does; the README's start command runs this test
    private ActivityHome start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first MAIN/LAUNCHER activity of the package; with none declared, get(0)
        // throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup runs the lifecycle through resume, so onCreate's fetch, broadcast and permission
        // logic have all run on return.
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class, launcher).setup().visible().get();
        System.out.println("Screen of " + info.activityInfo.name + ":");
        // Writes the visible text to the test output, so the screen can be read there.
        print(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * Visits every view depth-first, including children of hidden groups, but prints only visible
     * TextViews, which includes buttons.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    private String shownCity(ActivityHome activity) {
        return ((TextView) activity.findViewById(R.id.homeCity)).getText().toString();
    }

    @Test
    public void startShowsStoredCitySetsAlarmsAndReportsUpdate() throws Exception {
        // Stores a location and a city that the next assertion expects as Jakarta.
        TestSupport.storeJakarta(app);
        ActivityHome activity = start();

        assertEquals("Jakarta", shownCity(activity));
        // The base broadcast is the first one sent, and it names AlarmReceiver explicitly.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.prirovio.waktusholatdankiblat_ACTION_BASE", broadcast.getAction());
        assertEquals("com.prirovio.waktusholatdankiblat.broadcast.AlarmReceiver", broadcast.getComponent().getClassName());
        // The remote config reports version 2, above the installed 1
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.msg_update_available), ShadowToast.getTextOfLatestToast());
        // No location permission was granted here, so onCreate took the request branch.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
    }

    @Test
    public void grantedLocationIsStoredAndShown() throws Exception {
        // Granted before start, so onCreate reads the location at once and asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-6.595);
        location.setLongitude(106.816);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabled, because updateLocation reads only enabled providers.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The geocoder answers "Kota Bogor", and the screen is expected to show it without "Kota
        // ".
        TestSupport.geocodeTo("Kota Bogor", "Jawa Barat", "Indonesia", "ID");

        ActivityHome activity = start();

        // The lookup runs on its own thread and posts back, so the test polls.
        TestSupport.waitFor(() -> shownCity(activity).equals("Bogor"));
        // Coordinates are stored as strings, hence "-6.595".
        assertEquals("-6.595", app.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE).getString("latitude", ""));
    }
}
