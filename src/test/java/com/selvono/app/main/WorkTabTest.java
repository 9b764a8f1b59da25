/*
 * Robolectric tests that log in through Session against the stub CrmServer and then drive the main
 * screen's work tab: the embedded WebView and its JavaScript bridges, the home grid of common
 * functions and what each cell starts, the drag-and-drop editor for that grid, and today's list
 * with its swipe actions. Two tests skip the log-in and call BasePresenter on a bare Activity,
 * checking how a function's key, url and type become a web route or a native screen, with and
 * without the web package's index.html. The helpers share the screen field, and each call to next
 * consumes the next started intent in order. Server-side effects are read from CrmServer.state()
 * and polled with Session.until, because the requests finish on background threads.
 */
package com.selvono.app.main;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selvono.app.StartTest;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.other.GaodeCustomerMapActivity;
import com.selvono.app.other.LocationActivity;
import com.selvono.app.other.MyCalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.xsimple.crm.formal.R;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.CrmServer;

import static com.selvono.app.main.presenter.BasePresenter.FUNCTIONTYPE.main;
import static com.selvono.app.main.presenter.BasePresenter.FUNCTIONTYPE.newf;
import static com.selvono.app.main.presenter.BasePresenter.FUNCTIONTYPE.other;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work tab of the main screen after a real log-in against the stub server, and BasePresenter's routing. */
@RunWith(RobolectricTestRunner.class)
public class WorkTabTest {
    /**
     * The activity that the grid, list and next helpers search; each test sets it before using
     * them.
     */
    private Activity screen;

    /**
     * The web package folder is joined to "crm/index.html#/" and the hash exactly as given, so
     * route("customer") ends in "crm/index.html#/customer".
     */
    private String route(String hash) {
        return "file://" + FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/" + hash;
    }

    /**
     * Runs main-looper tasks due within ms of simulated time without sleeping, so unlike
     * Session.settle it gives background requests no real time to finish.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private GridView grid() {
        // Looked up again on each call so that it sees the grid after a refresh.
        return (GridView) screen.findViewById(R.id.nihao);
    }

    private static List<String> titles(GridView grid) {
        // Only laid-out children are read, in child order, so cells that are not attached are not
        // counted.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return out;
    }

    /** Taps a cell of the home grid and returns the screen it starts (null when none). */
    private Intent open(int cell) {
        // The cell index is passed as both position and id, which matches the child index only
        // while the grid has not scrolled.
        grid().performItemClick(grid().getChildAt(cell), cell, cell);
        return next();
    }

    private Intent next() {
        return StartTest.nextScreen(screen);
    }

