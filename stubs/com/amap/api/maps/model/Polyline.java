// Stand-in for the AMap SDK, which no registry serves: a line on the map (not drawn).
package com.amap.api.maps.model;

public final class Polyline {

    public void remove() {
    }
}
