/*
 * Binds each Module to a row that shows its title and a GridView of its ModuleFunc entries. A
 * tapped entry is passed to a MainPresenter as a main-type function click.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selvono.adapter.base.CommonAdapter;
import com.selvono.adapter.base.ViewHolder;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.main.presenter.MainPresenter;
import com.selvono.app.main.view.MainMoreAdapter;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.xsimple.crm.formal.R;

import java.util.List;

public class ApplicationAdapter extends CommonAdapter<Module> {

    // 为true时才给GridView设置适配器
    private boolean scrollState = true;

    private MainPresenter mMainPresenter = new MainPresenter(null);

    public ApplicationAdapter(Context context, List<Module> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
    }

    /**
     * While this is false, convert leaves each grid's current adapter in place. A reused row keeps
     * showing the functions it last held until it is bound again with the flag true.
     */
    public void setScrollState(boolean scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public void convert(ViewHolder helper, Module item) {

        helper.setText(R.id.item_module_title, item.getMtitle());

        GridView gridView = helper.getView(R.id.item_module_grid);
        if (scrollState) {
            MainMoreAdapter adapter = new MainMoreAdapter(mContext, item.getFuncs(),
                    R.layout.item_module_func);
            gridView.setAdapter(adapter);
        }

        // The click listener is replaced on every bind. It reads the func from the grid's own
        // adapter, so it matches whatever adapter the grid holds at that moment.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ModuleFunc func = (ModuleFunc) parent.getItemAtPosition(position);

                mMainPresenter.onClickFunction(mContext, func, BasePresenter.FUNCTIONTYPE.main);
            }
        });

    }

}
