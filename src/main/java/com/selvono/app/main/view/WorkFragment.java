/*
 * Runs the work tab. A WebView shows the local CRM page, a grid lists the common functions, and a
 * swipeable list shows today's calendar entries. onActivityCreated wires the views, WebView
 * settings, JavaScript bridges and clients before it creates the WorkPresenter. The presenter
 * calls back through IWorkView to fill the grid and the list and to remove handled entries. Popup
 * menus and a date-picker popup act on whichever entry chose_int points at. EventBus string
 * messages trigger a reload of the schedule or a rebuild of the grid.
 */
package com.selvono.app.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selvono.access.js.AccessoryFunc;
import com.selvono.access.js.CalendarFunc;
import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.Cloundvolfunc;
import com.selvono.access.js.KndFunc;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.RecordingFunc;
import com.selvono.access.js.SQLiteFunc;
import com.selvono.access.js.VideoFunc;
import com.selvono.adapter.CalendarAdapter;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.main.presenter.WorkPresenter;
import com.selvono.app.other.MyCalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.PubConstant;
import com.selvono.utils.SelectPicPopupWindow;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.MainMoreFuncPopView;
import com.selvono.widget.RelativeLayoutEx;
import com.selvono.xsimple.crm.formal.R;
import com.eroad.widget.calendar.manager.CalendarManager;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the IWorkView the presenter reports to and the click listener for the two header
 * buttons handled in onClick. Every view field is looked up from the hosting activity, so nothing
 * works until onActivityCreated has run.
 */
public class WorkFragment extends Fragment implements IWorkView, View.OnClickListener {

    // 视图
    private WebView mWebView;
    /**
     * Is null until initTabFunction runs, which is why onClick checks it before opening the
     * more-functions popup.
     */
    private List<ModuleFunc> mTabFuncs;
    private RelativeLayoutEx mMainLayout;
    private ImageView mNullDataView;
    private GridView mOftenGridView;
    private CalendarAdapter mCalendarAdapter;
    private SwipeMenuListView mCalendarListView;
    private MainMoreFuncPopView mMoreFuncPopView;
    private MainMoreAdapter mMoreAdapter;
    private View mTopView;

    // 工具类
    private KndFunc mKndFunc;
    private WorkPresenter mWorkPresenter;
    /**
     * The same list instance is handed to CalendarAdapter, so the refresh methods change its
     * contents in place and never replace the reference.
     */
    private List<JSONObject> mCalendarData = new ArrayList<>();
    /**
     * Created on the fragment's thread and passed to every JavaScript bridge object, so they can
     * post work back to it.
     */
    private Handler mHandler = new Handler();

    /**
     * Rebuilt by initPopuWindow each time an entry is swiped or its menu item is tapped;
     * itemsOnClick dismisses it first.
     */
    SelectPicPopupWindow menuWindow;
    /**
     * Index into mCalendarData shared by itemsOnClick, initPopuWindow_rili and refreshCalender, so
     * it must still name the entry that was acted on when the presenter reports back.
     */
    private int chose_int;

    /**
     * Holds the entry picked by the last task, activity or edit action; its JSON text is passed to
     * WebViewActivity as the param extra.
     */
    private JSONObject choseobject;

    private TextView titleTxt_rili;
    private PopupWindow mPopupWindow_rili;
    /**
     * Start date of the delay picker, taken from the entry's optDate or from today; picking this
     * same date again is ignored.
     */
    private LocalDate startLocalDate;
    /**
     * Id of the entry being postponed, sent to WorkPresenter.delay once a later date is picked.
     */
    private String rili_id;

