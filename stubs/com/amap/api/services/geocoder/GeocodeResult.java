// Stand-in for the AMap SDK, which no registry serves: the answer to a geocoding (by name) request,
// named only by OnGeocodeSearchListener; nothing in the app asks for one.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
