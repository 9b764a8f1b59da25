/*
 * Callbacks WorkPresenter drives: it takes the Context for requests, asks for a calendar reload
 * after changes, and passes today's schedule items, the selected index and the common functions.
 */
package com.selvono.app.main.view;

import android.content.Context;

import com.selvono.entity.ModuleFunc;

import java.util.List;

import org.json.JSONObject;

public interface IWorkView {
    Context getContext();

    void refreshCalender();

    void refreshCalenderSchedule(List<JSONObject> calendar);

    void initTabFunction(List<ModuleFunc> tabFunctionList);

    void setCalenderScheduleSelection(int show_cont);
}
