/*
 * Uploads files either as a raw file body or as multipart form parts through OkHttpUtils, then
 * hands the reply, parsed as JSON, to a NetCallbckListenner. Callers chain setters and files, then
 * call execute, which adds a Cookie header for URLs containing "crm-web" and picks the sender by
 * upload type. Both senders show the shared progress dialog before sending and hide it in each
 * callback. Replies are neither decoded nor checked for a business status; any reply that parses
 * as a JSON object counts as success.
 */
package com.selvono.net;

import android.content.Context;
import android.text.TextUtils;

import com.selvono.net.library.OkHttpUtils;
import com.selvono.net.library.builder.PostFileBuilder;
import com.selvono.net.library.builder.PostFormBuilder;
import com.selvono.net.library.callback.StringCallback;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 文件上传用到的
* 方式： 表单post、file
* */
public class OkUpload {
    private Context mContext;
    private String mUrl;
    private Map<String, String> mParams;
    private Map<String, String> mHeaders;
    private boolean mShowLoading;
    /**
     * Maps a form field name to its file; a repeated key replaces the earlier file. The map starts
     * empty and is never null.
     */
    private Map<String, File> mFiles = new HashMap<>();
    private OkHttpManager.UPLOAD_TYPE mUploadType;

    /*
    * 文件上传
    * */
    public OkUpload(Context context, OkHttpManager.UPLOAD_TYPE request_type) {
        mContext = context;
        mUploadType = request_type;
    }

    public OkUpload setUrl(String url) {
        this.mUrl = url;
        return this;
    }

    public OkUpload setHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
        return this;
    }

    public OkUpload setParams(Map<String, String> params) {
        this.mParams = params;
        return this;
    }

    public OkUpload setShowLoading(boolean showLoading) {
        this.mShowLoading = showLoading;
        return this;
    }

    /**
     * 往files中添加文件，key默认是file
     * @param file
     * @return
     */
    public OkUpload addFile(File file) {
        // "file" is the only key the raw post mode reads, so a second call replaces the first
        // file.
        this.mFiles.put("file", file);
        return this;
    }

    /**
     * file 添加到form表单里面
     *
     * @param file
     * @return
     */
    public OkUpload addFormFile(String key, File file) {
        this.mFiles.put(key, file);
        return this;
    }

    public void execute(NetCallbckListenner listenner) {
        if (mUrl.contains("crm-web")) {
            if (mHeaders == null) {
                mHeaders = new HashMap<>();
            }
            String xSession = OkHttpManager.getXWebLonginSession();
            if (!TextUtils.isEmpty(xSession)) {
                mHeaders.put("Cookie", xSession);
            }
        }
        // post mode sends only the entry under "file"; every other type sends all entries of
        // mFiles as form parts, together with params.
        if (mUploadType == OkHttpManager.UPLOAD_TYPE.post) {
            postFile(mContext, mUrl, mFiles.get("file"), mHeaders, mShowLoading, listenner);
        } else {
            formFile(mContext, mUrl, mFiles, mParams, mHeaders, mShowLoading, listenner);
        }
    }


    /**
     * file方式提交文件
     */
    public void postFile(final Context context, final String url, final File file, final Map<String, String> headers, final boolean isShow, final NetCallbckListenner listenner) {
        // A null or missing file returns silently: no dialog, no request and no listener call.
        if (file != null && file.exists()) {
            if (isShow) {
                showLoading(context);
            }

            PostFileBuilder postFileBuilder = OkHttpUtils.postFile();
            postFileBuilder.url(url);

            if (headers != null && headers.size() > 0) {
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    postFileBuilder.addHeader(key, value);
                }
            }
            postFileBuilder.file(file);
            postFileBuilder.build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            hideLoading();
                            if (listenner != null) {
                                listenner.onError(e.getMessage());
                            }
                        }

                        @Override
                        public void onResponse(String response, int id) {

                            hideLoading();
                            if (listenner != null) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    listenner.onResponse(json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply that is not a JSON object reaches onError with the
                                    // parse message.
                                    listenner.onError(e.getMessage());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * form表单提交文件
     */
    public void formFile(final Context context, final String url, final Map<String, File> map, final Map<String, String> params, final Map<String, String> headers, final boolean isShow, final NetCallbckListenner listenner) {
        // With no files there is no request, no dialog and no listener call.
        if (map == null || map.size() == 0) {
            return;
        }

        if (isShow) {
            showLoading(context);
        }

        PostFormBuilder postFormBuilder = OkHttpUtils.post();
        //往builder中添加文件
        Set<Map.Entry<String, File>> files = map.entrySet();
        for (Map.Entry<String, File> entry : files) {
            // The part file name is the text after the last '/', so /sdcard/a/b.jpg gives b.jpg. A
            // path without '/' is kept whole, because lastIndexOf returns -1 and substring then
            // starts at 0.
            String path = entry.getValue().getAbsolutePath();
            try {//取文件名
                path = path.substring(path.lastIndexOf("/") + 1, path.length());
            } catch (Exception e) {
            }
            //key为表单字段名，path为上传时使用的文件名
            postFormBuilder.addFile(entry.getKey(), path, entry.getValue());
        }
        postFormBuilder.url(url);

        //往builder中添加参数
        if (params != null) {
            // Params and headers are handed over as whole maps, with no per-entry loop.
            postFormBuilder.params(params);
        }
        //往builder中添加头信息
        if (headers != null) {
            postFormBuilder.headers(headers);
        }
        //OkhttpUtils工具类执行
        postFormBuilder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                hideLoading();
                if (listenner != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        listenner.onResponse(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listenner.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                hideLoading();
                if (listenner != null) {
                    listenner.onError(e.getMessage());
                }
            }
        });
    }

    private ProgressDialog progressDialog;

    private void showLoading(Context context) {
        try {
            // Creates and shows a new dialog on each call, replacing the stored reference;
            // hideLoading only reaches the latest one.
            progressDialog = ProgressDialog.createDialog(context, null, false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
