// Stand-in for the AMap SDK, which no registry serves: feeds the map's "my location" layer. The map
// activates it while the layer is on and the map view is resumed.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
