// Stand-in for the AMap SDK, which no registry serves: the search services' exception.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
