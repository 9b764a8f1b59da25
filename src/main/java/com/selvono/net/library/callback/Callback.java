package com.selvono.net.library.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Result handler of a RequestCall. parseNetworkResponse runs on the network thread; all the
 * other methods run on the main thread.
 */
public abstract class Callback<T> {
    public void onBefore(Request request, int id) {
    }

    /**
     * Download progress in bytes; total is -1 when the length is unknown.
     */
    public void inProgress(long progress, long total, int id) {
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
