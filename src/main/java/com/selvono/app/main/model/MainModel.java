package com.selvono.app.main.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.selvono.AppContext;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.Upload;
import com.selvono.utils.Util;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class MainModel implements IMainModel {

    /** Where log files are uploaded: the dated log files, and LogActivity's copy of log.db. */
    public static final String LOG_UPLOAD_URL = "http://logs.example/cloud/client/mobileFileManager";

    private boolean uploading = false;
    private Map<String, String> mKeys = new HashMap<>();
    private Map<String, String> mDownloadTags = new HashMap<>();
    private ProgressDialog mProgressDialog;
    private int mDownloadCount;
    private List<ModuleFunc> funcs = new ArrayList<>();

    @Override
    public List<ModuleFunc> getMoreMenu(Context context) {
        String userFuncList = PreferenceUtils.getInstance().getString("user_add_func_list", "");
        if (!TextUtils.isEmpty(userFuncList)) {
            funcs = parseFuncList(userFuncList);
        }
        return funcs;
    }

    private void getUserAddFuncList(Context context) {
        String url = "https://app.crm.example/crm-web/v1/menus/getFunctionListHasAddButton";
        OkRequest mBuilder = OkHttpManager.request(context, OkHttpManager.REQUEST_TYPE.get);
        mBuilder.setUrl(url);
        mBuilder.execute(new NetCallbckListenner() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                PreferenceUtils.getInstance().putString("user_add_func_list", jsonObject.toString());
                parseFuncList(jsonObject.toString());
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    public List<ModuleFunc> parseFuncList(String result) {
        try {
            funcs.clear();
            JSONObject data = new JSONObject(result);
            JSONArray dataArray = data.optJSONArray("data");
            if (dataArray == null) {
                return funcs;
            }
            for (int i = 0; i < dataArray.length(); i++) {
                ModuleFunc module;
                JSONObject object = dataArray.optJSONObject(i);
                if (object != null) {
                    module = new ModuleFunc();
                    module.setFsid(object.optString("sortIndex"));
                    String logoUrl = "https://app.crm.example/uf/functionIcon/" + object.optString("icon");
                    module.setIcon(logoUrl);
                    module.setFid(object.optString("id"));
                    module.setTitle(object.optString("name"));
                    module.setKey(object.optString("code"));

                    String url = object.optString("url");
                    if (!TextUtils.isEmpty(url) && !"/".equals(url)) {
                        module.setUrl(url);
                    }
                    if (!funcs.contains(module)) {
                        funcs.add(module);
                    }
                }
            }
        } catch (Exception e) {
        }
        return funcs;
    }

    @Override
    public void downloadZip(Context context) {
        mDownloadCount = 0;
        mDownloadTags.clear();
        List<ModuleFunc> list = DataSupport.where("status != ?", "PUBLICPACKAGE").find(ModuleFunc.class);//取出所有应用信息
        if (list != null) {
            for (ModuleFunc func : list) {
                if ("true".equals(func.getIsUpdate())) {
                    download(context, func);
                } else {
                    String url = func.getZip();
                    try {
                        String unZipPathName = url.substring(url
                                .indexOf("_") + 1, url.lastIndexOf("."));
                        String historyPath = FilePathUtils.getInstance().getUnzipPackageFile() + unZipPathName
                                + "/index.html";
                        File unZipFile = new File(historyPath);
                        if (!unZipFile.exists()) {
                            download(context, func);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void checkDownloadState() {
        if (mDownloadCount == 0 && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void download(Context context, final ModuleFunc func) {
        if (!TextUtils.isEmpty(func.getZip())) {
            final String url = AppContext.getInstance().getAppHost() + func.getZip();
            if (TextUtils.isEmpty(mDownloadTags.get(url))) {
                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialog.createDialog(context, null, false);
                }
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
                mDownloadCount++;
                mDownloadTags.put(url, "1");
                String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                mKeys.put(fileName, func.getFid());

                OkHttpManager.download(null).setUrl(url).execute(new FileCallbackListenner() {

                    @Override
                    public void onResponse(File saveFile) {
                        try {
                            boolean unzipped = Util.unZipResourcePackage(saveFile, FilePathUtils.getInstance().getDefaultUnzipFile() + "/");
                            if (unzipped) {
                                if (saveFile.exists()) {
                                    saveFile.delete();
                                }
                                ContentValues values = new ContentValues();
                                values.put("isUpdate", "");
                                DataSupport.updateAll(ModuleFunc.class, values, "fid = ?", mKeys.get(saveFile.getName()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mDownloadCount--;
                        checkDownloadState();
                    }

                    @Override
                    public void onError(Exception e) {
                        mDownloadCount--;
                        checkDownloadState();
                    }

                    @Override
                    public void onBefore() {

                    }

                    @Override
                    public void inProgress(long progress, long total) {

                    }
                });
            }
        }
    }

    @Override
    public void uploadLog(String packageName, String deviceId) {
        if (!uploading) {
            uploading = true;
            new UploadThread(packageName, deviceId).start();
        }
    }

    @SuppressLint("SimpleDateFormat")
    class UploadThread extends Thread {

        private String packageName, deviceId;

        public UploadThread(String packageName, String deviceId) {
            this.packageName = packageName;
            this.deviceId = deviceId;
        }

        @Override
        public void run() {
            uploading = true;
            String path = FilePathUtils.getInstance().getDefaultLogPath();
            File root = new File(path);
            File[] files = root.listFiles();
            String today = new SimpleDateFormat("yyMMdd").format(new Date());
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    if (!name.contains(today))//跳过今天生成的日志文件
                    {
                        String filePath = path + "/" + name;
                        if (name.startsWith("2014")) {
                            //重命名
                            filePath = path + "/" + packageName + "-" + name + "-" + deviceId
                                    + ".txt";
                            f.renameTo(new File(filePath));
                        }
                        String response = Upload.uploadFile(filePath, LOG_UPLOAD_URL);
                        if (response != null) {
                            new File(filePath).delete();
                        }
                    }
                }
            }
            super.run();
            uploading = false;
        }
    }
}
