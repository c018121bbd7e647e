/*
 * Checks, under Robolectric, how a geocoded position is stored in the "andi_prayer_time"
 * preferences and turned into a calculation method, how the map screen reports the distance to the
 * Kaaba and warns when offline, and how the remote config is fetched and stored. Tests and app
 * code share that one preferences file, so assertions read exactly what the app wrote. The
 * geocoder's address list is static, so each test that depends on it sets or clears it first.
 */
package com.prirovio.waktusholatdankiblat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.prirovio.waktusholatdankiblat.helper.GetCityViaGeoHelper;
import com.prirovio.waktusholatdankiblat.helper.RemoteConfigAndCheckUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The shadow makes every Geocoder the app creates return the one static address list that the
 * tests fill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.SharedGeocoder.class)
public class LocationAndConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);

    @Test
    public void geocodedPlaceIsStoredAndCountryChangeSetsMethod() {
        TestSupport.geocodeTo("Kota Makkah", "Makkah Province", "Saudi Arabia", "SA");

        // The leading "Kota " is dropped from the locality, and the coordinates are stored as the
        // strings of the doubles passed in.
        assertEquals("Makkah", GetCityViaGeoHelper.getCityName(app, 21.42, 39.83));
        assertEquals("21.42", prefs.getString("latitude", ""));
        assertEquals("39.83", prefs.getString("longitude", ""));
        assertEquals("Makkah", prefs.getString("cityName", ""));
        assertEquals("Makkah Province", prefs.getString("subStateName", ""));
        assertEquals("Saudi Arabia", prefs.getString("countryName", ""));
        assertEquals("SA", prefs.getString("countryCode", ""));
        // Storing country code SA also sets method "4", with autoCalc never set.
        assertEquals("4", prefs.getString("typeCalcNew", ""));
    }

    @Test
    public void noAddressStoresNothing() {
        // The list outlives earlier tests, so it is emptied here to make the lookup find no
        // address.
        TestSupport.SharedGeocoder.ADDRESSES.clear();

        assertEquals("", GetCityViaGeoHelper.getCityName(app, 21.42, 39.83));
        assertFalse(prefs.contains("latitude"));
    }

    @Test
    public void countryMethodFollowsCodeOnlyWhileAutoCalc() {
        // A lower-case "my" still yields method "0".
        prefs.edit().putString("countryCode", "my").commit();
        App.onCountryCodeChanged(app);
        assertEquals("0", prefs.getString("typeCalcNew", ""));

        prefs.edit().putString("countryCode", "FR").commit();
        App.onCountryCodeChanged(app);
        assertEquals("1", prefs.getString("typeCalcNew", ""));

        // With autoCalc off, the code US leaves the "1" from the previous step unchanged.
        prefs.edit().putBoolean("autoCalc", false).putString("countryCode", "US").commit();
        App.onCountryCodeChanged(app);
        assertEquals("1", prefs.getString("typeCalcNew", ""));
    }

    @Test
    public void mapScreenShowsDistanceAndWarnsOffline() {
        TestSupport.storeJakarta(app);
        // A null active network makes the device look offline to the activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ActivityMapDistance activity = Robolectric.buildActivity(ActivityMapDistance.class,
                new Intent(app, ActivityMapDistance.class)).setup().get();

        String text = ((TextView) activity.findViewById(R.id.distanceInfo)).getText().toString();
        // The regex accepts any whole distance from 7900 to 7999 km, and the place joins city,
        // sub-state and country.
        assertTrue(text, text.matches("79\\d\\d KM from Jakarta, DKI, Indonesia to the Kaaba"));
        assertEquals(app.getString(R.string.msg_no_internet_location), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Serves one canned response from a local server and returns the version that
     * fetchRemoteConfig hands to its callback.
     */
    private int fetch(MockResponse response) throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(response);
        server.start();
        // The config URL is read from this system property; clearing it in finally keeps later
        // fetches away from the shut-down server.
        System.setProperty("remoteConfigUrl", server.url("/config.json").toString());
        try {
            CompletableFuture<Integer> version = new CompletableFuture<>();
            new RemoteConfigAndCheckUpdate().fetchRemoteConfig(app, version::complete);
            // The timeout makes the test fail instead of hang if the callback never fires.
            return version.get(10, TimeUnit.SECONDS);
        } finally {
            System.clearProperty("remoteConfigUrl");
            server.shutdown();
        }
    }

    @Test
    public void remoteConfigIsStoredAndVersionReported() throws Exception {
        // The version comes from the key named after the package, and the other keys are copied
        // into preferences.
        assertEquals(7, fetch(new MockResponse().setBody("{\"com.prirovio.waktusholatdankiblat\": 7, \"hijriUsingUmm\": true,"
                + " \"adjustHijrRemoteUmm\": -1, \"adjustHijrRemoteJoda\": 2, \"minuteToShowInterstitial\": 30}")));
        assertTrue(prefs.getBoolean("hijriUsingUmm", false));
        assertEquals(-1, prefs.getInt("adjustHijrRemoteUmm", 0));
        assertEquals(2, prefs.getInt("adjustHijrRemoteJoda", 0));
        assertEquals(30, prefs.getLong("minuteToShowInterstitial", 0));
    }

    @Test
    public void remoteConfigErrorOrBadBodyReportsZero() throws Exception {
        // Both an HTTP 500 and a body that isn't JSON report version 0 and store none of the keys.
        assertEquals(0, fetch(new MockResponse().setResponseCode(500)));
        assertEquals(0, fetch(new MockResponse().setBody("not json")));
        assertFalse(prefs.contains("hijriUsingUmm"));
    }
}
