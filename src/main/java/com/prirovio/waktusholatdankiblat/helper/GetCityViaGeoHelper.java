/*
 * Reverse-geocodes a coordinate with the platform Geocoder and takes the first match. It stores
 * the coordinates, formatted place names, country and an update timestamp in the
 * "andi_prayer_time" preferences. It calls App when the country code differs from the stored one,
 * and returns the city name, or an empty string if there is no match or anything throws.
 */
package com.prirovio.waktusholatdankiblat.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.prirovio.waktusholatdankiblat.App;
import com.prirovio.waktusholatdankiblat.utils.AndiUtil;

import java.util.List;
import java.util.Locale;

public class GetCityViaGeoHelper {

    public static String getCityName(Context context, double latitude, double longitude) {
        String cityName;

        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            // Only one result is requested, so index 0 is the sole candidate used below.
            if (addresses.size() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("andi_prayer_time",
                    Context.MODE_PRIVATE
                );
                // Read before the editor writes below, so it holds the previous country; the "id"
                // default means a first run in a country with code "id" triggers no change
                // callback.
                String oldCountryCode = prefs.getString("countryCode", "id");

                if (addresses.get(0).getLocality() != null) {
                    cityName = addresses.get(0).getLocality();
                } else {
                    cityName = addresses.get(0).getFeatureName();
                }

                String subStateName = addresses.get(0).getSubAdminArea();
                String stateName = addresses.get(0).getAdminArea();
                String countryName = addresses.get(0).getCountryName();
                String countryCode = addresses.get(0).getCountryCode();

                // A missing or empty sub-area falls back to the admin area, which may itself be
                // null.
                if (subStateName == null || subStateName.equals("")) {
                    subStateName = stateName;
                }

                // Blanks the country when it equals the city, e.g. city "Singapore" with country
                // "Singapore", so the name is not stored twice.
                if (cityName.equals(countryName)) {
                    countryName = "";
                }

                SharedPreferences.Editor editor = prefs.edit();

                if(!TextUtils.isEmpty(cityName)) {
                    cityName = AndiUtil.formatPlaceName(cityName);
                }

                if(!TextUtils.isEmpty(subStateName)) {
                    subStateName = AndiUtil.formatPlaceName(subStateName);
                }

                editor.putString("latitude", String.valueOf(latitude));
                editor.putString("longitude", String.valueOf(longitude));
                editor.putString("cityName", cityName);
                editor.putString("subStateName", subStateName == null ? "" : subStateName);
                editor.putString("countryName", countryName == null ? "" : countryName);
                editor.putString("countryCode", countryCode == null ? "" : countryCode);
                editor.putLong("lastUpdateLocation", System.currentTimeMillis());
                // Reset on each geocoder update so the stored location is treated as coming from
                // this lookup.
                editor.putBoolean("usingTimezoneFromAPIV2", false);
                editor.apply();

                // The country changed since the last stored location
                if(countryCode != null && !countryCode.equals(oldCountryCode)) {
                    // Called after apply(), whose in-memory update is immediate, so the new
                    // country code is already readable from these preferences here.
                    App.onCountryCodeChanged(context);
                }

                return cityName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
