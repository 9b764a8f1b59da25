// Stand-in for the AMap SDK, which no registry serves: the settings of an AMapLocationClient.
package com.amap.api.location;

public class AMapLocationClientOption {
    /** Hight_Accuracy: GPS and network providers. */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public enum AMapLocationProtocol {
        HTTP
    }

    boolean onceLocation;
    boolean gpsFirst;
    long httpTimeOut = 30000;
    long interval = 2000;
    boolean needAddress = true;
    boolean locationCacheEnable = true;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    /** One fix, then the client stops. */
    public AMapLocationClientOption setOnceLocation(boolean once) {
        this.onceLocation = once;
        return this;
    }

    /** In Hight_Accuracy mode, wait for GPS only. */
    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    /** How long to wait for a fix before an ERROR_TIMEOUT location, in ms. */
    public AMapLocationClientOption setHttpTimeOut(long ms) {
        this.httpTimeOut = ms;
        return this;
    }

    /** Time between fixes of a continuous client, in ms. */
    public AMapLocationClientOption setInterval(long ms) {
        this.interval = ms;
        return this;
    }

    /** Whether fixes carry an address. */
    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    /** Same as setOnceLocation(true) when set. */
    public AMapLocationClientOption setOnceLocationLatest(boolean latest) {
        if (latest) {
            onceLocation = true;
        }
        return this;
    }

    /** Whether a recent last-known fix may answer at once. */
    public AMapLocationClientOption setLocationCacheEnable(boolean enable) {
        this.locationCacheEnable = enable;
        return this;
    }

    /** No sensors are used: kept for the API only. */
    public AMapLocationClientOption setSensorEnable(boolean enable) {
        return this;
    }

    /** Wi-Fi scanning is left to the system: kept for the API only. */
    public AMapLocationClientOption setWifiScan(boolean enable) {
        return this;
    }

    /** No network protocol is used: kept for the API only. */
    public static void setLocationProtocol(AMapLocationProtocol protocol) {
    }
}
