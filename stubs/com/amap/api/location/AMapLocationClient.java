// Stand-in for the AMap SDK, which no registry serves: locates through Android's LocationManager,
// turns the fix into map coordinates (GCJ-02, inside China) and adds the address of the nearest
// place of the place list. Listeners hear on the main thread.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    /** A last-known fix at most this old (ms) may answer at once. */
    private static final long CACHE_AGE = 60000;
    /** A place this close (m) gives the street and name of the address. */
    private static final double PLACE_RANGE = 500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private LocationManager manager;
    private boolean started;

    private final LocationListener fixes = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            deliver(fix);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            report(new AMapLocation(LocationManager.GPS_PROVIDER, AMapLocation.ERROR_TIMEOUT), option.onceLocation);
        }
    };

    public AMapLocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the GPS provider (fine permission only) and, unless gpsFirst, the network provider for a
     * fix every interval ms; a recent last-known fix answers first. With onceLocation the first fix
     * stops it. Without permission or an enabled provider the listener hears a location with an
     * error code instead, and so it does when no fix came within httpTimeOut ms.
     */
    public void startLocation() {
        if (started) {
            return;
        }
        started = true;
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            report(new AMapLocation(LocationManager.GPS_PROVIDER, AMapLocation.ERROR_NO_PERMISSION), true);
            return;
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<String>();
        if (manager != null) {
            List<String> present = manager.getAllProviders();
            String[] wanted = option.gpsFirst ? new String[] {LocationManager.GPS_PROVIDER}
                    : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (String p : wanted) {
                if ((fine || !p.equals(LocationManager.GPS_PROVIDER)) && present.contains(p)
                        && manager.isProviderEnabled(p)) {
                    providers.add(p);
                }
            }
        }
        if (providers.isEmpty()) {
            report(new AMapLocation(LocationManager.GPS_PROVIDER, AMapLocation.ERROR_NO_PROVIDER), true);
            return;
        }
        try {
            Location cached = null;
            for (int i = 0; option.locationCacheEnable && i < providers.size(); i++) {
                Location l = manager.getLastKnownLocation(providers.get(i));
                if (l != null && System.currentTimeMillis() - l.getTime() <= CACHE_AGE
                        && (cached == null || l.getTime() > cached.getTime())) {
                    cached = l;
                }
            }
            if (cached != null) {
                final Location fix = cached;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(fix);
                    }
                });
                if (option.onceLocation) {
                    return;
                }
            }
            for (String p : providers) {
                manager.requestLocationUpdates(p, option.interval, 0f, fixes, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            report(new AMapLocation(LocationManager.GPS_PROVIDER, AMapLocation.ERROR_NO_PERMISSION), true);
            return;
        }
        // In this stub httpTimeOut limits the wait for any fix from the Android providers, whereas
        // in the AMap SDK it is the timeout of the SDK's own network request.
        handler.postDelayed(timeout, option.httpTimeOut);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        if (manager != null) {
            manager.removeUpdates(fixes);
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Tells the listener later on the main thread; stops first when end. */
    private void report(final AMapLocation location, final boolean end) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (end) {
                    stopLocation();
                }
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    private void deliver(Location fix) {
        if (!started) {
            return;
        }
        handler.removeCallbacks(timeout);
        if (option.onceLocation) {
            stopLocation();
        }
        if (listener != null) {
            listener.onLocationChanged(located(fix));
        }
    }

    private AMapLocation located(Location fix) {
        Location l = new Location(fix);
        double[] gcj = toMapDatum(fix.getLatitude(), fix.getLongitude());
        l.setLatitude(gcj[0]);
        l.setLongitude(gcj[1]);
        AMapLocation a = new AMapLocation(l);
        // The address comes from the nearest entry of the bundled place list within
        // PlaceData.AREA_RANGE, not from the reverse geocoding the AMap SDK does. A fix with no
        // listed place in range therefore keeps empty address fields.
        PoiItem near = option.needAddress ? PlaceData.nearest(gcj[0], gcj[1], PlaceData.AREA_RANGE) : null;
        if (near != null) {
            boolean close = PlaceData.distance(near, gcj[0], gcj[1]) <= PLACE_RANGE;
            a.address = PlaceData.address(near, close);
            a.province = near.getProvinceName();
            a.city = near.getCityName();
            a.district = near.getAdName();
            a.street = close ? near.getSnippet() : "";
            a.adCode = near.getAdCode();
            a.cityCode = near.getCityCode();
        }
        Bundle extras = new Bundle();
        extras.putString("citycode", a.cityCode);
        extras.putString("desc", a.address);
        a.setExtras(extras);
        return a;
    }

    /** GPS (WGS-84) to the map datum GCJ-02, which shifts points inside China only. */
    private static double[] toMapDatum(double lat, double lon) {
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] {lat, lon};
        }
        final double a = 6378245.0, ee = 0.00669342162296594323;
        double x = lon - 105.0, y = lat - 35.0;
        double common = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + common + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + common + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] {lat + dLat, lon + dLon};
    }
}
