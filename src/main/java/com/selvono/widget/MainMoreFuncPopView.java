/*
 * A full-screen popup for editing the home screen's functions. One grid holds the current tabs and
 * another holds the remaining functions, copied from LoginPresenter.moduleFuncLists; dragging an
 * item from the second grid onto the first swaps the two entries. Each swap posts
 * REFRESH_COMMON_USED_FUNCTIONS on the default EventBus and sends the new list of tab fids to the
 * server as JSON. show fills the tabs, removes them from the other list and plays the opening
 * animation, while hide plays the closing one and dismisses the popup at its end. The context must
 * be an Activity, since both animations cast it to reach its window.
 */
package com.selvono.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.main.view.MainMoreAdapter;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainMoreFuncPopView extends PopupWindow implements View.OnClickListener {

    /**
     * Length in ms of the slide and height parts of both animations.
     */
    private static final int PUSH_ANIMATION_DURATION = 1000;

    private YiDongGridview mDragGridView;
    private YiDongGridview mTabGridView;
    private LinearLayout mDragLayout;
    private android.widget.Button mBgImage;

    private MainMoreAdapter mDragsAdapter, mTabsAdapter;

    private List<ModuleFunc> mDrags, mTabs;

    /**
     * Offsets added to the drag callback's coordinates to map them onto the tab grid; only check
     * sets them.
     */
    private int mWidth;
    private int mHeight;
    private Context mContext;
    /**
     * Set at the start of either animation and cleared when the opening growth reaches its maximum
     * or when the closing fade reaches 1; while set, hide does nothing.
     */
    private boolean mIsAnimation = false;
    /**
     * Background button heights in px that the animations move between: 150dp and 450dp, e.g. 450
     * and 1350 px at density 3.
     */
    private int mMinHeight, mMaxHeight;

    @SuppressWarnings("deprecation")
    public MainMoreFuncPopView(Context context) {
        this.mContext = context;
        mTabs = new ArrayList<ModuleFunc>();
        mDrags = new ArrayList<ModuleFunc>();

        mMinHeight = dip2px(mContext, 150);
        mMaxHeight = dip2px(mContext, 450);
        View contentView = View.inflate(context, R.layout.activity_compile, null);
        mTabGridView = (YiDongGridview) contentView.findViewById(R.id.main_tab_gridview);
        // setYidongEnnable(false) is called only on the tab grid, and only the other grid gets an
        // onYiDongListenner below.
        mTabGridView.setYidongEnnable(false);
        mDragGridView = (YiDongGridview) contentView.findViewById(R.id.main_tab_add_gridview);
        mDragLayout = (LinearLayout) contentView.findViewById(R.id.item_module_add_layout);
        mBgImage = (Button) contentView.findViewById(R.id.compile_bg_imageview);

        contentView.findViewById(R.id.work_hide_add_txt).setOnClickListener(this);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Neither focusable nor outside-touchable, so taps outside do not dismiss it; it closes
        // through the work_hide_add_txt click and hide.
        setFocusable(false);
        setOutsideTouchable(false);
        setAnimationStyle(R.style.anim_popup_dir);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A copy, so swaps and removals here do not change the shared list in LoginPresenter.
        mDrags = getDrags();
        // mTabs stays empty until show fills it.
        mTabsAdapter = new MainMoreAdapter(context, mTabs, R.layout.item_module_func);
        mTabGridView.setAdapter(mTabsAdapter);

        mDragsAdapter = new MainMoreAdapter(context, mDrags, R.layout.item_module_func);
        mDragGridView.setAdapter(mDragsAdapter);

        check();

        mDragGridView.setOnYiDongListenner(new YiDongGridview.onYiDongListenner() {

            @Override
            public void drag(int fromPosition, int x, int y) {
                // Maps the drop point into the tab grid with the offsets from check. With mWidth 0
                // and mHeight at minus Util.dip2px(140), say -420, a reported (100, 50) is looked
                // up at (100, 370). An invalid position means the drop missed the tab grid, and
                // nothing changes.
                int toPosition = mTabGridView.pointToPosition(mWidth + x, Math.abs(mHeight + y));
                if (toPosition != AdapterView.INVALID_POSITION) {
                    ModuleFunc fromObj = mDrags.get(fromPosition);
                    ModuleFunc toObj = mTabs.get(toPosition);
                    // The dragged function takes the target tab slot and the replaced tab moves
                    // into the dragged slot, so both lists keep their sizes.
                    mTabs.set(toPosition,fromObj);
                    mTabsAdapter.notifyDataSetChanged();
                    mDrags.set(fromPosition,toObj);
                    mDragsAdapter.notifyDataSetChanged();


                    EventBus.getDefault().post(PubConstant.REFRESH_COMMON_USED_FUNCTIONS);
                    //调用接口同步到服务器
                    JSONObject badyObject = new JSONObject();
                    try {
                        JSONArray badyArray = new JSONArray();
                        // The body has the form {"profileValue":[{"fid":...},...]} in the current
                        // tab order. A JSON error is only printed, and whatever body was built is
                        // still sent.
                        for (ModuleFunc func:mTabs){
                            JSONObject object = new JSONObject();
                            object.put("fid",func.getFid());
                            badyArray.put(object);
                        }
                        badyObject.put("profileValue", badyArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Map<String,String> headers = new HashMap<>();
                    headers.put("content-Type","application/json");
                    OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.postString);
                    request.setUrl("https://crm.example/crm-web/v1/profiles/my_general_functions");
                    request.setContent(badyObject.toString());
                    request.setHeaders(headers);
                    // Both callbacks are empty, so the local swap stands whether or not the server
                    // accepts it.
                    request.execute(new NetCallbckListenner() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {

                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            }
        });
    }

    private List<ModuleFunc> getDrags() {
        return new ArrayList<ModuleFunc>(LoginPresenter.moduleFuncLists);
    }

    /**
     * Returns the live internal list, which later swaps and show calls change.
     */
    public List<ModuleFunc> getTabFunctions(){
    	return mTabs;
    }
    /**
     * 坐标计算
     */
    private void check() {
        // Posted so it runs after layout, when getLeft and getTop hold measured values. dragLeft
        // equals tabLeft, so mWidth ends up 0 either way. dragTop is tabTop plus Util.dip2px(140),
        // so mHeight becomes minus that amount unless dragTop is 0.
        mTabGridView.post(new Runnable() {

            @Override
            public void run() {
                int tabLeft = mTabGridView.getLeft();
                int tabTop = mTabGridView.getTop();

                int dragLeft = tabLeft, dragTop = tabTop + Util.dip2px(mContext, 140);

                if (dragLeft != 0) {
                    mWidth = tabLeft - dragLeft;
                }

                if (dragTop != 0) {
                    mHeight = tabTop - dragTop;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The only registered view is the work_hide_add_txt view, and its click asks to close; the
        // request is ignored while an animation runs.
        hide();
    }

    /**
     * @param view
     * @param tabs 首页现有功能
     */
    public void show(View view, List<ModuleFunc> tabs) {
        // Removes every function whose fid matches a tab, duplicates included; j-- re-checks the
        // index the removal shifted into. Nothing here puts removed items back, so they stay out
        // of later shows unless a swap returns them. tabs must be non-null.
        if (mDrags != null && mDrags.size() > 0) {
            for (int i = 0; i < tabs.size(); i++) {
                for (int j = 0; j < mDrags.size(); j++) {
                    if (tabs.get(i).getFid().equals(mDrags.get(j).getFid())) {
                        mDrags.remove(j--);
                    }
                }

            }

        }
        // Copies the caller's tabs into this object's own list, so later swaps do not touch the
        // caller's list.
        mTabs.clear();
        mTabs.addAll(tabs);
        mDragsAdapter.notifyDataSetChanged();
        mTabsAdapter.notifyDataSetChanged();
        showAsDropDown(view);
        startAnimation();
    }

    public void hide() {
        // Calls made during either animation are dropped, so a close tap while the popup is
        // opening has no effect.
        if (!mIsAnimation) {
            hindeAnimation();
        }
    }

    @SuppressLint("NewApi")
    public void startAnimation() {
        // Shake stays off while the views move and is turned on only once the height reaches its
        // maximum.
        mIsAnimation = true;
        mTabsAdapter.setShake(false);
        final Window window = ((Activity) mContext).getWindow();
        // Only its animated value is used: the update listener dims the activity window from 1 to
        // 0.5 over 500 ms.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mDragGridView, "a", 1f, 0.5f).setDuration(500);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                backgroundAlpha(window, cVal);
            }
        });

        final int Trasheight = Util.dip2px(mContext, 150);
        // Slides the add layout's y from -150dp to +150dp, e.g. from -450 to 450 px at density 3.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mDragLayout, "y", -Trasheight, Trasheight).setDuration(PUSH_ANIMATION_DURATION);

        final ObjectAnimator heightAnimator = ObjectAnimator.ofInt(mBgImage, "height", mMinHeight, mMaxHeight).setDuration(PUSH_ANIMATION_DURATION);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int cVal = (Integer) animation.getAnimatedValue();
                // The last frame delivers exactly mMaxHeight, so this runs once at the end: it
                // recomputes the offsets for the new layout, enables shake and allows hide again.
                if (cVal == mMaxHeight) {
                    check();
                    mTabsAdapter.setShake(true);
                    mIsAnimation = false;
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // All three start together; the 500 ms dimming ends before the 1000 ms slide and growth.
        animatorSet.play(alphaAnimator).with(translationAnimator).with(heightAnimator);
        animatorSet.start();
    }

    @SuppressLint("NewApi")
    private void hindeAnimation() {
        mIsAnimation = true;
        mTabsAdapter.setShake(false);

        final Window window = ((Activity) mContext).getWindow();
        // Runs from 0.5 back to 1 over 300 ms after the slide and shrink; its final value of 1
        // restores the window and dismisses the popup.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mDragLayout, "a", 0.5f, 1f).setDuration(300);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                backgroundAlpha(window, cVal);
                if (cVal == 1) {
                    mIsAnimation = false;
                    MainMoreFuncPopView.this.dismiss();
                }
            }
        });

        final int Trasheight = Util.dip2px(mContext, 150);
        // With a single target value it slides from wherever y is now up to -150dp.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mDragLayout, "y", -Trasheight).setDuration(PUSH_ANIMATION_DURATION);

        ObjectAnimator heightAnimator = ObjectAnimator.ofInt(mBgImage, "height", mMaxHeight, mMinHeight).setDuration(PUSH_ANIMATION_DURATION);

        AnimatorSet animatorSet = new AnimatorSet();
        // The slide and shrink run together for 1000 ms and the 300 ms fade follows, so the popup
        // dismisses about 1.3 s after hide.
        animatorSet.play(translationAnimator).with(heightAnimator).before(alphaAnimator);
        animatorSet.start();
    }

    public void backgroundAlpha(Window window, float bgAlpha) {
        WindowManager.LayoutParams lp = window.getAttributes();
        // Sets the alpha of the whole activity window, not just of the popup background.
        lp.alpha = bgAlpha;        //0.0-1.0
        window.setAttributes(lp);
    }

    /**
     * Truncates toward zero: 150dp at density 2.625 is 393.75, which gives 393.
     */
    public static int dip2px(Context context, float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void showAsDropDown(View anchor) {
        // On API 24 and above, the height is set to the space below the anchor's visible bottom; a
        // 1920 px screen with the bottom at 300 gives 1620. On older versions the MATCH_PARENT
        // height from the constructor is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }

        super.showAsDropDown(anchor);
    }
}
