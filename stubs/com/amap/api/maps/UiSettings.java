// Stand-in for the AMap SDK, which no registry serves: the map's controls and gestures. The
// stand-in map has no buttons; it pans with a finger while scroll gestures are on.
package com.amap.api.maps;

public final class UiSettings {
    boolean myLocationButton, zoomControls = true, scaleControls;
    boolean tiltGestures = true, rotateGestures = true, zoomGestures = true, scrollGestures = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }
}
