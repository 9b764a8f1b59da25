/*
 * Shows a list of modules, one row per Module, with the module title above a nested GridView of
 * that module's functions. Each row's grid gets a fresh ModuleFuncAdapter with shaking turned off
 * and an ItemListener that decides what a tapped function opens. A non-empty URL opens
 * WebViewActivity. Otherwise the keys "schedule", "customerMap" and "sign_in" open native screens,
 * and any other key opens a page of the unzipped offline package. That page opens only if the
 * download state that ModuleFuncAdapter keeps in DataCache under the function's fid allows it.
 * refreshList swaps the backing list and redraws the rows.
 */
package com.selvono.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.app.other.GaodeCustomerMapActivity;
import com.selvono.app.other.LocationActivity;
import com.selvono.app.other.MyCalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.data.DataCache;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.util.List;

/**
 * 一级分类适配器
 */
public class ModuleAdapter extends BaseAdapter {

    /**
     * May be null: getCount then reports 0 rows, but getItem and getView would throw if called
     * directly.
     */
    private List<Module> moduleList = null;
    private Context mContext;

    public ModuleAdapter(List<Module> moduleList, Context c) {
        super();
        this.moduleList = moduleList;
        this.mContext = c;
    }

    @Override
    public int getCount() {
        return moduleList != null ? moduleList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No null or bounds check; this relies on the list view asking only for positions below
        // getCount.
        return moduleList.get(position);
    }
    /**
     * Returns the adapter's own list reference, so changes made through it show only after
     * notifyDataSetChanged, for example via refreshList.
     */
    public List<Module> getAllbindData(){
    	return moduleList;
    }
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable once refreshList replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHoler viewHoler = null;
        // Views are inflated and looked up only for a new row; a recycled row gets its holder back
        // from the tag instead of calling findViewById again.
        if (convertView == null) {
            viewHoler = new ViewHoler();
            convertView = View.inflate(mContext, R.layout.item_module, null);
            viewHoler.item_module_title_all = (RelativeLayout)convertView.findViewById(R.id.item_module_title_all);
            viewHoler.moduleTitle = (TextView) convertView.findViewById(R.id.item_module_title);
            viewHoler.mGridView = (GridView) convertView
                    .findViewById(R.id.item_module_grid);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }

