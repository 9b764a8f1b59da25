/*
 * Stores the accounts that have signed in, mirrors the module and function catalog from a login
 * response into LitePal tables, and downloads and unpacks the shared resource packages that the
 * catalog marks. initModuleFuncs applies add, update and del actions to modules and functions and
 * reapplies sort values. It then collects the PUBLICPACKAGE functions whose zip is flagged for
 * update or whose unpacked folder is missing, and requests one download per distinct URL. Each
 * finished, failed or duplicate package increments handledZipCount, and checkFinish reports the
 * result to the presenter's listener once that count equals the number of collected packages.
 */
package com.selvono.app.login.model;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selvono.AppContext;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.main.model.MainModel;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 登录页模型类
 *
 */
public class LoginModel implements ILoginModel {

    /**
     * Counts the collected packages that have finished, failed or been skipped as duplicates. It
     * is reset at the start of each batch and compared with mPublicZip's size in checkFinish.
     */
    private int handledZipCount;
    /**
     * Set by any failed download or unzip in the current batch, and the listener receives its
     * negation.
     */
    private boolean mFailed;
    /**
     * Functions whose package must be fetched in the current batch, and its size is the target for
     * handledZipCount.
     */
    private List<ModuleFunc> mPublicZip = new ArrayList<ModuleFunc>();
    /**
     * Maps a downloaded file name, which is the part of the URL after the last slash, to the fid
     * whose isUpdate flag is cleared after a successful unzip.
     */
    private Map<String, String> mKeys = new HashMap<>();
    /**
     * Full URLs already requested in this batch, so functions that share one zip lead to a single
     * download.
     */
    private Map<String, String> mDownloadTags = new HashMap<>();

    @Override
    public void saveUser(LoginUser loginUser) {
        // Deleting by userName first means a repeat login replaces the stored entry for that name
        // instead of adding a second one.
        DataSupport.deleteAll(LoginUser.class, "userName = ?", loginUser.getUserName());
        loginUser.save();
    }

    /**
     * 读取本地保存的用户
     */
    @Override
    public List<LoginUser> loadAllUser() {
        List<LoginUser> users = DataSupport.findAll(LoginUser.class);
        return users;
    }

    @Override
    public void removeUser(LoginUser loginUser) {
        DataSupport.deleteAll(LoginUser.class, "userName = ?", loginUser.getUserName());
    }

