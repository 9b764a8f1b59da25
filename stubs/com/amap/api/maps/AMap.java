// Stand-in for the AMap SDK, which no registry serves: the map of a MapView. It keeps the markers,
// camera, settings and listeners it is given, draws the markers on a plain background (Web
// Mercator at 256 dp per world width at zoom 0), and calls its listeners where a map would: camera
// changes, taps on markers, info windows and the map, and the location source.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    /** My-location type: centre the map on the first fix after each activation. */
    public static final int LOCATION_TYPE_LOCATE = 1;
    private static final float MIN_ZOOM = 3, MAX_ZOOM = 20;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    /** Markers in the order added; the last is on top. */
    private final List<Marker> overlays = new ArrayList<Marker>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private LocationSource locationSource;
    private boolean myLocationEnabled, sourceActive, resumed, centredOnFix;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private Location myLocation;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;

    /** Fixes the location source feeds the "my location" layer; failed AMapLocations are ignored. */
    private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!sourceActive || location == null
                    || (location instanceof AMapLocation && ((AMapLocation) location).getErrorCode() != 0)) {
                return;
            }
            myLocation = location;
            if (myLocationType == LOCATION_TYPE_LOCATE && !centredOnFix) {
                centredOnFix = true;
                moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
            view.invalidate();
        }
    };

    AMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        deactivateSource();
        locationSource = source;
        activateSource();
    }

    /** While on (and the map view resumed) the location source is active. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            activateSource();
        } else {
            deactivateSource();
            myLocation = null;
            view.invalidate();
        }
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    /** As moveCamera: the camera is there at once. */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update);
    }

    /** Takes every marker off the map. */
    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        if (options == null) {
            return null;
        }
        Marker marker = new Marker(options, overlays, view);
        overlays.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * This stub ignores the options and draws nothing, whereas the AMap SDK draws the polyline on
     * the map.
     */
    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    /**
     * This stub ignores the options and draws nothing, whereas the AMap SDK draws the circle on
     * the map.
     */
    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    void setResumed(boolean resumed) {
        this.resumed = resumed;
        if (resumed) {
            activateSource();
        } else {
            deactivateSource();
        }
    }

    void destroy() {
        setResumed(false);
        handler.removeCallbacksAndMessages(null);
        overlays.clear();
    }

    private void activateSource() {
        if (myLocationEnabled && locationSource != null && resumed && !sourceActive) {
            sourceActive = true;
            centredOnFix = false;
            locationSource.activate(locationListener);
        }
    }

    private void deactivateSource() {
        if (sourceActive) {
            sourceActive = false;
            locationSource.deactivate();
        }
    }

    /** Moves the camera now; the listener hears of it on the main thread after this returns. */
    private void changeCamera(CameraUpdate update) {
        if (update == null) {
            return;
        }
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        final CameraPosition position = new CameraPosition(target, zoom);
        camera = position;
        view.invalidate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                    cameraChangeListener.onCameraChangeFinish(position);
                }
            }
        });
    }

    // ---- projection, drawing and touch (called by MapView) ----

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private double worldSize() {
        return 256 * density() * Math.pow(2, camera.zoom);
    }

    private double[] world(LatLng p) {
        double size = worldSize();
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
        return new double[] {(p.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private float[] screen(LatLng p) {
        double[] w = world(p), c = world(camera.target);
        return new float[] {(float) (w[0] - c[0] + view.getWidth() / 2.0), (float) (w[1] - c[1] + view.getHeight() / 2.0)};
    }

    private LatLng at(float x, float y) {
        double size = worldSize();
        double[] c = world(camera.target);
        double wx = c[0] + x - view.getWidth() / 2.0, wy = c[1] + y - view.getHeight() / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size)))), wx / size * 360 - 180);
    }

    /** The icon's box, its bottom centre at the marker's point. */
    private RectF iconRect(Marker m) {
        float[] s = screen(m.getOptions().getPosition());
        Bitmap b = m.getOptions().getIcon() != null ? m.getOptions().getIcon().getBitmap() : null;
        float w = b != null ? b.getWidth() : 16 * density(), h = b != null ? b.getHeight() : 16 * density();
        return new RectF(s[0] - w / 2, s[1] - h, s[0] + w / 2, s[1]);
    }

    /** The info window's box: above the icon, moved by the info window offset. */
    private RectF infoRect(Marker m) {
        MarkerOptions o = m.getOptions();
        RectF icon = iconRect(m);
        float pad = 6 * density();
        paint.setTextSize(14 * density());
        boolean two = !TextUtils.isEmpty(o.getSnippet());
        float w = Math.max(paint.measureText(o.getTitle()), two ? paint.measureText(o.getSnippet()) : 0) + 2 * pad;
        float h = paint.getFontSpacing() * (two ? 2 : 1) + 2 * pad;
        float cx = icon.centerX() + o.getInfoWindowOffsetX(), bottom = icon.top + o.getInfoWindowOffsetY();
        return new RectF(cx - w / 2, bottom - h, cx + w / 2, bottom);
    }

    /** Markers on the map that have a position, bottom first. */
    private List<Marker> markers() {
        List<Marker> list = new ArrayList<Marker>();
        for (Marker m : overlays) {
            if (m.getOptions().getPosition() != null) {
                list.add(m);
            }
        }
        return list;
    }

    void draw(Canvas canvas) {
        canvas.drawColor(0xFFEDEAE2);
        List<Marker> markers = markers();
        for (Marker m : markers) {
            RectF r = iconRect(m);
            Bitmap b = m.getOptions().getIcon() != null ? m.getOptions().getIcon().getBitmap() : null;
            if (b != null) {
                canvas.drawBitmap(b, r.left, r.top, null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            }
        }
        if (myLocation != null) {
            float[] s = screen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setColor(0xFF2F7BF5);
            canvas.drawCircle(s[0], s[1], 7 * density(), paint);
        }
        for (Marker m : markers) {
            if (m.isInfoWindowShown()) {
                RectF r = infoRect(m);
                float pad = 6 * density();
                paint.setColor(Color.WHITE);
                canvas.drawRect(r, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(m.getOptions().getTitle(), r.left + pad, r.top + pad - paint.ascent(), paint);
                if (!TextUtils.isEmpty(m.getOptions().getSnippet())) {
                    canvas.drawText(m.getOptions().getSnippet(), r.left + pad,
                            r.top + pad - paint.ascent() + paint.getFontSpacing(), paint);
                }
            }
        }
    }

    /**
     * A tap: on a shown info window, its listener; on a marker, the marker listener, and unless it
     * returns true the default (centre on the marker, show its info window); elsewhere the info
     * windows close and the map listener hears the point.
     */
    void tap(float x, float y) {
        List<Marker> markers = markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (m.isInfoWindowShown() && infoRect(m).contains(x, y)) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(m);
                }
                return;
            }
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (iconRect(m).contains(x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    animateCamera(CameraUpdateFactory.changeLatLng(m.getOptions().getPosition()));
                    m.showInfoWindow();
                }
                return;
            }
        }
        for (Marker m : markers) {
            if (m.isInfoWindowShown()) {
                m.hideInfoWindow();
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(at(x, y));
        }
    }

    boolean canScroll() {
        return uiSettings.scrollGestures;
    }

    /** A finger drag moves the centre by (dx, dy) px. */
    void pan(float dx, float dy) {
        camera = new CameraPosition(at(view.getWidth() / 2f + dx, view.getHeight() / 2f + dy), camera.zoom);
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** The drag ended. */
    void settle() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    public interface OnMarkerClickListener {
        /** True when handled, which skips the default behaviour. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }
}
