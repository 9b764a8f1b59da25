// Stand-in for the AMap SDK, which no registry serves: a fix with its address. The address comes
// from the nearest place of the place list (services/places.tsv).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    /** Error codes (a fix has 0): no location permission; no location provider on; no fix in time. */
    public static final int ERROR_NO_PERMISSION = 12, ERROR_NO_PROVIDER = 13, ERROR_TIMEOUT = 14;

    int errorCode;
    String address = "", province = "", city = "", district = "", street = "", adCode = "", cityCode = "";

    AMapLocation(Location fix) {
        super(fix);
    }

    /** A failed location (no coordinates) with its error code. */
    AMapLocation(String provider, int errorCode) {
        super(provider);
        this.errorCode = errorCode;
    }

    /** 0 for a fix, otherwise one of the ERROR_ codes. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The full address, e.g. "广东省深圳市南山区科技中一路腾讯大厦"; "" if unknown. */
    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    /** The district's area code, e.g. "440305". */
    public String getAdCode() {
        return adCode;
    }

    /** The city's phone code, e.g. "0755". */
    public String getCityCode() {
        return cityCode;
    }
}
