/*
 * Shows LoginUser entries, letting CommonAdapter call convert for each row of the supplied item
 * layout. convert writes the user name into item_select_account_name.
 */
package com.selvono.adapter;

import android.content.Context;

import com.selvono.adapter.base.CommonAdapter;
import com.selvono.adapter.base.ViewHolder;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.xsimple.crm.formal.R;

import java.util.List;

public class SelAdapter extends CommonAdapter<LoginUser> {
	public SelAdapter(Context context, List<LoginUser> mDatas, int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
	}

	@Override
	public void convert(com.selvono.adapter.base.ViewHolder helper, LoginUser item) {
		helper.setText(R.id.item_select_account_name, item.getUserName());
	}
}
