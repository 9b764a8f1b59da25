package com.selvono.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selvono.net.OkHttpManager;
import com.selvono.net.library.OkHttpUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Queue of file downloads. addDownloadItem registers a file (its JSON from the page, holding at
 * least "name") and the folder to save it in, and returns the id that download() then fetches.
 * Transfers run on the shared OkHttp client; the callbacks come on the main thread.
 */
public class IMFileManager {

    public interface FileTransCallback {
        void onSucess(String localPath);

        void onProgress(int pos);

        void onFaild(String err);
    }

    private static IMFileManager instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Map<Integer, Item> mItems = new ConcurrentHashMap<Integer, Item>();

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
        mItems.put(id, new Item(id, name, sha, saveDir));
        return id;
    }

    /**
     * Fetches url into the folder of item id. The file keeps its name; when a file of that name is
     * already there, " (n)" is added before the extension. onProgress gets whole percents.
     */
    public void download(int id, String url, final FileTransCallback callback) {
        final Item item = mItems.get(id);
        if (item == null || TextUtils.isEmpty(url)) {
            postFail(null, callback, "no download item " + id);
            return;
        }
        if (TextUtils.isEmpty(item.name)) {
            String last = null;
            try {
                last = Uri.parse(url).getLastPathSegment();
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.name = !TextUtils.isEmpty(last) ? last : (!TextUtils.isEmpty(item.sha) ? item.sha : "file_" + id);
        }
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(url);
        } catch (IllegalArgumentException e) {
            mItems.remove(id);
            postFail(item, callback, "bad url: " + url);
            return;
        }
        String session = OkHttpManager.getXWebLonginSession();
        if (url.contains("crm-web") && !TextUtils.isEmpty(session)) {
            builder.addHeader("Cookie", session);
        }
        Call call = OkHttpUtils.getInstance().getOkHttpClient().newCall(builder.build());
        item.call = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mItems.remove(item.id);
                postFail(item, callback, e.getMessage() != null ? e.getMessage() : e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postFail(item, callback, "HTTP " + response.code());
                        return;
                    }
                    File file = save(item, response.body(), callback);
                    if (file != null) {
                        postSuccess(item, callback, file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    postFail(item, callback, e.getMessage() != null ? e.getMessage() : e.toString());
                } finally {
                    response.close();
                    mItems.remove(item.id);
                }
            }
        });
    }

    /**
     * Stops every transfer; their callbacks are not called any more and partial files are removed.
     */
    public void cancelAll() {
        for (Item item : mItems.values()) {
            item.cancelled = true;
            if (item.call != null) {
                item.call.cancel();
            }
        }
        mItems.clear();
    }

    private File save(Item item, ResponseBody body, FileTransCallback callback) throws IOException {
        File dir = new File(item.saveDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File tmp = new File(dir, "." + item.id + "_" + System.currentTimeMillis() + ".part");
        long total = body.contentLength();
        long done = 0;
        int lastPercent = -1;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (item.cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(item, callback, percent);
                    }
                }
            }
        } catch (IOException e) {
            out.close();
            tmp.delete();
            throw e;
        } finally {
            out.close();
            in.close();
        }
        File target = uniqueFile(dir, safeName(item.name));
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("cannot write " + target);
        }
        return target;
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

    private void postProgress(final Item item, final FileTransCallback callback, final int percent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && !item.cancelled) {
                    callback.onProgress(percent);
                }
            }
        });
    }

    private void postSuccess(final Item item, final FileTransCallback callback, final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && !item.cancelled) {
                    callback.onSucess(path);
                }
            }
        });
    }

    private void postFail(final Item item, final FileTransCallback callback, final String err) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && (item == null || !item.cancelled)) {
                    callback.onFaild(err);
                }
            }
        });
    }

    private static class Item {
        final int id;
        final String sha;
        final String saveDir;
        String name;
        volatile Call call;
        volatile boolean cancelled;

        Item(int id, String name, String sha, String saveDir) {
            this.id = id;
            this.name = name;
            this.sha = sha;
            this.saveDir = saveDir;
        }
    }
}
