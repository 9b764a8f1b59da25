/*
 * Streams the response body into a temporary file with 8 KB reads, counting bytes and posting
 * progress to the shared main-thread Handler, then moves the finished file into place.
 * OkHttpUtils.execute calls parseNetworkResponse on the network thread and delivers the returned
 * File to onResponse.
 */
package com.selvono.net.library.callback;

import com.selvono.net.library.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Saves the response body as destFileDir/destFileName, reporting progress on the main thread.
 * The body is written to a ".tmp" file first and renamed when complete, so a broken download
 * never leaves a file under the final name.
 */
public abstract class FileCallBack extends Callback<File> {
    private static final long PROGRESS_STEP_UNKNOWN = 64 * 1024;

    private String destFileDir;
    private String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws IOException {
        File dir = new File(destFileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destFileName);
        File temp = new File(dir, destFileName + ".tmp");
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = response.body().byteStream();
            final long total = response.body().contentLength();
            fos = new FileOutputStream(temp);
            byte[] buf = new byte[8192];
            long sum = 0;
            // Example with total 1000: a first read of 100 bytes compares 10 against 0 and posts,
            // while a first read of 5 compares 0 against 0 and waits. With an unknown length, the
            // first post comes after 64 KB.
            long lastPosted = -1;
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // Posts when the percentage moves (or every 64 KB when the length is unknown).
                boolean post = total > 0 ? (sum * 100 / total) != (lastPosted * 100 / total) : sum - lastPosted >= PROGRESS_STEP_UNKNOWN;
                if (post || sum == total) {
                    lastPosted = sum;
                    postProgress(sum, total, id);
                }
            }
            fos.flush();
            fos.close();
            // Nulling fos after closing it keeps the finally block from closing it a second time.
            fos = null;
            // This covers an end the loop did not post, such as an unknown length or an empty
            // body, which posts (0, total) once.
            if (lastPosted != sum) {
                postProgress(sum, total, id);
            }
            // The old file is deleted first because File.renameTo can fail when the target exists.
            // If the delete fails, the download fails and the old file stays.
            if (file.exists() && !file.delete()) {
                throw new IOException("can not replace " + file);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("can not save " + file);
            }
            return file;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After a successful rename the temp name no longer exists, so this only removes a
            // partial file left by an exception.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    private void postProgress(final long progress, final long total, final int id) {
        // getInstance does not replace the client here; it is only a way to reach the shared
        // Handler.
        OkHttpUtils.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                inProgress(progress, total, id);
            }
        });
    }
}