    /**
     * Handles the buttons of the entry popup. Every case reads the entry at chose_int, then either
     * calls the presenter or opens WebViewActivity on a hash route inside the unpacked
     * crm/index.html.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closes the popup before any case runs, so even the cases that stop early on a
            // missing page leave it closed.
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.progress:
                    // Progress and over only send the entry id; list changes arrive later through
                    // the IWorkView callbacks.
                    JSONObject cJo = mCalendarData.get(chose_int);
                    String id = cJo.optString("id");
                    mWorkPresenter.progress_tast(id);
                    break;
                case R.id.over:
                    JSONObject cJo2 = mCalendarData.get(chose_int);
                    String id2 = cJo2.optString("id");
                    mWorkPresenter.over_tast(id2);
                    break;
                case R.id.set_task:
                    // Builds an add route for the entry. For id 42 the path ends in
                    // crm/index.html#/taskManage/add/1/42 and the page is told to run toAdd.
                    choseobject = mCalendarData.get(chose_int);
                    String route_tastManage = "taskManage";
                    String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
                    // The existence check runs on the bare index.html path, before the hash route
                    // is appended, because a file path with a fragment would never exist on disk.
                    if (!(new File(path)).exists()) {
                        ToastUtil.showToast(getActivity(),getActivity().getResources().getString(R.string.html_address_is_null2));
                        break;
                    }
                    path += "#/" + route_tastManage + "/add/1/" + choseobject.optString("id");
                    Intent dIntent = new Intent(getActivity(), WebViewActivity.class);
                    dIntent.putExtra("htmlPath", "file://" + path);
                    dIntent.putExtra("sCallback", "toAdd");
                    // The whole entry goes along as JSON text in the param extra, next to the
                    // route, so the page gets both the id and the full record.
                    dIntent.putExtra("param", choseobject.toString());
                    getActivity().startActivity(dIntent);
                    break;
                case R.id.turn_activity:
                    // Same flow as set_task, but on the activity route, so id 42 opens
                    // crm/index.html#/activity/add/1/42.
                    choseobject = mCalendarData.get(chose_int);
                    String route_activity = "activity";
                    String path_activity = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
                    if (!(new File(path_activity)).exists()) {
                        ToastUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.html_address_is_null2));
                        break;
                    }
                    path_activity += "#/" + route_activity + "/add/1/" + choseobject.optString("id");
                    Intent intent_activity = new Intent(getActivity(), WebViewActivity.class);
                    intent_activity.putExtra("htmlPath", "file://" + path_activity);
                    intent_activity.putExtra("sCallback", "toAdd");
                    intent_activity.putExtra("param", choseobject.toString());
                    getActivity().startActivity(intent_activity);
                    break;
                case R.id.later_crm:
                    // Remembers the id for WorkPresenter.delay, then opens the date picker; the
                    // picker reads the same entry again through chose_int to get its optDate.
                    JSONObject Jo_rili = mCalendarData.get(chose_int);
                    rili_id = Jo_rili.optString("id");
                    initPopuWindow_rili();
                    break;
                case R.id.editing_crm:
                    choseobject = mCalendarData.get(chose_int);
                    String path_editing = "";
                    String route_editing = "";
                    // Chooses the edit route from scheduleTypeName. "任务" gets the taskManage route
                    // with no id, "活动" gets activity/edit/1/<id>, and "日程" gets
                    // schedule/scheduleEdit/<id>. Any other type, empty included, falls through to
                    // schedule/birthdayEdit/<id>.
                    if (choseobject.optString("scheduleTypeName").equals("任务")) {
                        route_editing = "taskManage";
                        path_editing = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + route_editing;
                    } else if (choseobject.optString("scheduleTypeName").equals("活动")) {
                        route_editing = "activity";
                        path_editing = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + route_editing + "/edit/1/" + choseobject.optString("id");
                    } else if (choseobject.optString("scheduleTypeName").equals("日程")) {
                        route_editing = "schedule";
                        path_editing = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + route_editing + "/scheduleEdit/" + choseobject.optString("id");
                    } else {
                        route_editing = "schedule";
                        path_editing = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + route_editing + "/birthdayEdit/" + choseobject.optString("id");
                    }
                    // The page check runs after the route is built, because every route shares the
                    // same index.html file.
                    if (!(new File(FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html")).exists()) {
                        ToastUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.html_address_is_null2));
                        break;
                    }
                    Intent intent_editing = new Intent(getActivity(), WebViewActivity.class);
                    intent_editing.putExtra("htmlPath", "file://" + path_editing);
                    // The callback is a JavaScript call with the entry's JSON inlined as its
                    // argument, for example toEdit({...}). Schedule entries get toEditSchedule or
                    // toEditBirthday instead, depending on the type name.
                    if (route_editing.equals("schedule")) {
                        if (choseobject.optString("scheduleTypeName").equals("日程")) {
                            intent_editing.putExtra("sCallback", "toEditSchedule(" + choseobject.toString() + ")");
                        } else {
                            intent_editing.putExtra("sCallback", "toEditBirthday(" + choseobject.toString() + ")");
                        }
                    } else {
                        intent_editing.putExtra("sCallback", "toEdit(" + choseobject.toString() + ")");
                    }

                    intent_editing.putExtra("param", choseobject.toString());
                    getActivity().startActivity(intent_editing);
                    break;
                case R.id.delete_crm:
                    // Reuses the id variable declared in the progress case, which Java allows
                    // because the cases of one switch share a scope.
                    id = mCalendarData.get(chose_int).optString("id");
                    if (mCalendarData.get(chose_int).optString("scheduleTypeName").equals("活动"))
                        mWorkPresenter.removeActivity(id);
                    else
                        mWorkPresenter.removeCalender(id);
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Shared pattern for parsing optDate and for comparing picked dates at day precision in the
     * picker.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attach because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_tab_work, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must come first, since mWebView is only looked up there and the WebView setup,
        // bridges and clients all use it.
        initView();
        initWebView();
        initJSExeLocaMethod();
        initWebviewClient();
        // The presenter is created only after the WebView is ready, then asked for the tab
        // functions that initTabFunction receives.
        mWorkPresenter = new WorkPresenter(this);
        mWorkPresenter.getTabFunction();
        // The list and its adapter are built before the schedule request, because
        // refreshCalenderSchedule sets mCalendarAdapter on the list and needs it to exist.
        initCalenderList();
        mWorkPresenter.getTodaySchedule();


        // Start page of the embedded CRM app, addressed by hash route inside the unpacked package.
        final String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/salesdata/home";
        Log.e("Tag", path);
        // Clears the WebView cookie store and puts the OkHttp session back into it before the page
        // loads, so the page and native requests use the same session.
        syncCookie(getContext(), "");
        // Loads the page 50 ms later through a new main-thread Handler, after the bridges have
        // been registered above.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("file://" + path);
                mWebView.requestFocus();
            }
        },50);
        // Registers last, so onMessageEvent can rely on the presenter, adapters and popup view
        // being in place.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in onDestroy, matching the registration in onActivityCreated, so the bus
        // stops holding this fragment.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String value) {
        // Runs on the main thread. Only two PubConstant strings are acted on and any other string
        // is ignored; the grid refresh reads the current list back from the more-functions popup
        // view.
        if (PubConstant.REFRESH_CALENDER_DATA.equals(value)) {
            //刷新首页日历数据
            mWorkPresenter.getTodaySchedule();
        } else if (PubConstant.REFRESH_COMMON_USED_FUNCTIONS.equals(value)) {
            //重新整理常用功能数据，更换logo
            mTabFuncs.clear();
            // Swaps the contents of the same list the grid adapter holds, so notifyDataSetChanged
            // is enough to redraw it.
            mTabFuncs.addAll(mMoreFuncPopView.getTabFunctions());
            mMoreAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        // Views are looked up through the activity rather than the fragment's own view, which
        // works because onActivityCreated runs after this fragment's layout is attached.
        mTopView = getActivity().findViewById(R.id.work_top_view);
        mNullDataView = (ImageView) getActivity().findViewById(R.id.work_tag_view);
        mOftenGridView = (GridView) getActivity().findViewById(R.id.nihao);
        mCalendarListView = (SwipeMenuListView) getActivity().findViewById(R.id.date_list);
        mWebView = (WebView) getActivity().findViewById(R.id.webview);
        mMainLayout = (RelativeLayoutEx) getActivity().findViewById(R.id.layout_main);

        // Both header controls share this fragment as their listener and are told apart by id in
        // onClick.
        getActivity().findViewById(R.id.chang_image_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.select_calender_txt).setOnClickListener(this);

        initPopView();


        // Posted so the logged left and top values are read after the grid has been laid out, when
        // they are no longer zero.
        mOftenGridView.post(new Runnable() {
            @Override
            public void run() {
                Log.e("mOftenGridView", mOftenGridView.getLeft() + "--");
                Log.e("mOftenGridView", mOftenGridView.getTop() + "--");
            }
        });

    }

    @SuppressLint("NewApi")
    private void initPopView() {
        // Created once per fragment; show, hide and isShowing later act on this same instance.
        mMoreFuncPopView = new MainMoreFuncPopView(getActivity());
    }


    private void initCalenderList() {
        // Adds one footer and one header, so list positions sit one above data indexes.
        // setCalenderScheduleSelection and onSwipeStart both account for that shift.
        View footerView = View.inflate(getActivity(), R.layout.listview_footerview, null);
        mCalendarListView.addFooterView(footerView);
        View headerView = View.inflate(getActivity(), R.layout.listview_handerview, null);
        mCalendarListView.addHeaderView(headerView);
        // The adapter shares mCalendarData, which is why the refresh methods only change the
        // list's contents.
        mCalendarAdapter = new CalendarAdapter(mCalendarData, getActivity());
        mCalendarListView.setAdapter(mCalendarAdapter);
        // Every row gets the same single swipe item, an edit button 100 dp wide converted to
        // pixels with Util.dip2px.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(0xDD, 0xDD, 0xDD)));
                openItem.setWidth(Util.dip2px(getActivity(), 100));
                openItem.setTitle(getActivity().getResources().getString(R.string.edit));
                openItem.setTitleSize(13);
                openItem.setTitleColor(Color.rgb(0x33, 0x33, 0x33));
                openItem.setIcon(R.drawable.ic_list_edit);
                menu.addMenuItem(openItem);
            }
        };
        mCalendarListView.setMenuCreator(creator);
        // Tapping the swipe item opens the entry popup for the position the library reports,
        // without shifting it.
        mCalendarListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                initPopuWindow(position);
            }
        });
        mCalendarListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // Subtracts one so that list position 3 opens data entry 2, skipping the header
                // row. The popup opens as soon as a swipe starts.
                initPopuWindow(position - 1);
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });


        mCalendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("Tag+++", "sfdsdfdsfdsfdfsdfs");
                // The header and footer were added without data, so tapping them returns null here
                // and the click is ignored.
                JSONObject jsonObject_chose = (JSONObject) parent.getItemAtPosition(position);
                if (null == jsonObject_chose) {
                    return;
                }
                String id_ = jsonObject_chose.optString("id");
                // Only the id is wrapped into a fresh JSON object for the detail callbacks, unlike
                // the edit flow, which inlines the whole entry.
                JSONObject jsonObject_id = new JSONObject();
                try {
                    jsonObject_id.put("id", id_);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                boolean ok;
                Intent intent_rili;
                Intent intent_date;
                String key;
                String scheduleTypeName = jsonObject_chose.optString("scheduleTypeName");
                Log.e("Tag+++", jsonObject_chose.toString());
                // Birthday and schedule entries both use the schedule key but differ in detail
                // route and callback. Types not matched by any branch do nothing on tap.
                if (scheduleTypeName.equals("生日") || scheduleTypeName.equals("日程")) {
                    key = "schedule";

                    // The detail page only opens when onClickFunction returns true for the key;
                    // otherwise nothing else happens here.
                    ok = mWorkPresenter.onClickFunction(getActivity(), key, BasePresenter.FUNCTIONTYPE.other);
                    if (ok) {
                        String url1;
                        intent_rili = new Intent(getActivity(), WebViewActivity.class);
                        if (scheduleTypeName.equals("日程")) {
                            url1 = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + key + "/scheduleDetail/" + id_;
                            intent_rili.putExtra("sCallback", "goScheduleDetail(" + jsonObject_id + ")");
                        } else {
                            url1 = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + key + "/birthdayDetail/" + id_;
                            intent_rili.putExtra("sCallback", "goBirthdayDetail(" + jsonObject_id + ")");
                            Log.e("erl", jsonObject_id.toString());
                        }
                        intent_rili.putExtra("htmlPath", "file://" + url1);
                        startActivity(intent_rili);
                    }
                } else if (scheduleTypeName.equals("事项") || scheduleTypeName.equals("事务")) {
                    // Both of these type names share the taskManage detail route and the toDetail
                    // callback.
                    key = "taskManage";
                    ok = mWorkPresenter.onClickFunction(getActivity(), key, BasePresenter.FUNCTIONTYPE.other);
                    if (ok) {
                        String url = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + key + "/detail/" + id_;
                        intent_date = new Intent(getActivity(), WebViewActivity.class);
                        intent_date.putExtra("htmlPath", "file://" + url);
                        intent_date.putExtra("sCallback", "toDetail(" + jsonObject_id + ")");
                        startActivity(intent_date);
                    }

                } else if (scheduleTypeName.equals("活动")) {
                    // Activities take the same detail flow as tasks, only under the activity key.
                    key = "activity";
                    ok = mWorkPresenter.onClickFunction(getActivity(), key, BasePresenter.FUNCTIONTYPE.other);
                    if (ok) {
                        String url = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + key + "/detail/" + id_;
                        intent_date = new Intent(getActivity(), WebViewActivity.class);
                        intent_date.putExtra("htmlPath", "file://" + url);
                        intent_date.putExtra("sCallback", "toDetail(" + jsonObject_id + ")");
                        startActivity(intent_date);
                    }
                }

            }
        });
    }

    private void initPopuWindow(int position) {
        // Stores the index before showing the popup, because itemsOnClick and the later presenter
        // callbacks read chose_int rather than a passed position.
        chose_int = position;
        JSONObject object = mCalendarData.get(position);
        menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick, object.optString("scheduleTypeName"));
        // mNullDataView serves only as the window token anchor; the popup is pinned to the bottom
        // centre of the screen.
        menuWindow.showAtLocation(mNullDataView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void refreshCalender() {
        // Removes by index instead of reloading, so chose_int must still point at the handled
        // entry. It uses the value from the most recent popup.
        mCalendarData.remove(chose_int);
        mCalendarAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshCalenderSchedule(List<JSONObject> mCalendar) {
        // Replaces the contents in place so the adapter keeps the same list reference.
        mCalendarData.clear();
        mCalendarData.addAll(mCalendar);
        // set again rather than notified, so the list drops its old selection and takes the one that follows
        mCalendarListView.setAdapter(mCalendarAdapter);
        // The placeholder image shows only when the schedule comes back empty.
        mNullDataView.setVisibility(mCalendarData.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCalenderScheduleSelection(int selection) {
        // Converts a data index to a list position: with one header, data index 0 selects list
        // position 1.
        mCalendarListView.setSelection(selection + mCalendarListView.getHeaderViewsCount());
    }

    public void initPopuWindow_rili() {
        try {
            // The whole picker setup sits inside one try; a bad optDate makes parse throw, and
            // then the stack trace is printed and no popup appears.
            JSONObject item = mCalendarData.get(chose_int);

            String startTime = "";
            // A missing optDate key, or an empty value, makes the picker start at today instead.
            if (item.has("optDate")) {
                startTime = item.getString("optDate");
            }
            if (!startTime.equals("")) {
                // optDate must match yyyy-MM-dd; any time part after the date is ignored by parse.
                startLocalDate = LocalDate.fromDateFields(sdf.parse(startTime));
            } else {
                startLocalDate = LocalDate.parse(sdf.format(new Date()));
            }
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 引入窗口配置文件
            View v = inflater.inflate(R.layout.rili_popwindow2, null);
            titleTxt_rili = (TextView) v.findViewById(R.id.rili_title_home);
            TextView bottom_tv = (TextView) v.findViewById(R.id.bottom_tv);

            // 判断是否有底部虚拟按键
            if (checkDeviceHasNavigationBar(getActivity())) {
                bottom_tv.setVisibility(View.VISIBLE);
            } else {
                bottom_tv.setVisibility(View.GONE);

            }

            // Passes the start date through static fields on CollapseCalendarViewCRM before the
            // view is set up, so they must be written before init runs.
            CollapseCalendarViewCRM.fromYear = startLocalDate.getYear();
            CollapseCalendarViewCRM.fromMonth = startLocalDate.getMonthOfYear();
            int day = startLocalDate.getDayOfMonth();
            // Marks days from the start day onward true. For day 15, indexes 0 to 13 become false
            // and 14 to the end become true.
            for (int i = 0; i < CollapseCalendarViewCRM.from_data_for_day_of_month.length; i++) {
                if (i < day - 1) {
                    CollapseCalendarViewCRM.from_data_for_day_of_month[i] = false;
                } else {
                    CollapseCalendarViewCRM.from_data_for_day_of_month[i] = true;
                }
            }
            CollapseCalendarViewCRM calendarView = (CollapseCalendarViewCRM) v.findViewById(R.id.calendar);
            // Starts in month view on the start date, with a range from that date moved to year
            // 100 up to a hundred years ahead.
            CalendarManager mManager = new CalendarManager(startLocalDate, CalendarManager.State.MONTH, startLocalDate.withYear(100), startLocalDate.plusYears(100));
            calendarView.setDateSelectListener(new CollapseCalendarViewCRM.OnDateSelect() {
                @Override
                public void onDateSelected(LocalDate date) {
                    //选中的时间和开始时间相同时不做处理
                    if (!sdf.format(date.toDate()).equals(sdf.format(startLocalDate.toDate()))) {
                        // Shows the picked date in the popup title even when it is rejected below
                        // as not in the future.
                        titleTxt_rili.setText(date.toString());
                        //获取当前时间戳
                        Date d_time = new Date();
                        // Compares the picked day's midnight with the current moment. At 14:00 on
                        // day 10, day 11 passes, while day 10 itself (00:00) never does, so only
                        // later days can be chosen.
                        long at_time_now = d_time.getTime();
                        long millionSeconds = 0;
                        try {
                            millionSeconds = date.toDate().getTime();//毫秒
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only a future date sends the delay request and closes the picker;
                        // otherwise a toast asks for a later date and the picker stays open.
                        if (millionSeconds > at_time_now) {
                            mWorkPresenter.delay(rili_id, date.toString());
                            mPopupWindow_rili.dismiss();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_today_after), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            calendarView.init(mManager);

            ColorDrawable dw = new ColorDrawable(0xB0000000);
            // The last argument makes the window focusable; the translucent dark background also
            // lets outside touches dismiss it.
            mPopupWindow_rili = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            mPopupWindow_rili.setBackgroundDrawable(dw);

            // 设置弹出窗体可点击
            mPopupWindow_rili.setFocusable(true);
            mPopupWindow_rili.setTouchable(true);
            mPopupWindow_rili.setOutsideTouchable(true);

            // 点击日历上方区域时关闭弹出窗体
            v.setOnTouchListener(new View.OnTouchListener() {
                // Dismisses when a touch is released above the top of the bottom view, that is, on
                // the dimmed area over the calendar.
                public boolean onTouch(View v, MotionEvent event) {
                    int height = v.findViewById(R.id.bottom).getTop();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < height) {
                            mPopupWindow_rili.dismiss();
                        }
                    }
                    // Always consumes the event, so touches on the root never pass through to the
                    // views behind the popup.
                    return true;
                }
            });

            // Anchored to the bottom centre like the entry popup, so the checked bottom spacer can
            // clear a navigation bar.
            mPopupWindow_rili.showAtLocation(mNullDataView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Exception e) {
            // Any failure while building the picker is only printed, so no partial popup is ever
            // shown.
            e.printStackTrace();
        }
    }


    /**
     * 判断是否有底部虚拟按键
     * return true 是 false否
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        // Starts from the system resource flag config_showNavigationBar; when that id is not found
        // it stays false.
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // Reads the system property qemu.hw.mainkeys by reflection, because SystemProperties
            // is a hidden platform class.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // "1" forces the result to false and "0" forces it to true; any other value, or a
            // reflection failure, keeps the resource answer.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }


    @Override
    public void initTabFunction(List<ModuleFunc> funcs) {

        // Builds a fresh list each time, so a repeat call replaces the grid's data instead of
        // adding to it.
        mTabFuncs = new ArrayList<>();
        mTabFuncs.addAll(funcs);

        int len = mTabFuncs.size();

        // Tops the grid up to four items from LoginPresenter.moduleFuncLists, never taking more
        // than that list holds.
        if (len < 4) {
            int size = LoginPresenter.moduleFuncLists.size();
            // With one function received and two available, it needs 3 but takes min(2, 3) = 2, so
            // the grid shows 3 items. Four or more received adds nothing.
            len = size < (4 - len) ? size : 4 - len;

            for (int i = 0; i < len; i++) {
                mTabFuncs.add(LoginPresenter.moduleFuncLists.get(i));
            }

        }

        mMoreAdapter = new MainMoreAdapter(getActivity(), mTabFuncs, R.layout.item_module_func);
        mOftenGridView.setAdapter(mMoreAdapter);
        // Grid taps go to the presenter as main-type functions, unlike the list taps, which use
        // the other type with a string key.
        mOftenGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ModuleFunc func = (ModuleFunc) adapterView.getItemAtPosition(i);
                mWorkPresenter.onClickFunction(getActivity(), func, BasePresenter.FUNCTIONTYPE.main);
            }
        });
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, so the bridges and presenter get an activity context; it
        // is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chang_image_layout:
                // The more-functions popup can only open once initTabFunction has filled
                // mTabFuncs.
                if (mTabFuncs != null) {
                    mMoreFuncPopView.show(mTopView, mTabFuncs);
                }
                break;
            case R.id.select_calender_txt:
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Debounces the calendar button. A tap at 0 ms opens, a tap at 1500 ms is ignored,
                // and a tap at 2500 ms opens again; the first tap always passes because
                // lastClickTime starts at 0.
                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTime;
                    startActivity(new Intent(getActivity(), MyCalendarActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Time of the last accepted calendar-button tap, in milliseconds from Calendar.getInstance.
     */
    private long lastClickTime = 0;

