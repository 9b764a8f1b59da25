package com.selvono.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selvono.net.OkHttpManager;
import com.selvono.net.library.OkHttpUtils;
import com.selvono.net.library.builder.GetBuilder;
import com.selvono.net.library.callback.FileCallBack;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Queue of file downloads. addDownloadItem registers a file (its JSON from the page, holding at
 * least "name") and the folder to save it in, and returns the id that download() then fetches.
 * Transfers run through OkHttpUtils and FileCallBack, as those of OkDownload do; the callbacks
 * come on the main thread.
 */
public class IMFileManager {

    public interface FileTransCallback {
        void onSucess(String localPath);

        void onProgress(int pos);

        void onFaild(String err);
    }

    private static IMFileManager instance;

    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Map<Integer, Item> mItems = new ConcurrentHashMap<Integer, Item>();
    /** Tag of the calls started here, so cancelAll stops only those. */
    private final Object mTag = new Object();

    private IMFileManager() {
    }

    public static synchronized IMFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new IMFileManager();
        }
        return instance;
    }

    /**
     * @param fileJson JSON of the file; "name" gives the saved file name
     * @param saveDir  folder the file is saved in
     * @return id for download()
     */
    public int addDownloadItem(String fileJson, String saveDir) {
        int id = mNextId.getAndIncrement();
        String name = null;
        String sha = null;
        try {
            JSONObject json = new JSONObject(fileJson);
            name = json.optString("name");
            sha = json.optString("sha");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mItems.put(id, new Item(name, sha, saveDir));
        return id;
    }

    /**
     * Fetches url into the folder of item id. The file keeps its name; when a file of that name is
     * already there, " (n)" is added before the extension. onProgress gets whole percents.
     */
    public void download(final int id, String url, final FileTransCallback callback) {
        final Item item = mItems.get(id);
        if (item == null || TextUtils.isEmpty(url)) {
            OkHttpUtils.getInstance().getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFaild("no download item " + id);
                    }
                }
            });
            return;
        }
        if (TextUtils.isEmpty(item.name)) {
            String last = Uri.parse(url).getLastPathSegment();
            item.name = !TextUtils.isEmpty(last) ? last : (!TextUtils.isEmpty(item.sha) ? item.sha : "file_" + id);
        }
        GetBuilder builder = OkHttpUtils.get().url(url).tag(mTag);
        String session = OkHttpManager.getXWebLonginSession();
        if (url.contains("crm-web") && !TextUtils.isEmpty(session)) {
            builder.addHeader("Cookie", session);
        }
        // Saved under a name of its own first, so no file of the same name is replaced.
        builder.build().execute(new FileCallBack(item.saveDir, "." + id + ".part") {
            private int mPercent = -1;

            @Override
            public File parseNetworkResponse(Response response, int callId) throws IOException {
                File part = super.parseNetworkResponse(response, callId);
                synchronized (IMFileManager.this) {
                    File target = uniqueFile(part.getParentFile(), safeName(item.name));
                    if (!part.renameTo(target)) {
                        part.delete();
                        throw new IOException("cannot write " + target);
                    }
                    return target;
                }
            }

            @Override
            public void inProgress(long progress, long total, int callId) {
                int percent = total > 0 ? (int) (progress * 100 / total) : mPercent;
                if (percent != mPercent && heard()) {
                    mPercent = percent;
                    callback.onProgress(percent);
                }
            }

            @Override
            public void onError(Call call, Exception e, int callId) {
                mItems.remove(id);
                if (heard()) {
                    callback.onFaild(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }

            @Override
            public void onResponse(File file, int callId) {
                mItems.remove(id);
                if (heard()) {
                    callback.onSucess(file.getAbsolutePath());
                }
            }

            private boolean heard() {
                return callback != null && !item.cancelled;
            }
        });
    }

    /**
     * Stops every transfer; their callbacks are not called any more and partial files are removed.
     */
    public void cancelAll() {
        for (Item item : mItems.values()) {
            item.cancelled = true;
        }
        mItems.clear();
        OkHttpUtils.getInstance().cancelTag(mTag);
    }

    private static String safeName(String name) {
        String n = name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).trim();
        if (n.length() == 0 || ".".equals(n) || "..".equals(n)) {
            n = "file";
        }
        return n;
    }

    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        return file;
    }

    private static class Item {
        final String sha;
        final String saveDir;
        String name;
        volatile boolean cancelled;

        Item(String name, String sha, String saveDir) {
            this.name = name;
            this.sha = sha;
            this.saveDir = saveDir;
        }
    }
}
