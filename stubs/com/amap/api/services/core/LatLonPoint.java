// Stand-in for the AMap SDK, which no registry serves: a point (latitude, longitude) of the search services.
package com.amap.api.services.core;

public class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** "latitude,longitude": callers split this on the comma. */
    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
