/*
 * Shows the saved location and the Kaaba on a Google map, joined by a geodesic line, with the
 * distance between them in a text line above. onCreate reads the coordinates and place names from
 * the andi_prayer_time preferences into fields, fills in the text, and then asks the map fragment
 * for its map. onMapReady uses those fields to place both markers, the line and the camera. A
 * camera-idle listener keeps the zoom from going past 16.5.
 */
package com.prirovio.waktusholatdankiblat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.prirovio.waktusholatdankiblat.util.DistanceCalculator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Locale;

public class ActivityMapDistance extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Set from preferences in onCreate before getMapAsync is called, so onMapReady sees them
     * filled; a missing value reads as 0.0.
     */
    private double latitude;
    private double longitude ;
    private String cityName;
    private GoogleMap map;
    /**
     * Last camera state whose zoom the idle listener has handled; it stays null until the first
     * idle event.
     */
    private CameraPosition lastCameraPosition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.applyLocale(this);
        setContentView(R.layout.activity_maps_distance);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.activity_title_maps_distance));
        }

        TextView distanceInfo = findViewById(R.id.distanceInfo);

        SharedPreferences data = getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);
        latitude = App.readDouble(data, "latitude", 0.0);
        longitude = App.readDouble(data, "longitude", 0.0);
        cityName = data.getString("cityName", "");
        // An empty saved city name becomes the fixed text My Location, both in the distance line
        // and as the marker title.
        if(cityName.equals(""))
            cityName = "My Location";

        //Get SubState Name and Country
        String locationName = cityName;
        String subAdminArea = data.getString("subStateName", "");
        String country = data.getString("countryName", "");
        // Each non-empty part is appended after a comma, giving city, sub-state, country; with
        // both parts empty only the city is shown.
        if(!subAdminArea.equals(""))
            locationName += ", "+subAdminArea;
        if(!country.equals(""))
            locationName += ", "+country;

        distanceInfo.setText(this.getString(R.string.qibla_distance_second, formatDistance(latitude,longitude),locationName));



        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The map is requested even when offline; the only effect here is a message.
        if(!App.isOnline(this)){
            App.showMessage(this, getString(R.string.msg_no_internet_location));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        //Marker On My Location
        MarkerOptions myMarkerOptions = new MarkerOptions();
        LatLng myLocation = new LatLng(latitude,longitude);
        myMarkerOptions.position(myLocation);
        myMarkerOptions.draggable(false);
        map.addMarker(myMarkerOptions).setTitle(cityName);

        //Marker on Kaaba
        MarkerOptions kaabaMarkerOptions = new MarkerOptions();
        LatLng kaabaLocation = new LatLng(21.4225368,39.8261937);
        kaabaMarkerOptions.position(kaabaLocation);
        kaabaMarkerOptions.draggable(false);
        Marker kaaba = map.addMarker(kaabaMarkerOptions);
        kaaba.setTitle(getString(R.string.kaaba));


        // Zoom level 1 is a world-scale view centred on the saved location.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                myLocation,1));

        //Disable Toolbar
        map.getUiSettings().setMapToolbarEnabled(false);//Hide Bottom Button Navigate
        map.getUiSettings().setCompassEnabled(true);

        // Geodesic makes the segment follow the great-circle route between the two points, not a
        // straight line on the projected map.
        map.addPolyline(new PolylineOptions()
                .geodesic(true)
                .add(myLocation)
                .add(kaabaLocation)
                .color(Color.RED));

        // Limit the zoom level to 16.5
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition cameraPosition = map.getCameraPosition();
                // Only a zoom change since the last handled idle is checked, so pans do nothing.
                // For example, a pinch to 18 starts an animation to 16.5, whose own idle event
                // then sees zoom 16.5, which is not above the limit, so it stops there.
                if(lastCameraPosition == null || lastCameraPosition.zoom != cameraPosition.zoom){
                    lastCameraPosition = map.getCameraPosition();
                    if(lastCameraPosition.zoom > 16.50f)
                        map.animateCamera(CameraUpdateFactory.zoomTo(16.50f));
                }

            }
        });

        // Opens the Kaaba marker's title bubble right after setup.
        kaaba.showInfoWindow();

    }

    //Calculate Distance
    private String formatDistance(double from_latitude, double from_longitude)
    {
        double distanceFinal = DistanceCalculator.calculateDistance(from_latitude, from_longitude);

        // Locale.ENGLISH keeps ASCII digits whatever the app language is; %.0f rounds to a whole
        // number, so 8123.6 becomes 8124 KM.
        return String.format(Locale.ENGLISH, "%.0f", distanceFinal) + " KM";

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate simply closes this screen.
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }
}
