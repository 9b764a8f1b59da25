// Stand-in for the AMap SDK, which no registry serves: a line on the map (kept, not drawn).
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<?> overlays;

    /** Made by AMap.addPolyline: overlays is the map's list that holds it. */
    public Polyline(PolylineOptions options, List<?> overlays) {
        this.options = options;
        this.overlays = overlays;
    }

    /** Takes the line off the map. */
    public void remove() {
        overlays.remove(this);
    }
}
