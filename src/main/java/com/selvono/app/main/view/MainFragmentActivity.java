/*
 * Runs the main screen after log-in. onCreate puts the side menu behind the content, wires the
 * buttons and the quick-create grid, reuses or adds the WorkFragment, registers two broadcast
 * receivers and then creates the MainPresenter and starts its loads. The presenter reports back
 * through the IMainView methods (initMyInfo, showMore, hideMore and the three count setters). The
 * counts are kept in fields so that showMenuBadge can combine them. Both receivers are registered
 * in onCreate and unregistered in onDestroy, so the two calls must stay paired.
 */
package com.selvono.app.main.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.selvono.adapter.ModuleAdapter;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.main.presenter.MainPresenter;
import com.selvono.app.other.EditpeopleActivity;
import com.selvono.app.other.MyCalendarActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.view.LeftMenuPanel;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Main screen after log-in: the work tab (WorkFragment) as content, the side menu (LeftMenuPanel)
 * sliding out from behind it, the quick-create grid, unread badges and the update check.
 */
public class MainFragmentActivity extends BaseSlidingFragmentActivity implements IMainView,
        LeftMenuPanel.OnLeftLinstenner, View.OnClickListener {

    /**
     * Fetched by showMore only when the presenter has no stored list of functions with an add
     * button.
     */
    private static final String ADD_FUNC_LIST_URL = "https://app.crm.example/crm-web/v1/menus/getFunctionListHasAddButton";

    private MainPresenter mPresenter;
    private LeftMenuPanel mLeftMenu;
    private WorkFragment mWorkFragment;
    private View mMenuBadge;
    private View mMoreLayout;
    /**
     * The very list object handed to mMoreAdapter; showMore refills it in place so the adapter
     * sees the new items.
     */
    private final List<ModuleFunc> mMoreFuncs = new ArrayList<>();
    private MainMoreAdapter mMoreAdapter;
    /**
     * Last counts the presenter reported, kept so the menu dot can take all three into account.
     */
    private int mTaskNum, mAuditNum, mCRMMsg;

    /** A module web package is asked for again (ModuleAdapter, log-in of the channel users). */
    private final BroadcastReceiver mZipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses mPresenter, so it relies on onCreate having created the presenter.
            mPresenter.downloadZip();
        }
    };

    /**
     * A page counted a function's unread items (kndfunc.countNews): the function badges show them,
     * in the quick-create grid, the applications list and the work tab's common functions.
     */
    private final BroadcastReceiver mQipaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mMoreAdapter.notifyDataSetChanged();
            // R.id.main_module_list gets an adapter only once the applications tab has been opened
            // (showApps), hence the null check before refreshing.
            for (int id : new int[]{R.id.main_module_list, R.id.nihao}) {
                AbsListView list = (AbsListView) findViewById(id);
                if (list.getAdapter() != null) {
                    ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);

        mLeftMenu = new LeftMenuPanel(this);
        mLeftMenu.setOnLeftLinstenner(this);
        // The menu starts closed; the open and close listeners below keep its focus and view
        // status in step with the slide.
        mLeftMenu.setFocus(false);
        setBehindContentView(mLeftMenu.getView());
        SlidingMenu menu = getSlidingMenu();
        // The content keeps a quarter of the screen width: on a 1080 px wide screen, 270 px of it
        // stay visible and the menu is 810 px wide.
        menu.setBehindOffset(getResources().getDisplayMetrics().widthPixels / 4);
        menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                mLeftMenu.setFocus(true);
                mLeftMenu.setViewStatus(true);
            }
        });
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setFocus(false);
                mLeftMenu.setViewStatus(false);
            }
        });

        mMenuBadge = findViewById(R.id.main_menu_badge);
        mMoreLayout = findViewById(R.id.main_more_layout);
        findViewById(R.id.main_menu_btn).setOnClickListener(this);
        findViewById(R.id.main_more_btn).setOnClickListener(this);
        findViewById(R.id.main_tab_work).setOnClickListener(this);
        findViewById(R.id.main_tab_apps).setOnClickListener(this);
        mMoreLayout.setOnClickListener(this);
        GridView moreGrid = (GridView) findViewById(R.id.main_more_grid);
        mMoreAdapter = new MainMoreAdapter(this, mMoreFuncs, R.layout.item_module_func);
        moreGrid.setAdapter(mMoreAdapter);
        moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideMore();
                ModuleFunc func = (ModuleFunc) parent.getItemAtPosition(position);
                mPresenter.onClickFunctionCreate(MainFragmentActivity.this, func, BasePresenter.FUNCTIONTYPE.newf);
            }
        });

        // After a recreation the restored fragment is found by its container id and reused; a new
        // one is added only when none is there.
        mWorkFragment = (WorkFragment) getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (mWorkFragment == null) {
            mWorkFragment = new WorkFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, mWorkFragment).commit();
        }

        registerReceiver(mZipReceiver, new IntentFilter(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP));
        registerReceiver(mQipaoReceiver, new IntentFilter(PubConstant.REFRESH_QIPAO));

        // The presenter loads the profile, starts startCheckDwline, checks for an update with
        // these title and message strings, and uploads the log.
        mPresenter = new MainPresenter(this);
        mPresenter.loadMyInfo();
        mPresenter.startCheckDwline();
        mPresenter.checkUpdate(getString(R.string.main_update_title), getString(R.string.main_update_message));
        mPresenter.uploadLog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the badges follow changes made in screens opened
        // from here.
        mPresenter.getTaskNum();
        mPresenter.getMessage();
    }

    /** The profile answers 1002 once the avatar changed: the side menu shows the new one. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; 1002 is the code the profile answers with, and it is
        // also the request code used when it is opened.
        if (resultCode == 1002) {
            initMyInfo();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mZipReceiver);
        unregisterReceiver(mQipaoReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: first the quick-create panel, then the work tab's
        // pop-up, and only then the screen.
        if (mMoreLayout.getVisibility() == View.VISIBLE) {
            hideMore();
        } else if (mWorkFragment.isShowPopView()) {
            mWorkFragment.hidePopView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_menu_btn:
                toggle();
                break;
            case R.id.main_more_btn:
                // The more button toggles the quick-create panel.
                if (mMoreLayout.getVisibility() == View.VISIBLE) {
                    hideMore();
                } else {
                    showMore();
                }
                break;
            // The panel itself is clickable, so a tap on it that the grid does not take closes it.
            case R.id.main_more_layout:
                hideMore();
                break;
            case R.id.main_tab_work:
                showApps(false);
                break;
            case R.id.main_tab_apps:
                showApps(true);
                break;
            default:
                break;
        }
    }

    /**
     * The applications tab: the modules and functions that log-in keeps (LoginModel), shown by
     * ModuleAdapter, whose function cells fetch their web packages.
     */
    private void showApps(boolean apps) {
        // The tabs only swap which view is visible; the fragment is never removed.
        findViewById(R.id.main_content).setVisibility(apps ? View.GONE : View.VISIBLE);
        ListView list = (ListView) findViewById(R.id.main_module_list);
        list.setVisibility(apps ? View.VISIBLE : View.GONE);
        if (apps) {
            // Modules are read from the database again on each opening, sorted by Module's own
            // ordering, and each one is given the functions whose mid matches its own.
            List<Module> modules = DataSupport.findAll(Module.class);
            Collections.sort(modules);
            for (Module module : modules) {
                module.setFuncs(DataSupport.where("mid = ?", module.getMid()).find(ModuleFunc.class));
            }
            list.setAdapter(new ModuleAdapter(modules, this));
        }
    }

    /** Side menu: 0 tasks, 1 calendar, 2 approvals, 3 contacts, 4 log-out, 5 the user's profile. */
    @Override
    public void onClick(int index) {
        switch (index) {
            case 0:
                mPresenter.onClickFunction(this, "taskManage", BasePresenter.FUNCTIONTYPE.main);
                break;
            case 1:
                startActivity(new Intent(this, MyCalendarActivity.class));
                break;
            case 2:
                mPresenter.onClickFunction(this, "approval", BasePresenter.FUNCTIONTYPE.main);
                break;
            case 3:
                mPresenter.onClickFunction(this, "contacts", BasePresenter.FUNCTIONTYPE.main);
                break;
            case 4:
                // The flag is written before the dialog is shown, so it is set whether or not the
                // user confirms.
                PreferenceUtils.getInstance().putBoolen("isOutLogin", false);
                Util.showLogOutDialog(this);
                break;
            case 5:
                // The request code 1002 matches the result code that onActivityResult checks.
                startActivityForResult(new Intent(this, EditpeopleActivity.class), 1002);
                break;
            default:
                break;
        }
    }

    @Override
    public void initMyInfo() {
        mLeftMenu.initMyIcon();
    }

    /** Shows the functions that can create a record; fetched once when not stored yet. */
    @Override
    public void showMore() {
        // When the presenter has no list yet, the panel stays hidden until the request below
        // answers.
        List<ModuleFunc> funcs = mPresenter.getMoreList();
        if (funcs.isEmpty()) {
            OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.get).setUrl(ADD_FUNC_LIST_URL)
                    .setShowLoading(true).execute(new NetCallbckListenner() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The answer is stored first and getMoreList is then asked again; an empty
                    // list ends in a toast, otherwise showMore runs once more and now takes the
                    // non-empty branch, so it does not loop.
                    PreferenceUtils.getInstance().putString("user_add_func_list", jsonObject.toString());
                    if (mPresenter.getMoreList().isEmpty()) {
                        ToastUtil.showToast(MainFragmentActivity.this, getString(R.string.main_quick_create_empty));
                    } else {
                        showMore();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    ToastUtil.showToast(MainFragmentActivity.this, errorMessage);
                }
            });
            // Without this return the empty list would be shown as an empty panel.
            return;
        }
        // Refilled in place rather than replaced, since the adapter holds this list.
        mMoreFuncs.clear();
        mMoreFuncs.addAll(funcs);
        mMoreAdapter.notifyDataSetChanged();
        mMoreLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMore() {
        mMoreLayout.setVisibility(View.GONE);
    }

    @Override
    public void setTaskNum(int num) {
        mTaskNum = num;
        // The side menu shows the task count, and the dot on the menu button is worked out again.
        mLeftMenu.showCount(num);
        showMenuBadge();
    }

    @Override
    public void setAuditNum(int todoTaskCount) {
        mAuditNum = todoTaskCount;
        mLeftMenu.showCount_approval(todoTaskCount);
        showMenuBadge();
    }

    @Override
    public void setCRMMsg(int unreadCount) {
        // CRM messages have no count in the side menu; they only affect the dot.
        mCRMMsg = unreadCount;
        showMenuBadge();
    }

    /** The dot on the menu button: anything unread (tasks, approvals, CRM messages). */
    private void showMenuBadge() {
        // Example: tasks 0, approvals 3, messages 0 shows the dot. All three start at 0, so the
        // dot stays hidden until the presenter reports a count.
        mMenuBadge.setVisibility(mTaskNum > 0 || mAuditNum > 0 || mCRMMsg > 0 ? View.VISIBLE : View.GONE);
    }
}
