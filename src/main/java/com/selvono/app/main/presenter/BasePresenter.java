package com.selvono.app.main.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selvono.app.main.utils.FunctionManager;
import com.selvono.app.other.GaodeCustomerMapActivity;
import com.selvono.app.other.LocationActivity;
import com.selvono.app.other.MyCalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

public class BasePresenter {

    public enum FUNCTIONTYPE {newf, main, other}

    public ModuleFunc getFunction(String key) {
        return FunctionManager.getInstance().getFunction(key);
    }

    public boolean onClickFunction(Context context, String key, FUNCTIONTYPE type) {
        ModuleFunc func = FunctionManager.getInstance().getFunction(key);
        if (func == null) {
            func = new ModuleFunc();
            func.setKey(key);
        }
        return onClickFunction(context, func, type);
    }

    public boolean onClickFunction(Context context, ModuleFunc func, FUNCTIONTYPE type) {
        boolean isEnter = true;

        String url = func.getUrl();
        if (!TextUtils.isEmpty(url)) {
            Intent it = new Intent(context, WebViewActivity.class);
            it.putExtra("htmlPath", url);
            context.startActivity(it);
        } else {
            String key = func.getKey();
            if ("sign_in".equals(key)) {
                context.startActivity(new Intent(context, LocationActivity.class));
            } else if ("SELVONO_IM".equals(key)) {
                // no action for the IM entry
            } else {
                boolean exists = FunctionManager.getInstance().isFunctionExists(key);
                if (!exists) {
                    isEnter = false;
                    ToastUtil.showToast(context, context.getResources().
                            getString(R.string.html_address_is_null2));
                } else {
                    if (type == FUNCTIONTYPE.newf) {
                        if ("sign_in".equals(key)) {
                            context.startActivity(new Intent(context, LocationActivity.class));
                        } else {
                            startNewFunction(context, key);
                        }
                    } else if (type == FUNCTIONTYPE.main) {
                        if ("customerMap".equals(key)) {
                            context.startActivity(new Intent(context, GaodeCustomerMapActivity.class));
                        } else if ("sign_in".equals(key)) {
                            context.startActivity(new Intent(context, LocationActivity.class));
                        } else if ("schedule".equals(key)) {
                            Intent intent = new Intent(context, MyCalendarActivity.class);
                            context.startActivity(intent);
                        } else {
                            startMainFunction(context, key);
                        }
                    }
                }
            }
        }
        return isEnter;
    }

    /**
     * 点击 + 创建
     */
    public boolean onClickFunctionCreate(Context context, ModuleFunc func, FUNCTIONTYPE type) {
        boolean isEnter = true;

        String url = func.getUrl();
        if (!TextUtils.isEmpty(url)) {
            Intent it = new Intent(context, WebViewActivity.class);
            it.putExtra("htmlPath", url);
            context.startActivity(it);
        } else {
            String key = func.getKey();
            if ("sign_in".equals(key)) {
                context.startActivity(new Intent(context, LocationActivity.class));
            } else {
                boolean exists = FunctionManager.getInstance().isFunctionExists(key);
                if (!exists) {
                    isEnter = false;
                    ToastUtil.showToast(context, context.getResources().
                            getString(R.string.html_address_is_null2));
                } else {
                    if (type == FUNCTIONTYPE.newf) {
                        if ("sign_in".equals(key)) {
                            context.startActivity(new Intent(context, LocationActivity.class));
                        } else {
                            startMainFunctionCreate(context, key);
                        }
                    } else if (type == FUNCTIONTYPE.main) {
                        if ("customerMap".equals(key)) {
                            context.startActivity(new Intent(context, GaodeCustomerMapActivity.class));
                        } else if ("sign_in".equals(key)) {
                            context.startActivity(new Intent(context, LocationActivity.class));
                        } else if ("schedule".equals(key)) {
                            Intent intent = new Intent(context, MyCalendarActivity.class);
                            context.startActivity(intent);
                        } else {
                            startMainFunctionCreate(context, key);
                        }
                    }
                }
            }
        }

        return isEnter;
    }

    public void startMainFunctionCreate(Context context, String key) {
        String historyPath = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + key + "/add/1";
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("htmlPath", "file://" + historyPath);
        intent.putExtra("sCallback", "setLoginInfos");
        context.startActivity(intent);
    }

    public void startMainFunction(Context context, String key) {
        String historyPath = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + key;
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("htmlPath", "file://" + historyPath);
        intent.putExtra("sCallback", "setLoginInfos");
        context.startActivity(intent);
    }

    public void startNewFunction(Context context, String method) {
        String historyPath = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + method;
        Intent intent = new Intent(context, WebViewActivity.class);
        if ("schedule".equals(method)) {
            intent.putExtra("htmlPath", "file://" + historyPath);
            intent.putExtra("sCallback", "toAddSchedule");
        } else {
            intent.putExtra("htmlPath", "file://" + historyPath);
            intent.putExtra("sCallback", "toAdd");
        }
        context.startActivity(intent);
    }
}
