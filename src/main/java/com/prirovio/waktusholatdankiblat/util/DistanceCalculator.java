/*
 * Keeps the Kaaba's coordinates in degrees and a mean Earth radius of 6371 km; inputs are degrees
 * too.
 */
package com.prirovio.waktusholatdankiblat.util;

public class DistanceCalculator {
    private static final double KAABA_LATITUDE = 21.4225368;
    private static final double KAABA_LONGITUDE = 39.8261937;
    private static final double EARTH_RADIUS_KM = 6371;

    // Great-circle distance in km from the point to the Kaaba (haversine)
    public static double calculateDistance(double latitude, double longitude){
        double dLat = Math.toRadians(KAABA_LATITUDE - latitude);
        double dLon = Math.toRadians(KAABA_LONGITUDE - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(KAABA_LATITUDE))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The atan2 form gives the central angle in radians; at the Kaaba itself a is 0, so the
        // distance is 0 km.
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
