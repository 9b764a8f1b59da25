// Stand-in for the AMap SDK, which no registry serves: the map's controls and gestures. The
// stand-in map has no buttons, tilt, rotation or zoom gestures; it pans with a finger while scroll
// gestures are on.
package com.amap.api.maps;

public final class UiSettings {
    boolean scrollGestures = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }
}