    //按钮连续点击间隔限制
    public static final int MIN_CLICK_DELAY_TIME = 2000;

    /**
     * Reports false before the popup view exists, so callers can ask before onActivityCreated has
     * run.
     */
    public boolean isShowPopView() {
        return mMoreFuncPopView == null ? false : mMoreFuncPopView.isShowing();
    }

    public void hidePopView() {
        // Does nothing if the popup view was never created.
        if (mMoreFuncPopView != null)
            mMoreFuncPopView.hide();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initWebView() {
        // Settings must be applied before the delayed loadUrl in onActivityCreated, so the first
        // page load uses them.
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        /**设置允许远程调试程序 (debuggable builds only)*/
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);  //将图片调整到适合手机内置大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕大小
        webSettings.setBuiltInZoomControls(true); // 支持缩放
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBlockNetworkImage(false);// 显示图片
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        //websettings的数据库开关，默认false
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // One private app directory named database holds both the web database and the geolocation
        // database.
        String dbPath = getActivity().getDir("database", Context.MODE_PRIVATE).getPath();  //设置数据库的路径
        webSettings.setDatabasePath(dbPath);
        webSettings.setGeolocationDatabasePath(dbPath);
        webSettings.setDefaultTextEncodingName("utf-8");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Blocks file pages from reading other origins on API 16 and up; lower versions keep
            // the platform default.
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Never uses the HTTP cache, so every load fetches fresh content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        // Fixes the WebView height to the full screen height in pixels, whatever the parent's
        // height.
        layoutParams.height = getResources().getDisplayMetrics().heightPixels;
        mWebView.setLayoutParams(layoutParams);
    }

