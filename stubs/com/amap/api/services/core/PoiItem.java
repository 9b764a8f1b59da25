// Stand-in for the AMap SDK, which no registry serves: one place (point of interest).
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one place from places.tsv and is built only from such a row or from a parcel this class
 * wrote. Unlike the AMap class, it has no public constructor and keeps no place id.
 */
public class PoiItem implements Parcelable {
    final String title;
    final String type;
    private final LatLonPoint point;
    private final String provinceName, cityName, cityCode, adName, adCode, businessArea, snippet;

    /** Fields in the order of a places.tsv line; null becomes "". */
    PoiItem(String[] f) {
        title = text(f[0]);
        type = text(f[1]);
        point = new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
        provinceName = text(f[4]);
        cityName = text(f[5]);
        cityCode = text(f[6]);
        adName = text(f[7]);
        adCode = text(f[8]);
        businessArea = text(f[9]);
        snippet = text(f[10]);
    }

    private static String text(String s) {
        return s == null ? "" : s.trim();
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    /** The street address. */
    public String getSnippet() {
        return snippet;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCode() {
        return cityCode;
    }

    /** The district name. */
    public String getAdName() {
        return adName;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getBusinessArea() {
        return businessArea;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {title, type, String.valueOf(point.getLatitude()),
                String.valueOf(point.getLongitude()), provinceName, cityName, cityCode, adName, adCode,
                businessArea, snippet});
    }

    public static final Parcelable.Creator<PoiItem> CREATOR = new Parcelable.Creator<PoiItem>() {
        @Override
        public PoiItem createFromParcel(Parcel in) {
            return new PoiItem(in.createStringArray());
        }

        @Override
        public PoiItem[] newArray(int size) {
            return new PoiItem[size];
        }
    };
}