    private static void assertScreen(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private void assertWeb(String hash, String callback, Intent started) {
        // The route and the JavaScript callback travel to WebViewActivity as the "htmlPath" and
        // "sCallback" extras.
        assertScreen(WebViewActivity.class, started);
        assertEquals(route(hash), started.getStringExtra("htmlPath"));
        assertEquals(callback, started.getStringExtra("sCallback"));
    }

    @Test
    public void workTabLoadsTheHomeRouteWithItsBridgesAndTheCommonFunctions() throws Exception {
        screen = Session.logIn("lisi", "654321");
        idle(100);
        WebView web = (WebView) screen.findViewById(R.id.webview);
        assertEquals(route("salesdata/home"), shadowOf(web).getLastLoadedUrl());
        assertFalse("file pages reach no other origin", web.getSettings().getAllowUniversalAccessFromFileURLs());
        for (String bridge : new String[]{"kndfunc", "calendarfunc", "recordingfunc", "videofunc", "capturefunc",
                "qcodefunc", "cloundvolfunc", "sqLitefunc", "accessoryfunc"}) {
            assertNotNull(bridge, shadowOf(web).getJavascriptInterface(bridge));
        }
        // the server's three, in its order, padded with the first function of the log-in list
        assertEquals(Arrays.asList("客户", "商机", "销售数据", "客户"), titles(grid()));
    }

    @Test
    public void gridOpensEachFunctionOnItsScreen() throws Exception {
        screen = Session.logIn("zhangsan", "123456");
        // Drops any screens started before the taps, so that each open(n) reads only the screen
        // its own tap started.
        shadowOf(screen).clearNextStartedActivities();
        assertEquals(Arrays.asList("客户", "任务", "日程", "签到"), titles(grid()));
        // The first two cells open web routes that receive setLoginInfos, while the schedule and
        // sign-in cells open native screens.
        assertWeb("customer", "setLoginInfos", open(0));
        assertWeb("taskManage", "setLoginInfos", open(1));
        assertScreen(MyCalendarActivity.class, open(2));
        assertScreen(LocationActivity.class, open(3));
    }

    private static ModuleFunc func(String key, String url) {
        ModuleFunc f = new ModuleFunc();
        f.setKey(key);
        f.setUrl(url);
        return f;
    }

    @Test
    public void withoutTheWebPackageOnlyUrlsAndSignInOpen() {
        // No log-in and no index.html created in this test, so the web package is absent.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        BasePresenter p = new BasePresenter();
        // A null url with no package returns false and shows the html_address_is_null2 toast.
        assertFalse(p.onClickFunction(screen, func("customer", null), main));
        assertEquals(screen.getString(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
        assertFalse(p.onClickFunctionCreate(screen, func("customer", null), newf));
        assertNull(next());

        // A given url is opened as the htmlPath whatever the key is, even without the package.
        assertTrue(p.onClickFunction(screen, func("schedule", "https://app.crm.example/x"), main));
        assertEquals("https://app.crm.example/x", next().getStringExtra("htmlPath"));
        assertTrue(p.onClickFunctionCreate(screen, func("customer", "https://app.crm.example/y"), newf));
        assertEquals("https://app.crm.example/y", next().getStringExtra("htmlPath"));
        // The sign-in key with type other opens LocationActivity natively, needing neither url nor
        // package.
        assertTrue(p.onClickFunction(screen, func("sign_in", null), other));
        assertScreen(LocationActivity.class, next());
        // The string overload returns true for this key but starts no screen.
        assertTrue(p.onClickFunction(screen, "SELVONO_IM", main));
        assertNull(next());
    }

    @Test
    public void withTheWebPackageEachTypeRoutesByKey() throws Exception {
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        BasePresenter p = new BasePresenter();
        File index = new File(FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html");
        // mkdirs returns false when the folder already exists, so this needs a test device on
        // which the package folder does not exist yet.
        assertTrue(index.getParentFile().mkdirs() && index.createNewFile());
        p.onClickFunction(screen, func("schedule", null), newf);
        assertWeb("schedule", "toAddSchedule", next());
        // An empty url is treated like null: the route comes from the key, with the toAdd
        // callback.
        p.onClickFunction(screen, func("customer", ""), newf);
        assertWeb("customer", "toAdd", next());
        // With type main, customerMap and schedule open native screens while chance opens its web
        // route.
        p.onClickFunction(screen, func("customerMap", null), main);
        assertScreen(GaodeCustomerMapActivity.class, next());
        p.onClickFunction(screen, func("schedule", null), main);
        assertScreen(MyCalendarActivity.class, next());
        p.onClickFunction(screen, func("chance", null), main);
        assertWeb("chance", "setLoginInfos", next());
        // Type other on a key it has no screen for still returns true but starts nothing.
        assertTrue(p.onClickFunction(screen, func("chance", null), other));
        assertNull(next());

        // onClickFunctionCreate turns a key into its "key/add/1" route, except schedule, which
        // opens the native calendar.
        p.onClickFunctionCreate(screen, func("customer", null), main);
        assertWeb("customer/add/1", "setLoginInfos", next());
        p.onClickFunctionCreate(screen, func("chance", null), newf);
        assertWeb("chance/add/1", "setLoginInfos", next());
        p.onClickFunctionCreate(screen, func("schedule", null), main);
        assertScreen(MyCalendarActivity.class, next());
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Each event uses a down time of 0 and the current uptime as its event time, with no meta
        // state.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Long-presses a cell of one grid and drops it on a cell of the other, as a finger does. */
    private static void drag(GridView from, int cell, GridView to, int target) {
        // All points are in the source grid's coordinates, because every event is dispatched to
        // it, even the drop.
        View src = from.getChildAt(cell);
        View dst = to.getChildAt(target);
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        from.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, src.getLeft() + 5, src.getTop() + 5));
        // 800 ms of simulated time passes between down and move, so the press counts as a long
        // press and starts the drag.
        idle(800);
        // The offset between the grids' window positions maps the target's centre into the source
        // grid. For example, with the source at y 400, the target grid at y 100 and a target cell
        // at top 0 with height 80, y = 100 − 400 + 0 + 40 = −260.
        float x = b[0] - a[0] + dst.getLeft() + dst.getWidth() / 2f;
        float y = b[1] - a[1] + dst.getTop() + dst.getHeight() / 2f;
        from.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
        from.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void editingTheCommonFunctionsSwapsSavesAndRefreshesTheGrid() throws Exception {
        screen = Session.logIn("zhangsan", "123456");
        shadowOf(screen).clearNextStartedActivities();
        // Opens the pop-up editor for the common functions; 1.5 s of idling lets it load and show.
        screen.findViewById(R.id.chang_image_layout).performClick();
        idle(1500);
        View pop = popup();
        GridView tabs = (GridView) pop.findViewById(R.id.main_tab_gridview);
        GridView more = (GridView) pop.findViewById(R.id.main_tab_add_gridview);
        assertEquals(Arrays.asList("客户", "任务", "日程", "签到"), titles(tabs));
        assertEquals(Arrays.asList("线索", "商机", "客户地图", "销售活动"), titles(more));

        // Dropping cell 2 of the more grid (客户地图) on cell 0 of the tabs grid (客户) swaps the two
        // functions between the grids.
        drag(more, 2, tabs, 0);
        idle(100);
        assertEquals(Arrays.asList("客户地图", "任务", "日程", "签到"), titles(tabs));
        assertEquals(Arrays.asList("线索", "商机", "客户", "销售活动"), titles(more));
        // The log-in function list still holds all 8 entries after the swap, 4 in each grid.
        assertEquals(8, LoginPresenter.moduleFuncLists.size());
        // The saved order reaches the server in the background, so its fids are polled until they
        // match the new order.
        assertTrue(Session.until(() -> "[\"f104\",\"f201\",\"f203\",\"f204\"]".equals(CrmServer.state()
                .find("generalFunctions", "login", "zhangsan").optJSONArray("fids").toString())));
        idle(100);
        // The home grid is refreshed to the edited order, so its first cell now opens the customer
        // map.
        assertEquals(titles(tabs), titles(grid()));
        assertScreen(GaodeCustomerMapActivity.class, open(0));
    }

    private SwipeMenuListView list() {
        return (SwipeMenuListView) screen.findViewById(R.id.date_list);
    }

    private List<String> ids() {
        // Only JSONObject items are records; any other items are skipped, and the ids come out in
        // list order.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            Object item = list().getItemAtPosition(i);
            if (item instanceof JSONObject) {
                out.add(((JSONObject) item).optString("id"));
            }
        }
        return out;
    }

    /** Swipes the row of the record to the left and returns the action pop-up it opens. */
    private View swipe(String id) {
        SwipeMenuListView list = list();
        // ids() counts records only, so the header count is added to get the adapter position.
        int position = ids().indexOf(id) + list.getHeaderViewsCount();
        list.setSelection(position);
        idle(50);
        // The child index is relative to the first visible row. For example, with one header, a
        // record at index 2 has position 3; if position 1 is the first visible row, the record is
        // child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Starts 5 px in from the right edge and moves 200 px to the left in two steps, then
        // releases, which opens the row's action pop-up.
        float x = list.getWidth() - 5;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 60, y));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 200, y));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 200, y));
        idle(300);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        return popup();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void act(String id, int button) {
        View pop = swipe(id);
        // Some rows hide some actions, so the button is checked to be visible before it is
        // clicked.
        assertEquals(View.VISIBLE, pop.findViewById(button).getVisibility());
        pop.findViewById(button).performClick();
    }

    private static JSONObject row(String table, String field, String id) {
        // The server's stored record whose field equals the id, or null once it is deleted, as the
        // asserts below rely on.
        return CrmServer.state().find(table, field, id);
    }

    @Test
    public void todaysListAndItsDoneProgressDelayAndDeleteActions() throws Exception {
        screen = Session.logIn("zhangsan", "123456");
        assertEquals(Arrays.asList("7005", "8001", "7001", "8502", "7002", "8004"), ids());
        assertEquals(View.GONE, screen.findViewById(R.id.work_tag_view).getVisibility());
        // the row nearest to now is selected
        long now = System.currentTimeMillis();
        assertTrue(Session.until(() -> list().getSelectedItem() != null));
        // The selection is set asynchronously; its distance from now must be no greater than that
        // of any row at positions 1 through count − 2, leaving out the first and last positions.
        long selected = Math.abs(((JSONObject) list().getSelectedItem()).optLong("startTime") - now);
        for (int i = 1; i < list().getCount() - 1; i++) {
            assertTrue(selected <= Math.abs(((JSONObject) list().getItemAtPosition(i)).optLong("startTime") - now));
        }

        View task = swipe("8004");
        // Task 8004 has no delete action; progress sets its server status to "1".
        assertEquals(View.GONE, task.findViewById(R.id.delete_crm).getVisibility());
        task.findViewById(R.id.progress).performClick();
        assertTrue(Session.until(() -> "1".equals(row("tasks", "saleTaskId", "8004").optString("status"))));
        act("8001", R.id.over);
        // Finishing task 8001 sets its status to "2" and removes it from the list, while the
        // in-progress 8004 stays.
        assertTrue(Session.until(() -> "2".equals(row("tasks", "saleTaskId", "8001").optString("status"))));
        assertTrue(Session.until(() -> !ids().contains("8001")));
        assertTrue(ids().contains("8004"));

        act("7001", R.id.later_crm);
        idle(100);
        View calendar = popup();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Day cells are tagged with their LocalDate; when tomorrow is not on the page shown, the
        // next button turns the page once.
        View day = calendar.findViewWithTag(tomorrow);
        if (day == null) {
            calendar.findViewById(com.example.calendarnew.R.id.next).performClick();
            day = calendar.findViewWithTag(tomorrow);
        }
        day.performClick();
        // Picking a day saves it as the schedule's date, and the delayed schedule leaves today's
        // list.
        assertTrue(Session.until(() -> tomorrow.toString().equals(row("schedules", "myScheduleId", "7001").optString("date"))));
        assertTrue(Session.until(() -> !ids().contains("7001")));

        act("7002", R.id.delete_crm);
        // Deleting removes the record both from the list and from the server's schedules or
        // saleActivities table.
        assertTrue(Session.until(() -> ids().equals(Arrays.asList("7005", "8502", "8004"))));
        assertNull(row("schedules", "myScheduleId", "7002"));
        act("8502", R.id.delete_crm);
        assertTrue(Session.until(() -> ids().equals(Arrays.asList("7005", "8004"))));
        assertNull(row("saleActivities", "saleActivityId", "8502"));
    }

    private Intent routeOf(String id, int button) throws Exception {
        act(id, button);
        return next();
    }

    @Test
    public void editAndTurnIntoTaskOrActivityOpenTheirWebRoutes() throws Exception {
        screen = Session.logIn("zhangsan", "123456");
        shadowOf(screen).clearNextStartedActivities();
        // The list item's JSON, whose toString is embedded in the edit callback and passed as the
        // new task's "param" extra.
        JSONObject schedule = (JSONObject) list().getItemAtPosition(ids().indexOf("7001") + list().getHeaderViewsCount());
        assertWeb("schedule/scheduleEdit/7001", "toEditSchedule(" + schedule + ")", routeOf("7001", R.id.editing_crm));
        Intent task = routeOf("7001", R.id.set_task);
        assertWeb("taskManage/add/1/7001", "toAdd", task);
        assertEquals(schedule.toString(), task.getStringExtra("param"));
        assertWeb("activity/add/1/7001", "toAdd", routeOf("7001", R.id.turn_activity));
        // Birthday and activity rows use their own edit routes; their callbacks are checked by
        // prefix only.
        Intent birthday = routeOf("7005", R.id.editing_crm);
        assertEquals(route("schedule/birthdayEdit/7005"), birthday.getStringExtra("htmlPath"));
        assertTrue(birthday.getStringExtra("sCallback").startsWith("toEditBirthday({"));
        Intent activity = routeOf("8502", R.id.editing_crm);
        assertEquals(route("activity/edit/1/8502"), activity.getStringExtra("htmlPath"));
        assertTrue(activity.getStringExtra("sCallback").startsWith("toEdit({"));
    }
}
