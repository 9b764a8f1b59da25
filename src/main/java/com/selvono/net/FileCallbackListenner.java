/*
 * Callback contract for file downloads that reports the start, progress, the saved file or an
 * error.
 */
package com.selvono.net;

import java.io.File;

public interface FileCallbackListenner {

    public void onError(Exception e);

    public void onResponse(File response);

    public void inProgress(long progress, long total);
    
    public void onBefore();
}