        Module module = moduleList.get(position);
        viewHoler.moduleTitle.setText(module.getMtitle());
        List<ModuleFunc> moduleFuncs = module.getFuncs();
        // A new grid adapter and listener are built on every bind, recycled rows included, because
        // a recycled grid may last have shown another module; false turns the cell shake animation
        // off.
        ModuleFuncAdapter moduleFuncAdapter = new ModuleFuncAdapter(
                moduleFuncs, mContext, viewHoler.mGridView,false);
        viewHoler.mGridView.setAdapter(moduleFuncAdapter);
        viewHoler.mGridView.setOnItemClickListener(new ItemListener(
                moduleFuncs, module.getMid()));
        return convertView;
    }

    /**
     * Replaces the list reference, which may be null and then means no rows, and asks the view to
     * rebind every row.
     */
    public void refreshList(List<Module> modulesList) {
        this.moduleList = modulesList;
        this.notifyDataSetChanged();
    }

    private static class ViewHoler {
    	RelativeLayout item_module_title_all;
        GridView mGridView;
        TextView moduleTitle;
    }

    private class ItemListener implements OnItemClickListener {
        private List<ModuleFunc> moduleFuncs;
        private String mid; // 模块id

        public ItemListener(List<ModuleFunc> moduleFuncs, String mid) {
            this.moduleFuncs = moduleFuncs;
            this.mid = mid;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (CommonUtils.isFastDoubleClick()) {
                return;
            }
            // The grid position indexes the same funcs list handed to ModuleFuncAdapter in
            // getView, so a tapped cell and its function line up.
            ModuleFunc moduleFunc = moduleFuncs.get(position);
            String interfaceUrl = moduleFunc.getUrl();
            if (!Util.isNull(interfaceUrl)) { // html地址不为空，直接使用
                final Intent intent= new Intent(mContext,WebViewActivity.class);
				intent.putExtra("htmlPath", interfaceUrl);
				mContext.startActivity(intent);
            } else { // html地址为空，使用离线包地址
                final String zipUrl = moduleFunc.getZip();
            	// The key is checked before the zip, so these three keys open native screens
            	// whether or not the function has a zip.
            	if("schedule".equals(moduleFunc.getKey())){
            		final Intent intent= new Intent(mContext,MyCalendarActivity.class);
     			    mContext.startActivity(intent);
            	}else if("customerMap".equals(moduleFunc.getKey())){
            		//客户地图
            	    final Intent intent= new Intent(mContext,GaodeCustomerMapActivity.class);
          			mContext.startActivity(intent);
            	}else if("sign_in".equals(moduleFunc.getKey())){
            		//签到
            	    final Intent intent= new Intent(mContext,LocationActivity.class);
          			mContext.startActivity(intent);
            	}
            	else{
            		// Only keys other than the three above reach this branch. With no zip, an
            		// empty key shows a toast and a non-empty key starts nothing.
            		if (Util.isNull(zipUrl)){
            			String key = moduleFunc.getKey();
            			if(!Util.isNull(key)){
            				if(key.equals("customerMap")){
            					//客户地图
                    	        final Intent intent= new Intent(mContext,GaodeCustomerMapActivity.class);
                  			    mContext.startActivity(intent);
            				}else if(key.equals("sign_in")){
                	             final Intent intent= new Intent(mContext,LocationActivity.class);
               			         mContext.startActivity(intent);
            				}
            				else if(key.equals("schedule")){
                	            final Intent intent= new Intent(mContext,MyCalendarActivity.class);
               			        mContext.startActivity(intent);
            				}
            			}else{
            				ToastUtil.showToast(mContext,mContext.getResources().getString(R.string.html_address_is_null2));
            			}
            		}else{
            			try {
                			// Takes the text between the last underscore and the last dot, e.g.
                			// "pkg/app_crm-customer.zip" gives "crm-customer". Without a dot,
                			// lastIndexOf returns -1 and substring throws, which the catch below
                			// absorbs.
                			String zipFileName = zipUrl.substring(zipUrl.lastIndexOf("_")+ 1, zipUrl.lastIndexOf("."));
                			// Every offline function opens the same crm/index.html under the unzip
                			// folder; only the route after "#/" differs.
                			String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm" + "/index.html";
                			File file = new File(path);
                			if (!file.exists()) {
                				ToastUtil.showToast(mContext,mContext.getResources().getString(R.string.html_address_is_null2));
                			} else {
                				// E.g. ".../crm/index.html#/crm-customer", so the page picks its
                				// view from the hash route.
                				path=path+"#/"+zipFileName;
                				// ModuleFuncAdapter.downloadZip stores true here while a download
                				// runs and false after an error, and removes the entry after a
                				// successful unzip. So null means the page can open, false prompts
                				// a re-download, and true (still downloading) does nothing.
                				if(DataCache.getInstance().get(moduleFunc.getFid()) != null){
                					// The cached value must be a Boolean; any other type throws
                					// ClassCastException, which the catch absorbs.
                					boolean flag = (Boolean) DataCache.getInstance().get(moduleFunc.getFid());
                					if(!flag){
                						ToastUtil.showToast(mContext,mContext.getResources().getString(R.string.zip_download_again));
                    					//通知刷新离线包
                    					mContext.sendBroadcast(new Intent(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP));
                					}
                				}else{
                					// The "crm-schedule" page is never opened from here; the
                					// schedule key has its own native screen above.
                					if (!zipFileName.equals("crm-schedule")) {//过滤日程
                    					final Intent intent= new Intent(mContext,WebViewActivity.class);
                    					intent.putExtra("htmlPath", "file://"+ path);
                    					// Passes the callback name "setLoginInfos" to
                    					// WebViewActivity alongside the local page path.
                    					intent.putExtra("sCallback", "setLoginInfos");
                    					mContext.startActivity(intent);
                    				}
                				}
                			}
                		} catch (Exception e) {
                			// Failures in the name cut, cache cast or path lookup are only
                			// printed, so the tap does nothing.
                			e.printStackTrace();
                		}
            		}
            	}
            }
        }
    }
}
