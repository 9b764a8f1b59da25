// Stand-in for the AMap SDK, which no registry serves: reverse geocoding (the address of a point),
// answered from the place list in places.tsv.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

public class GeocodeSearch {
    /** Coordinate type of the map (GCJ-02). */
    public static final String AMAP = "autonavi";

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The address of the query point: the district of the nearest known place, with that place's
     * street and name when it lies within the query radius. The result is null when no known place
     * is within PlaceData.AREA_RANGE. Code 1902 when the place list can't be read. The listener
     * hears it on the main thread, after this returns.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        final OnGeocodeSearchListener l = listener;
        if (l == null || query == null || query.point == null) {
            return;
        }
        LatLonPoint p = query.point;
        RegeocodeResult r = null;
        PoiItem near = PlaceData.nearest(p.getLatitude(), p.getLongitude(), PlaceData.AREA_RANGE);
        if (near != null) {
            boolean close = PlaceData.distance(near, p.getLatitude(), p.getLongitude()) <= query.radius;
            r = new RegeocodeResult(new RegeocodeAddress(PlaceData.address(near, close), near.getCityName()));
        }
        final RegeocodeResult result = r;
        final int code = PlaceData.all() == null ? 1902 : 1000;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onRegeocodeSearched(result, code);
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
