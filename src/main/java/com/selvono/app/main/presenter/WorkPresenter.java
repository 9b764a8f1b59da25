/*
 * Sends the work screen's CRM requests and feeds the results back to an IWorkView. The requests
 * delete activities and schedules, set a sale task's status, move a schedule to a new day, and
 * load the user's common functions and today's schedule. Each method builds an OkRequest from the
 * view's Context, executes it and handles the JSONObject in a callback. Most write operations end
 * by asking the view to refresh its calendar, and failures are only logged or ignored. Common
 * functions are matched against the ModuleFunc list held statically in LoginPresenter, and
 * getFunction delegates to the FunctionManager singleton.
 */
package com.selvono.app.main.presenter;

import android.util.Log;

import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.main.utils.FunctionManager;
import com.selvono.app.main.view.IWorkView;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkPresenter extends BasePresenter {

    /**
     * The view supplies the Context for every request and receives every result; it is fixed at
     * construction.
     */
    private IWorkView mWorkView;

    public WorkPresenter(IWorkView workView) {
        this.mWorkView = workView;
    }

    /**
     * 删除活动接口
     */
    public void removeActivity(String task_id) {
        // Deletion targets the path ending in the given id. On success the view reloads its
        // calendar; on failure only a log entry is written and the view is not told.
        OkRequest okRequest = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.delete);
        okRequest.setUrl("https://crm.example/crm-web/v1/sale_activities/" + task_id);
        okRequest.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                mWorkView.refreshCalender();
            }

            @Override
            public void onError(String error) {
                Log.e("删除活动接口", error);
            }

        });
    }

    /**
     * 删除日历接口
     */
    public void removeCalender(String my_schedule_id) {
        // Same flow as removeActivity but against the schedules path, so the id must be a schedule
        // id rather than an activity id.
        OkRequest okRequest = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.delete);
        okRequest.setUrl("https://crm.example/crm-web/v1/my_schedules/" + my_schedule_id);
        okRequest.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                mWorkView.refreshCalender();
            }

            @Override
            public void onError(String error) {
                Log.e("删除日历", error);
            }

        });

    }

    /**
     * 完成任务
     */
    public void over_tast(String tast_id) {
        JSONObject badyObject = new JSONObject();
        try {
            badyObject.put("saleTaskId", tast_id);
            // Status "2" marks the task finished and "1" (in progress_tast) marks it in progress;
            // both post to the same results endpoint as a JSON body.
            badyObject.put("status", "2");//完成
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headers = new HashMap<String, String>();
        // The body is sent as a raw string, so this header tells the server to parse it as JSON.
        headers.put("content-Type", "application/json");

        OkRequest okRequest = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.postString);
        okRequest.setUrl("https://crm.example/crm-web/v1/sale_task_results");
        okRequest.setContent(badyObject.toString());
        okRequest.setHeaders(headers);
        okRequest.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                mWorkView.refreshCalender();
            }

            @Override
            public void onError(String error) {
                Log.e("完成任务", error);
            }

        });
    }

    /**
     * 进行中任务
     */
    public void progress_tast(String tast_id) {
        JSONObject badyObject = new JSONObject();
        try {
            badyObject.put("saleTaskId", tast_id);
            badyObject.put("status", "1");//进行中
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("content-Type", "application/json");

        OkRequest okRequest = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.postString);
        okRequest.setUrl("https://crm.example/crm-web/v1/sale_task_results");
        okRequest.setContent(badyObject.toString());
        okRequest.setHeaders(headers);
        okRequest.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                // Unlike over_tast, success here does not refresh the calendar; the response is
                // only logged.
                Log.e("tast_over", response.toString());
            }

            @Override
            public void onError(String error) {
                Log.e("进行中任务", error);
            }

        });
    }

    /**
     * 延期
     */
    public void delay(String tast_id, String data) {
        OkRequest okRequest = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.put);
        // The new day value is appended to the query string exactly as passed, so the caller must
        // supply it in the format the server expects; on success the calendar is refreshed.
        okRequest.setUrl("https://crm.example/crm-web/v1/my_schedules/" + tast_id + "/newday" + "?newday=" + data);
        okRequest.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("延期", response.toString());
                mWorkView.refreshCalender();
            }

            @Override
            public void onError(String error) {
                Log.e("延期", error);
            }

        });
    }

    /**
     * 获取常用功能
     */
    public void getTabFunction() {
        OkRequest request = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.get);
        request.setUrl("https://crm.example/crm-web/v1/profiles/my_general_functions");
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                // The result keeps the server's order of fids, each mapped to matching ModuleFunc
                // items from the login-time list. Fids with no match are dropped, and contains()
                // stops the same item being added twice.
                List<ModuleFunc> moduleFuncList = new ArrayList<>();
                try {
                    JSONArray array = response.optJSONArray("data");
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String fid = obj.optString("fid");
                        // If the login list was never filled, nothing matches and the view gets an
                        // empty list.
                        if (LoginPresenter.moduleFuncLists != null) {
                            for (ModuleFunc item : LoginPresenter.moduleFuncLists) {
                                if (item != null) {
                                    if (item.getFid().equals(fid) && !moduleFuncList.contains(item)) {
                                        moduleFuncList.add(item);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A missing data array or a bad entry ends the loop here, and the view still
                    // receives whatever was collected before it.
                    e.printStackTrace();
                }

                mWorkView.initTabFunction(moduleFuncList);
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * 开始获取今天的日程
     */
    public void getTodaySchedule() {
        OkRequest request = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.get);
        // Only the first page of up to 30 items is requested.
        request.setUrl("https://crm.example/crm-web/v1/my_schedules/today" + "?pageNo=1&pageSize=30&isDesktop=1");
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                List<JSONObject> mCalendar = new ArrayList<>();
                JSONArray data_array = response.optJSONArray("data");
                // If data is absent, neither the schedule list nor a selection is sent to the
                // view.
                if (data_array != null) {
                    for (int i = 0; i < data_array.length(); i++) {
                        JSONObject today_Data = new JSONObject();
                        try {
                            JSONObject data_object = (JSONObject) data_array.get(i);
                            // optLong yields 0 for a missing time, which formats as the epoch in
                            // the device's time zone.
                            Long st = data_object.optLong("startTime");
                            Date dat_st = new Date(st);
                            GregorianCalendar gc = new GregorianCalendar();
                            gc.setTime(dat_st);
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//指定时间格式
                            String st_string = format.format(gc.getTime());


                            Long et = data_object.optLong("endTime");
                            Date dat_et = new Date(et);
                            gc.setTime(dat_et);
                            String et_string = format.format(gc.getTime());

                            // Each item keeps the raw millisecond times under startTime/endTime
                            // and the formatted strings under the capitalised keys
                            // StartTime/EndTime; myScheduleId is renamed to id.
                            today_Data.put("startTime", data_object.optLong("startTime"));//开始时间
                            today_Data.put("endTime", data_object.optLong("endTime"));//结束时间
                            today_Data.put("id", data_object.optString("myScheduleId"));//id
                            today_Data.put("subject", data_object.optString("subject"));//活动内容
                            today_Data.put("taskTime", data_object.optString("taskTime"));//活动时间
                            today_Data.put("audioSubjectFileUrl", data_object.optString("audioSubjectFileUrl"));//录音
                            today_Data.put("StartTime", st_string);
                            today_Data.put("EndTime", et_string);
                            today_Data.put("isAlert", data_object.optInt("isAlert"));//是否需要提醒
                            today_Data.put("alertMinutes", data_object.optInt("alertMinutes"));//提前多分钟提醒
                            today_Data.put("scheduleTypeName", data_object.optString("scheduleTypeName"));//日程类型名称
                            today_Data.put("audioSubjectFileLength", data_object.optString("audioSubjectFileLength"));//日程录音时间总长度

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The object is added even if building it threw, so one bad field leaves a
                        // partial entry rather than dropping the item.
                        mCalendar.add(today_Data);
                    }

                    mWorkView.refreshCalenderSchedule(mCalendar);
                }

                // 找出时间与现在最近的一项
                if (mCalendar.size() > 0) {
                    long at_time_now = new Date().getTime();// 这是当前时间
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Log.e("往前时间", sdf.format(at_time_now));
                    // Selection picks the item whose start is nearest to now in either direction.
                    // With now at 1000 and starts of 400, 1500 and 1600, the distances are 600,
                    // 500 and 600, so index 1 is chosen.
                    int show_cont = 0;
                    List<Long> time = new ArrayList<>();
                    long abs_time;
                    for (int i = 0; i < mCalendar.size(); i++) {
                        long st_time = mCalendar.get(i).optLong("startTime");
                        abs_time = Math.abs(mCalendar.get(i).optLong("startTime") - at_time_now);
                        time.add(abs_time);
                    }
                    // min_time is unboxed for the == comparison below, so distances are matched by
                    // value.
                    Long min_time = Collections.min(time);
                    // This pass keeps the last index whose distance equals the minimum, so on a
                    // tie the later item wins: starts of 500 and 1500 around a now of 1000 give
                    // index 1.
                    for (int i = 0; i < mCalendar.size(); i++) {
                        if (Math.abs(mCalendar.get(i).optLong("startTime") - at_time_now) == min_time) {
                            show_cont = i;
                        }
                    }
                    mWorkView.setCalenderScheduleSelection(show_cont);

                }
            }

            @Override
            public void onError(String error) {
            }

        });
    }

    @Override
    public ModuleFunc getFunction(String key) {
        // Looks the key up in the shared FunctionManager map; the first call on an empty map loads
        // all ModuleFunc rows from the database first.
        return FunctionManager.getInstance().getFunction(key);
    }
}
