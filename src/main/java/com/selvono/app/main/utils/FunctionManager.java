/*
 * Keeps one shared map of stored ModuleFunc records keyed by getKey(), filled from the LitePal
 * database by the first getFunction call that finds the map empty. It also reports whether the
 * unzipped package's crm/index.html file is present.
 */
package com.selvono.app.main.utils;

import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class FunctionManager {
    private static FunctionManager mInstance;
    /**
     * A later record with the same key replaces an earlier one during loading.
     */
    private Map<String, ModuleFunc> mFunctions = new HashMap<>();

    /**
     * 获取单例
     */
    public static FunctionManager getInstance() {
        if (mInstance == null) {
            synchronized (FunctionManager.class) {
                if (mInstance == null) {
                    mInstance = new FunctionManager();
                }
            }
        }
        return mInstance;
    }

    /*
     * 访问某一功能  是否存在   true -- 存在 false -- 不存在
     * */
    public boolean isFunctionExists(String key) {
        boolean exists = false;
        String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
        File unZipFile = new File(path);
        exists = unZipFile.exists();
        return exists;
    }

    /*
        * 获取某个功能
        * */
    public ModuleFunc getFunction(String key) {
        // 该方法耗时
        if (mFunctions.size() == 0) {
            // An empty map triggers a load, so if the table has no rows every call queries the
            // database again.
            loadFunctions();
        }
        return mFunctions.get(key);
    }

    /*
        * 加载所有的功能列表
        * */
    public void loadFunctions() {
        // 下面语句耗时
        List<ModuleFunc> moduleFuncs = DataSupport.findAll(ModuleFunc.class);
        // Entries are added without clearing the map, so calling this again overwrites same-key
        // entries and keeps the rest.
        for (ModuleFunc moduleFunc : moduleFuncs) {
            mFunctions.put(moduleFunc.getKey(), moduleFunc);
        }
    }
}
