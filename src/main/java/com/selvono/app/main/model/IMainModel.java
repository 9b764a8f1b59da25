package com.selvono.app.main.model;

import android.content.Context;

import com.selvono.entity.ModuleFunc;

import java.util.List;

public interface IMainModel {

    List<ModuleFunc> getMoreMenu(Context context);

    void downloadZip(Context context);

    void uploadLog(String packageName, String devId);
}