    /**
     * 查询本地缓存的功能数据，包括所属模块
     * 返回json数据，类似于
     * [{"mid","funcs":[{"fid","zver","ver"}]}]
     */
    @Override
    public String queryFuncs() {
        JSONArray modules = new JSONArray();
        // Modules load only mid, and functions load only fid, zver and ver, which are exactly the
        // fields written to the JSON.
        List<com.selvono.entity.Module> mods = DataSupport.select("mid").find(com.selvono.entity.Module.class);
        if (mods != null) {
            for (com.selvono.entity.Module m : mods) {
                JSONObject moduleJson = new JSONObject();
                String mid = m.getMid();
                List<ModuleFunc> moduleFuncs = DataSupport.select("fid", "zver", "ver").where("mid = ?", mid).find(ModuleFunc.class);
                try {
                    moduleJson.put("mid", mid);
                    JSONArray funcs = new JSONArray();
                    for (ModuleFunc f : moduleFuncs) {
                        JSONObject funcJson = new JSONObject();
                        funcJson.put("fid", f.getFid());
                        funcJson.put("zver", f.getZver());
                        funcJson.put("ver", f.getVer());
                        funcs.put(funcJson);
                    }

                    moduleJson.put("funcs", funcs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The module object is appended even if a put failed, so such an entry can lack
                // its funcs array.
                modules.put(moduleJson);
            }
        }
        // With no modules stored, this returns an empty array, "[]".
        return modules.toString();
    }

    /**
     * 从登录返回json数据中解析模块数据并保存
     */
    @Override
    public void initModuleFuncs(JSONObject jsonObject, LoginPresenter.PublicZipDwonloadListenner zipDwonloadListenner) {
        JSONArray modules = jsonObject.optJSONArray("modules");
        // Without a modules array nothing is stored or downloaded. checkFinish still runs and
        // fires only if handledZipCount already equals mPublicZip's size.
        if (modules == null) {
            mFailed = false;
            checkFinish(zipDwonloadListenner);
        } else {
            int len = modules.length();
            for (int i = 0; i < len; i++) {
                JSONObject m = modules.optJSONObject(i);
                // The k1 value picks the module action, add, update or del, compared
                // case-insensitively, and any other value leaves the module untouched.
                String mk = m.optString("k1");
                if ("add".equalsIgnoreCase(mk)) {
                    saveModule(m);
                } else if ("update".equalsIgnoreCase(mk)) {
                    updateModule(m);
                } else if ("del".equalsIgnoreCase(mk)) {
                    removeModule(m);
                }
            }
            // Sort values are applied after the module changes so that rows added just above
            // receive them too.
            refreshSort(jsonObject);
            mFailed = false;
            // The counters restart before any download is requested, so callbacks for this batch
            // count from zero.
            handledZipCount = 0;
            // 读取PUBLICPACKAGE资源
            mPublicZip.clear();
            // The candidates are all stored PUBLICPACKAGE functions, not only those named in this
            // response.
            List<ModuleFunc> mf = DataSupport.where("status = ?", "PUBLICPACKAGE").find(ModuleFunc.class);
            for (ModuleFunc modeFunc : mf) {
                // isUpdate is "true" when a function is new or its zver changed, as set in
                // saveFunction and updateFunction.
                if ("true".equals(modeFunc.getIsUpdate())) {
                    mPublicZip.add(modeFunc);
                } else {
                    //本地不存在此资源包目录时也需要重新下载
                    String zip = modeFunc.getZip();
                    try {
                        if (zip.contains("_")) {
                            // The folder name is the part of the zip path between the last
                            // underscore and the last dot; for example, a/b_c_res.zip gives res. A
                            // path with no underscore is never queued by this branch.
                            String fileName = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
                            File unZipFile = new File(FilePathUtils.getInstance().getDefaultUnzipFile(), fileName);
                            if (!unZipFile.exists()) {
                                mPublicZip.add(modeFunc);
                            }
                        }

                    } catch (Exception e) {
                        // Any exception while deriving the name, such as a null zip or a path with
                        // no dot, skips this function.
                        e.printStackTrace();
                    }
                }
            }
            mDownloadTags.clear();
            if (mPublicZip != null && mPublicZip.size() > 0) {
                for (ModuleFunc moduleFunc : mPublicZip) {
                    // The URL joins the app host and the stored zip path directly, with nothing
                    // added between them.
                    String url = AppContext.getInstance().getAppHost() + moduleFunc.getZip();
                    // A URL already requested counts as handled at once, without a second
                    // download. checkFinish is not called here, so the final callback comes from a
                    // download that was actually requested.
                    if (!TextUtils.isEmpty(mDownloadTags.get(url))) {
                        handledZipCount++;
                    } else {
                        mDownloadTags.put(url, "1");
                        // Everything after the last slash becomes the key; for example,
                        // host/zips/x_res.zip gives x_res.zip.
                        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                        mKeys.put(fileName, moduleFunc.getFid());//按下载文件名记录对应的fid
                        // Each callback path below increments handledZipCount once and then calls
                        // checkFinish.
                        OkHttpManager.download(null).setUrl(url).execute(new FileCallbackListenner() {

                            @Override
                            public void onResponse(File response) {
                                try {
                                    // The package is unpacked into the default unzip directory,
                                    // which is the same place the missing-folder check looks.
                                    boolean isUnzipComplete = Util.unZipResourcePackage(response, FilePathUtils.getInstance().getDefaultUnzipFile() + "/");
                                    if (isUnzipComplete) {
                                        if (response.exists()) {
                                            response.delete();//解压成功删除本地zip文件
                                        }
                                        ContentValues values = new ContentValues();
                                        values.put("isUpdate", "");
                                        // Clearing isUpdate by fid keeps this package out of later
                                        // batches, unless its unpacked folder goes missing.
                                        DataSupport.updateAll(ModuleFunc.class, values, "fid = ?", mKeys.get(response.getName()));//更新isUpdate的值
                                    } else {
                                        // A failed unzip leaves isUpdate unchanged, so the package
                                        // is queued again on a later login.
                                        mFailed = true;
                                    }
                                    handledZipCount++;
                                    checkFinish(zipDwonloadListenner);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // An exception still counts the package as handled, so the
                                    // batch can reach its final callback.
                                    mFailed = true;
                                    handledZipCount++;
                                    checkFinish(zipDwonloadListenner);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // A download error is counted like a failed unzip, so the listener
                                // receives false once the batch completes.
                                mFailed = true;
                                handledZipCount++;
                                checkFinish(zipDwonloadListenner);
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
            } else {
                // There are no packages to fetch: the count is 0, the list is empty and mFailed
                // was just reset, so the listener is called with true at once.
                checkFinish(zipDwonloadListenner);
            }
        }
    }

    /**
     * 下载本地资源包
     *
     * @param context
     */
    @Override
    public void downloadZip(Context context) {
        // Delegates to a new MainModel, so none of this class's batch state is involved.
        MainModel mainModel = new MainModel();
        Log.e("Tag下载", "dfsdsffdsdf");
        mainModel.downloadZip(context);
    }

    /**
     * 所有资源包处理完成后回调结果
     *
     * @param zipDwonloadListenner 回调
     */
    protected void checkFinish(LoginPresenter.PublicZipDwonloadListenner zipDwonloadListenner) {
        // Equality, rather than greater-or-equal, makes the listener fire when the last package is
        // counted. For example, with three packages the third completion triggers it, and the
        // result is false if any one of them failed.
        if (handledZipCount == mPublicZip.size()) {
            zipDwonloadListenner.callBack(!mFailed);
        }
    }

    /************************************************/
    /********* 内部方法 *************/
    /************************************************/
    private void saveModule(JSONObject m) {
        com.selvono.entity.Module mod = new com.selvono.entity.Module();
        String mid = m.optString("mid");
        String msid = m.optString("msid");
        String mtitle = m.optString("mtitle");
        mod.setMid(mid);
        mod.setMsid(msid);
        mod.setMtitle(mtitle);

        // The module row is inserted directly, with no lookup by mid.
        mod.save();

        // Every entry in funcs goes through saveFunction whatever its k2 value, and a missing
        // funcs array stores nothing.
        JSONArray funcs = m.optJSONArray("funcs");
        int fLen = funcs == null ? 0 : funcs.length();
        for (int f = 0; f < fLen; f++) {
            try {
                // getJSONObject throws for an entry that is not an object; that entry is skipped
                // and the rest are still saved.
                JSONObject objItem = funcs.getJSONObject(f);
                saveFunction(mid, objItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateModule(JSONObject m) {
        com.selvono.entity.Module mod = new com.selvono.entity.Module();
        String mid = m.optString("mid");
        String msid = m.optString("msid");
        String mtitle = m.optString("mtitle");
        mod.setMid(mid);
        mod.setMsid(msid);
        mod.setMtitle(mtitle);

        // Writes this model's set fields onto every module row that has this mid.
        mod.updateAll("mid = ?", mid);

        JSONArray funcs = m.optJSONArray("funcs");
        int fLen = funcs == null ? 0 : funcs.length();
        for (int f = 0; f < fLen; f++) {
            JSONObject objItem = funcs.optJSONObject(f);
            // Each function carries its own k2 action, dispatched the same way as the module-level
            // k1.
            String fk = objItem.optString("k2");
            if ("add".equalsIgnoreCase(fk)) {
                saveFunction(mid, objItem);
            } else if ("update".equalsIgnoreCase(fk)) {
                updateFunction(mid, objItem);
            } else if ("del".equalsIgnoreCase(fk)) {
                removeFunction(mid, objItem);
            }
        }
    }

    private void removeModule(JSONObject m) {
        // Deletes module rows with this mid only; ModuleFunc rows are left as they are.
        DataSupport.deleteAll(com.selvono.entity.Module.class, "mid=?", m.optString("mid"));
    }

    private void saveFunction(String mid, JSONObject f) {
        ModuleFunc func = new ModuleFunc();
        func.setMid(mid);
        func.setFid(f.optString("fid"));
        func.setZver(f.optString("zver"));
        func.setIcon(f.optString("icon"));
        func.setZip(f.optString("zip"));
        func.setTitle(f.optString("title"));
        func.setFsid(f.optString("fsid"));
        func.setStatus(f.optString("status"));
        func.setVer(f.optString("ver"));
        func.setKey(f.optString("key"));
        func.setUrl(f.optString("url"));
        func.setSize(f.optString("size"));
        func.setK2(f.optString("k2"));

        // An existing row is looked up by key, and its zver is compared with the incoming one: for
        // example, stored 3 and incoming 4 gives "true", while equal versions give "false".
        ModuleFunc moduleFunc = DataSupport.where("key= ?", f.optString("key")).findFirst(ModuleFunc.class);
        if (moduleFunc != null) {
            String zipver = f.optString("zver");
            String oldVersion = moduleFunc.getZver();
            if (!oldVersion.equals(zipver)) {
                func.setIsUpdate("true");
            } else {
                func.setIsUpdate("false");
            }
            // The existing row is written by mid and fid, not by the key used in the lookup.
            func.updateAll("mid = ? and fid = ?", mid, func.getFid());
        } else {
            // A function not yet stored always starts flagged for update, so its package is queued
            // if its status is PUBLICPACKAGE.
            func.setIsUpdate("true");
            func.save();
        }
    }

    private void updateFunction(String mid, JSONObject f) {
        // Builds the same row and follows the same key lookup, version comparison and
        // update-or-insert as saveFunction.
        ModuleFunc func = new ModuleFunc();
        func.setMid(mid);
        func.setFid(f.optString("fid"));
        func.setZver(f.optString("zver"));
        func.setIcon(f.optString("icon"));
        func.setZip(f.optString("zip"));
        func.setTitle(f.optString("title"));
        func.setFsid(f.optString("fsid"));
        func.setStatus(f.optString("status"));
        func.setVer(f.optString("ver"));
        func.setKey(f.optString("key"));
        func.setUrl(f.optString("url"));
        func.setSize(f.optString("size"));
        func.setK2(f.optString("k2"));
        ModuleFunc moduleFunc = DataSupport.where("key= ?", f.optString("key")).findFirst(ModuleFunc.class);
        if (moduleFunc != null) {
            String zipver = f.optString("zver");
            String oldVersion = moduleFunc.getZver();
            if (!oldVersion.equals(zipver)) {
                func.setIsUpdate("true");
            } else {
                func.setIsUpdate("false");
            }
            func.updateAll("mid = ? and fid = ?", mid, func.getFid());
        } else {
            func.setIsUpdate("true");
            func.save();
        }
    }

    private void removeFunction(String mid, JSONObject f) {
        // Removes only the function rows that match both mid and fid.
        DataSupport.deleteAll(ModuleFunc.class, "mid = ? and fid = ?", mid, f.optString("fid"));
    }

    private void refreshSort(JSONObject jsonObject) {
        // smodules carries only order values: msid for each module, matched by mid, and fsid for
        // each function, matched by fid. No other columns change.
        JSONArray modules = jsonObject.optJSONArray("smodules");
        if (modules != null) {
            int mLen = modules.length();
            for (int m = 0; m < mLen; m++) {
                try {
                    JSONObject mObject = modules.getJSONObject(m);
                    ContentValues mValues = new ContentValues();
                    mValues.put("msid", mObject.optString("msid"));

                    DataSupport.updateAll(com.selvono.entity.Module.class, mValues, "mid = ?", mObject.optString("mid"));

                    JSONArray fArray = mObject.optJSONArray("funcs");
                    if (fArray != null) {
                        int fLen = fArray.length();
                        for (int f = 0; f < fLen; f++) {
                            JSONObject fObject = fArray.getJSONObject(f);
                            ContentValues fValues = new ContentValues();
                            fValues.put("fsid", fObject.optString("fsid"));
                            // Functions are matched by fid alone, so every row with that fid gets
                            // the new fsid, whatever its module.
                            DataSupport.updateAll(ModuleFunc.class, fValues, "fid = ?", fObject.optString("fid"));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the remaining updates for that module, but later
                    // modules are still processed.
                    e.printStackTrace();
                }
            }
        }
    }
}
