package com.selvono.app.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.adapter.base.CommonAdapter;
import com.selvono.adapter.base.ViewHolder;
import com.selvono.data.DataCache;
import com.selvono.entity.ModuleFunc;
import com.selvono.widget.ShakeRelativeLayout;
import com.selvono.xsimple.crm.formal.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid of functions (icon, title, unread badge) for the work tab, the shortcut editor and the
 * module lists. In shake mode every cell wobbles, as while the shortcuts are edited.
 */
public class MainMoreAdapter extends CommonAdapter<ModuleFunc> {

    private boolean mShake;

    public MainMoreAdapter(Context context, List<ModuleFunc> funcs, int itemLayoutId) {
        super(context, funcs, itemLayoutId);
    }

    public void setShake(boolean shake) {
        if (mShake != shake) {
            mShake = shake;
            notifyDataSetChanged();
        }
    }

    @Override
    public void convert(ViewHolder helper, ModuleFunc item) {
        helper.setText(R.id.text, item.getTitle());

        ImageView icon = helper.getView(R.id.icon);
        String iconUrl = item.getIcon();
        if (TextUtils.isEmpty(iconUrl)) {
            icon.setImageResource(R.drawable.ic_app_load);
        } else {
            // log-in stores absolute icon urls; the local tables hold paths on the app host
            if (!iconUrl.contains("http")) {
                iconUrl = AppContext.getInstance().getAppHost() + iconUrl;
            }
            ImageLoader.getInstance().displayImage(iconUrl, icon, AppContext.getInstance().getOptions());
        }

        TextView badge = helper.getView(R.id.newimage);
        int count = 0;
        Object value = item.getKey() == null ? null : DataCache.getInstance().get(item.getKey());
        if (value != null) {
            try {
                count = Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                count = 0;
            }
        }
        badge.setText(count > 0 ? String.valueOf(count) : "");
        badge.setVisibility(count != 0 ? View.VISIBLE : View.GONE);

        helper.getView(R.id.fun_item_progress_rlayout).setVisibility(View.GONE);

        ShakeRelativeLayout area = helper.getView(R.id.module_func_area);
        // the grid, not the cell, takes the taps and long presses
        area.setClickable(false);
        area.setLongClickable(false);
        if (mShake) {
            area.startAnimation();
        } else {
            area.stopAnimation();
        }
    }
}
