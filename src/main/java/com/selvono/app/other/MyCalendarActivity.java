/*
 * Shows a collapsible month calendar and, for the chosen day, a list of that day's schedule
 * entries fetched from a remote endpoint. Picking a date or receiving the refresh event on the
 * EventBus calls gettoday_Data, which rebuilds the shared mCalendar list and toggles between the
 * list and an empty-state view. Tapping an entry or the add button opens WebViewActivity on a page
 * of the locally unpacked crm/index.html, with a hash route and a JavaScript callback string
 * chosen from the entry's scheduleTypeName. The EventBus registration made in onCreate is undone
 * in onDestroy.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.adapter.CalendarAdapter;
import com.selvono.app.main.utils.FunctionManager;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;
import com.eroad.widget.calendar.CollapseCalendarView;
import com.eroad.widget.calendar.manager.CalendarManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendarActivity extends BaseActivity {

    private Context mContext;
    /**
     * rili_title shows the selected day and anchors the type popup.
     */
    private TextView back_calendar, calendar_add, rili_title;
    private PopupWindow mPopupWindow_rili;
    private ImageView rili_title_image;
    private CalendarAdapter mCalendarAdapter;
    private ListView mCalendarListView;
    private RelativeLayout mCalendarListView_imag;
    /**
     * Selected day as yyyy-MM-dd, sent as the today query parameter by gettoday_Data; set to the
     * current day at the end of onCreate and replaced on each date selection.
     */
    private String st_string = "";
    /**
     * Index of the popup entry last chosen ("0", "1" or "2"); showTypeCalendar uses it to pick
     * which entry is drawn fully opaque.
     */
    private String type = "0";
    /**
     * Backing list given to mCalendarAdapter; gettoday_Data clears and refills it on the
     * main-thread callback, then calls notifyDataSetChanged.
     */
    private List<JSONObject> mCalendar = new ArrayList<JSONObject>();
    private CollapseCalendarView calendarView;
    private CalendarManager mManager;
    private LocalDate startLocalDate;
    private SimpleDateFormat sdf;

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycalendar_layout);
        mContext = this;
        // Paired with the unregister in onDestroy; registration is what lets onMessageEvent
        // receive refresh strings.
        EventBus.getDefault().register(this);
        rili_title = (TextView) findViewById(R.id.rili_title);
        rili_title_image = (ImageView) findViewById(R.id.rili_title_image);
        // init runs before the calendar setup, so the list adapter and click handlers exist before
        // any date selection can trigger a load.
        init();
        sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            String startTime = "";
            Intent intent = getIntent();
            // An optDate extra must use the same yyyy-MM-dd pattern as sdf; otherwise parse throws
            // and the catch below only logs it.
            if(intent.hasExtra("optDate")){
                startTime = intent.getStringExtra("optDate");
            }

            if((!startTime.equals(""))){
                startLocalDate = LocalDate.fromDateFields(sdf.parse(startTime));
            }else{
                // Formatting today with sdf and parsing it back gives a LocalDate for the current
                // day with the time of day dropped.
                startLocalDate = LocalDate.parse(sdf.format(new Date()));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        calendarView = (CollapseCalendarView) findViewById(R.id.calendar);
        // The selectable range keeps the start date's month and day but spans from year 100 up to
        // one hundred years after the start year.
        mManager = new CalendarManager(startLocalDate, CalendarManager.State.MONTH, startLocalDate.withYear(100), startLocalDate.plusYears(100));
        mManager.setMonthChangeListener(new CalendarManager.OnMonthChangeListener() {
            @Override
            public void monthChange(String dateShowFormat, LocalDate mSelected) {

            }
        });
        // Each selection updates the title and st_string before loading, because gettoday_Data
        // reads st_string to build its URL.
        calendarView.setDateSelectListener(new CollapseCalendarView.OnDateSelect() {
            @Override
            public void onDateSelected(LocalDate date) {
                // Joda's LocalDate.toString gives ISO yyyy-MM-dd, the same shape sdf produces, so
                // st_string keeps one format.
                rili_title.setText(date.toString());
                st_string = date.toString();
                gettoday_Data();

            }
        });
        calendarView.hideHeader();
        calendarView.init(mManager);
        // Set after init, so a refresh event arriving before any tap queries the current day.
        st_string = sdf.format(new Date());
    }

    public void init() {
        back_calendar = (TextView) findViewById(R.id.back_calendar);
        calendar_add = (TextView) findViewById(R.id.calendar_add);
        mCalendarListView = (ListView) findViewById(R.id.data_calendar);
        mCalendarListView_imag = (RelativeLayout) findViewById(R.id.data_calendar_img);
        // Sets the add icon as the background drawable of the text view.
        calendar_add.setBackground(getResources().getDrawable(R.drawable.ic_rc_add));
        back_calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        calendar_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String route = "schedule";
                    String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
                    File f = new File(path);
                    if (!f.exists()) {
                        ToastUtil.showToast(mContext, getResources().getString(R.string.html_address_is_null2));
                    } else {
                        path = path + "#/" + route;
                        Intent intent_rili = new Intent(mContext, WebViewActivity.class);
                        intent_rili.putExtra("htmlPath", "file://" + path);
                        intent_rili.putExtra("sCallback", "gotoNewPage");
                        startActivity(intent_rili);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mCalendarAdapter = new CalendarAdapter(mCalendar, this);
        mCalendarListView.setAdapter(mCalendarAdapter);
        mCalendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Items are the JSONObjects built in gettoday_Data, so "id" here holds the
                // server's myScheduleId.
                JSONObject jsonObject_chose = (JSONObject) adapterView.getItemAtPosition(i);
                if (jsonObject_chose != null) {
                    String id = jsonObject_chose.optString("id");
                    // Wrapping the id in a JSON object lets it be spliced into the callback text;
                    // id "42" yields goScheduleDetail({"id":"42"}).
                    JSONObject jsonObject_id = new JSONObject();
                    try {
                        jsonObject_id.put("id", id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Open the detail page of the local web module matching the schedule type
                    String type = jsonObject_chose.optString("scheduleTypeName");
                    // The first two type names both go to the schedule route; the branch below
                    // picks the scheduleDetail or birthdayDetail sub-route.
                    if (type.equals("生日") || type.equals("日程")) {
                        String route = "schedule";
                        // Availability is checked through FunctionManager by route name rather
                        // than by testing the file as the add button does.
                        boolean functionExists = FunctionManager.getInstance().isFunctionExists(route);
                        if (!functionExists) {
                            ToastUtil.showToast(mContext, getResources().getString(R.string.html_address_is_null2));
                        } else {
                            Intent intent_rili = new Intent(ct, WebViewActivity.class);
                            String path;
                            if (type.equals("日程")) {
                                // With id 42 the path ends in
                                // crm/index.html#/schedule/scheduleDetail/42.
                                path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + route + "/scheduleDetail" + "/" + id;
                                intent_rili.putExtra("sCallback", "goScheduleDetail(" + jsonObject_id + ")");
                            } else {
                                path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + route + "/birthdayDetail" + "/" + id;
                                intent_rili.putExtra("sCallback", "goBirthdayDetail(" + jsonObject_id + ")");
                                Log.e("erl", jsonObject_id.toString());
                            }
                            intent_rili.putExtra("htmlPath", "file://" + path);
                            startActivity(intent_rili);
                        }
                    } else if (type.equals("事务") || type.equals("事项")) {
                        String route = "taskManage";
                        boolean functionExists = FunctionManager.getInstance().isFunctionExists(route);
                        if (!functionExists) {
                            ToastUtil.showToast(mContext, "文件地址为空!");
                        } else {
                            String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + route + "/detail" + "/" + id;
                            Intent intent_tastManage = new Intent(getApplicationContext(), WebViewActivity.class);
                            intent_tastManage.putExtra("htmlPath", "file://" + path);
                            intent_tastManage.putExtra("sCallback", "toDetail(" + jsonObject_id + ")");
                            startActivity(intent_tastManage);
                        }
                    } else if (type.equals("活动")) {
                        String route = "activity";
                        boolean functionExists = FunctionManager.getInstance().isFunctionExists(route);
                        if (!functionExists) {
                            ToastUtil.showToast(mContext, "文件地址为空!");
                        } else {
                            String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#!/" + route + "/detail" + "/" + id;
                            Intent intent_tastManage_hd = new Intent(ct, WebViewActivity.class);
                            intent_tastManage_hd.putExtra("htmlPath", "file://" + path);
                            intent_tastManage_hd.putExtra("sCallback", "toDetail(" + jsonObject_id + ")");
                            startActivity(intent_tastManage_hd);
                        }
                    }

                }
            }
        });

    }


    public void gettoday_Data() {
        // Only the first page of up to 30 entries is requested for the day in st_string.
        String url = "https://server.example/crm-web/v1/my_schedules/today?" + "today=" + st_string + "&pageNo=1&pageSize=30";
        // The loading indicator is shown while the GET runs; results arrive in onResponse or
        // onError below.
        OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.get).setUrl(url).
                setShowLoading(true).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                JSONArray data_array = jsonObject.optJSONArray("data");
                // When the response has no "data" array, mCalendar is not cleared, so the previous
                // day's items stay and the visibility check below runs on them.
                if (data_array != null) {
                    int length = data_array.length();
                    mCalendar.clear();
                    for (int i = 0; i < length; i++) {
                        // A fresh object per entry; if a JSONException is thrown midway, the
                        // partly filled object is still added below.
                        JSONObject today_Data = new JSONObject();
                        try {
                            JSONObject data_object = (JSONObject) data_array.get(i);
                            // optLong returns 0 when startTime is absent, which formats as the
                            // epoch instant in the device time zone.
                            Long st = data_object.optLong("startTime");
                            Date dat_st = new Date(st);
                            GregorianCalendar gc = new GregorianCalendar();
                            gc.setTime(dat_st);
                            // Millisecond timestamps become local "yyyy-MM-dd HH:mm:ss" strings
                            // for the adapter to display.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // This local variable shadows the st_string field, so the selected day
                            // used for the URL is left unchanged.
                            String st_string = format.format(gc.getTime());

                            Long et = data_object.optLong("endTime");
                            Date dat_et = new Date(et);
                            gc.setTime(dat_et);
                            String et_string = format.format(gc.getTime());

                            // Renames myScheduleId to id, the key the item click handler reads.
                            today_Data.put("id", data_object.optString("myScheduleId"));
                            today_Data.put("subject", data_object.optString("subject"));
                            today_Data.put("taskTime", data_object.optString("taskTime"));
                            today_Data.put("audioSubjectFileUrl", data_object.optString("audioSubjectFileUrl"));
                            today_Data.put("StartTime", st_string);
                            today_Data.put("EndTime", et_string);
                            today_Data.put("scheduleTypeName", data_object.optString("scheduleTypeName"));
                            today_Data.put("audioSubjectFileLength", data_object.optString("audioSubjectFileLength"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mCalendar.add(today_Data);
                    }
                }
                // An empty list hides the ListView and shows the empty-state layout instead;
                // otherwise the reverse.
                if (mCalendar.size() == 0) {
                    mCalendarListView.setVisibility(View.GONE);
                    mCalendarListView_imag.setVisibility(View.VISIBLE);
                } else {
                    mCalendarListView.setVisibility(View.VISIBLE);
                    mCalendarListView_imag.setVisibility(View.GONE);
                }
                // Called after the visibility switch so the adapter redraws from the rebuilt
                // shared list.
                mCalendarAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMessage) {
                // Failures leave mCalendar and the current visibility untouched; the message is
                // logged and shown as a toast.
                Log.e("获取日历事件", errorMessage);
                ToastUtil.showToast(mContext, errorMessage);
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, EventBus would keep a reference to the destroyed activity and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this);
    }




    /**
     * MAIN delivery means gettoday_Data starts on the UI thread, like the date-select path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String value) {
        // Only the REFRESH_CALENDER_DATA string triggers a reload; other string events are
        // ignored.
        if(PubConstant.REFRESH_CALENDER_DATA.equals(value)){
            gettoday_Data();
        }
    }

    /**
     * Builds a new popup on every call and stores it in mPopupWindow_rili, which the entry click
     * handlers dismiss.
     */
    public void showTypeCalendar() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.rili_type_popwindow, null);
            TextView rili_type_pop_my = (TextView) v.findViewById(R.id.rili_type_pop_my);
            TextView rili_type_pop_tongji = (TextView) v.findViewById(R.id.rili_type_pop_tongji);
            TextView rili_type_pop_xiashu = (TextView) v.findViewById(R.id.rili_type_pop_xiashu);
            // The current selection is drawn in opaque white (#ffffff); the other two use alpha
            // 0x90, about 56% opacity.
            if (type.equals("0")) {
                rili_type_pop_my.setTextColor(Color.parseColor("#ffffff"));
                rili_type_pop_tongji.setTextColor(Color.parseColor("#90ffffff"));
                rili_type_pop_xiashu.setTextColor(Color.parseColor("#90ffffff"));

            } else if (type.equals("1")) {
                rili_type_pop_my.setTextColor(Color.parseColor("#90ffffff"));
                rili_type_pop_tongji.setTextColor(Color.parseColor("#ffffff"));
                rili_type_pop_xiashu.setTextColor(Color.parseColor("#90ffffff"));
            } else if (type.equals("2")) {
                rili_type_pop_my.setTextColor(Color.parseColor("#90ffffff"));
                rili_type_pop_tongji.setTextColor(Color.parseColor("#90ffffff"));
                rili_type_pop_xiashu.setTextColor(Color.parseColor("#ffffff"));
            }

            // Each entry dismisses the popup, records its index in type and reloads the list for
            // the selected day.
            rili_type_pop_my.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupWindow_rili.dismiss();
                    type = "0";
                    gettoday_Data();
                }
            });
            rili_type_pop_tongji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupWindow_rili.dismiss();
                    type = "1";
                    gettoday_Data();
                }
            });
            rili_type_pop_xiashu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupWindow_rili.dismiss();
                    type = "2";
                    gettoday_Data();
                }
            });
            // A background drawable, even a transparent one, is what lets touches outside the
            // popup dismiss it.
            final ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            // MATCH_PARENT width and WRAP_CONTENT height. The final true makes the
            // popup focusable.
            mPopupWindow_rili = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow_rili.setBackgroundDrawable(dw);
            mPopupWindow_rili.setFocusable(true);
            mPopupWindow_rili.setTouchable(true);
            mPopupWindow_rili.setOutsideTouchable(true);
            // Puts the down arrow back on any dismissal, whether by an entry click or an outside
            // touch.
            mPopupWindow_rili.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                    rili_title_image.setBackgroundResource(R.drawable.ic_down_arrow);
                }
            });
            // The popup drops below the title, and the arrow flips up until onDismiss restores it.
            mPopupWindow_rili.showAsDropDown(rili_title);
            rili_title_image.setBackgroundResource(R.drawable.ic_up_arrow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
