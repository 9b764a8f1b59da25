// Stand-in for the AMap SDK, which no registry serves: a marker on the map.
package com.amap.api.maps.model;

import android.text.TextUtils;
import android.view.View;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<?> overlays;
    private final View map;
    private Object object;
    private boolean infoWindowShown;

    /** Made by AMap.addMarker: overlays is the map's list that holds it, map the view to redraw. */
    public Marker(MarkerOptions options, List<?> overlays, View map) {
        this.options = options;
        this.overlays = overlays;
        this.map = map;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    /** Any object the caller attaches. */
    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /** Shows the title (and snippet) above the marker; nothing without a title. */
    public void showInfoWindow() {
        infoWindowShown = !TextUtils.isEmpty(options.getTitle());
        map.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        map.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown && overlays.contains(this);
    }

    /** Takes the marker off the map. */
    public void remove() {
        overlays.remove(this);
        infoWindowShown = false;
        map.invalidate();
    }
}
