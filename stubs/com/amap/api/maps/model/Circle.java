// Stand-in for the AMap SDK, which no registry serves: a circle on the map (not drawn).
package com.amap.api.maps.model;

public final class Circle {

    public void setFillColor(int color) {
    }
}