    @SuppressLint("JavascriptInterface")
    private void initJSExeLocaMethod() {
        // All nine bridge objects share the same WebView and handler. Registering them before the
        // first load lets the page see them on that load, since added interfaces only appear after
        // the next page load.
        mKndFunc = new KndFunc(getContext(), mHandler, mWebView);
        CalendarFunc calendarFunc = new CalendarFunc(getContext(), mWebView, mHandler);
        RecordingFunc recordingFunc = new RecordingFunc(getContext(), mWebView, mHandler);
        VideoFunc videoFunc = new VideoFunc(getContext(), mHandler, mWebView);
        CaptureFunc captureFunc = new CaptureFunc(getContext(), mHandler, mWebView);
        QcodeFunc qcodeFunc = new QcodeFunc(getContext(), mHandler, mWebView);
        Cloundvolfunc cloundvolfunc = new Cloundvolfunc(getContext(), mHandler, mWebView);
        //数据库
        SQLiteFunc sqLiteFunc = new SQLiteFunc(getContext(), mHandler, mWebView);
        AccessoryFunc accessoryFunc = new AccessoryFunc(getContext(), mHandler, mWebView);
        /**
         * 将java对象注册到WebView中，js代码中可通过注册的名字调用其方法，
         * 例如 window.kndfunc.xxx(...)，其中window可以省略
         */
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
        mWebView.addJavascriptInterface(calendarFunc, "calendarfunc");
        mWebView.addJavascriptInterface(recordingFunc, "recordingfunc");
        mWebView.addJavascriptInterface(videoFunc, "videofunc");
        mWebView.addJavascriptInterface(captureFunc, "capturefunc");
        mWebView.addJavascriptInterface(qcodeFunc, "qcodefunc");
        mWebView.addJavascriptInterface(cloundvolfunc, "cloundvolfunc");
        mWebView.addJavascriptInterface(sqLiteFunc, "sqLitefunc");
        mWebView.addJavascriptInterface(accessoryFunc, "accessoryfunc");
    }

    /**
     * 设置WebView的WebViewClient
     */
    private void initWebviewClient() {
        // Most overrides only defer to the defaults; the one real change is in URL handling.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true swallows tel: links: the WebView does not load them and nothing
                // opens a dialer here. All other URLs keep default handling.
                if (url.startsWith("tel:"))
                    return true;
                return super.shouldOverrideUrlLoading(view, url);
            }
        });


        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to any requesting origin for this request only; false means the
                // grant is not remembered.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                                long estimatedDatabaseSize,
                                                long totalQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {
                // Grows the quota to twice the estimated size, so a 5 MB estimate gets 10 MB.
                quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
            }
        });

    }

    private void syncCookie(Context context, String url) {
        // CookieSyncManager is created first because its getInstance, used below to sync, needs an
        // existing instance.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Both session and persistent cookies are cleared, so the session value set next is the
        // only cookie left.
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        // Stores the OkHttp session string under the given url, here the empty string passed by
        // onActivityCreated, and sync then pushes it out.
        cookieManager.setCookie(url, OkHttpManager.getSession());
        CookieSyncManager.getInstance().sync();
    }

}
