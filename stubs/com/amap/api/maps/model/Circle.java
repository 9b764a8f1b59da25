// Stand-in for the AMap SDK, which no registry serves: a circle on the map (kept, not drawn).
package com.amap.api.maps.model;

public final class Circle {
    private final CircleOptions options;

    /** Made by AMap.addCircle. */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public void setFillColor(int color) {
        options.fillColor = color;
    }
}
