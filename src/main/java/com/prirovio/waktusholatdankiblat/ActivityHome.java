/*
 * Applies the chosen language before the layout loads, then shows the stored city, asks
 * AlarmReceiver to set the alarms, and fetches the remote config in the background. The remote
 * config's callback compares the remote version with the installed one. The location path runs
 * either at once, when fine location is already granted, or from onRequestPermissionsResult after
 * the user grants it. Both paths end in updateLocation, whose background city lookup is followed
 * on the main thread by showCity and setAlarms again. All of these read or write the same private
 * settings file.
 */
package com.prirovio.waktusholatdankiblat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirovio.waktusholatdankiblat.broadcast.AlarmReceiver;
import com.prirovio.waktusholatdankiblat.helper.GetCityViaGeoHelper;
import com.prirovio.waktusholatdankiblat.helper.RemoteConfigAndCheckUpdate;

/**
 * The start: shows the stored city, has the alarms set, fetches the remote config, and stores the
 * device's last known location once the location permission is granted.
 */
public class ActivityHome extends AppCompatActivity {
    /**
     * Tags the one permission request, so onRequestPermissionsResult ignores results of any other
     * request.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private TextView homeCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout inflated next reads its strings in the chosen
        // language.
        App.applyLocale(this);
        setContentView(R.layout.activity_home);
        homeCity = findViewById(R.id.homeCity);
        showCity();
        setAlarms();

        // The toast goes through runOnUiThread, so it is shown on the main thread whichever thread
        // runs this callback.
        new RemoteConfigAndCheckUpdate().fetchRemoteConfig(getApplicationContext(), remoteVersion -> {
            try {
                // Version codes are compared as longs; for example remote 2 against installed 1
                // shows the update message, and equal versions show nothing.
                long installed = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                if (remoteVersion > installed)
                    runOnUiThread(() -> App.showMessage(this, getString(R.string.msg_update_available)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            updateLocation();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS exists only from Android 13, so it is requested only there; older
            // versions ask for location alone.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSIONS);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and that is always ACCESS_FINE_LOCATION because both
        // request arrays list it first. A cancelled dialog gives an empty array and does nothing.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            updateLocation();
    }

    private void showCity() {
        SharedPreferences data = getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        String cityName = data.getString("cityName", "");
        // A missing or empty city shows the msg_widget_free text instead of a blank field.
        homeCity.setText(cityName.equals("") ? getString(R.string.msg_widget_free) : cityName);
    }

    private void setAlarms() {
        // The explicit component delivers the base action to AlarmReceiver even though the intent
        // is sent as a broadcast.
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.prirovio.waktusholatdankiblat_ACTION_BASE");
        sendBroadcast(intent);
    }

    // The geocoder may go to the network, so the city is looked up off the main thread
    private void updateLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // Only enabled providers are read, and the newest fix wins; for example a GPS fix one
            // minute old loses to a network fix ten seconds old.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime()))
                    location = last;
            }
        } catch (SecurityException e) {
            // A revoked permission ends the scan early, keeping whatever fix was already found,
            // possibly none.
            e.printStackTrace();
        }
        // With no fix, the stored city and the alarms are left unchanged.
        if (location == null)
            return;

        final Location found = location;
        new Thread(() -> {
            GetCityViaGeoHelper.getCityName(getApplicationContext(), found.getLatitude(), found.getLongitude());
            // Views may be touched only on the main thread; showCity and setAlarms then read what
            // the lookup stored.
            runOnUiThread(() -> {
                showCity();
                setAlarms();
            });
        }).start();
    }
}
