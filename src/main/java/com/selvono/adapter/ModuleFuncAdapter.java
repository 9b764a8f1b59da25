/*
 * Fills one module's grid of functions. Each cell shows a title and an icon fetched from the app
 * host, plus a badge count read from DataCache under the function key. Cells with an offline zip
 * also get a download overlay. getView starts downloadZip when the package folder is missing or
 * the zip is still listed in PreferenceUtils. downloadZip uses a DataCache entry under the fid as
 * a guard: true while running, false after an error, removed after a good unzip. Download
 * callbacks find the cell's progress bar and overlay through tags built from the zip path within
 * mGridView, since the cell that began the download may have been recycled; tapping the overlay
 * clears the guard and retries.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.Util;
import com.selvono.widget.ShakeRelativeLayout;
import com.selvono.xsimple.crm.formal.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModuleFuncAdapter extends BaseAdapter {

	private Context c;

	/**
	 * The constructor replaces this list with its argument, which may be null; getCount treats
	 * null as empty.
	 */
	private List<ModuleFunc> moduleFuncList = new ArrayList<ModuleFunc>();

	private Point mPoint = new Point(120, 120);// 默认缩略图大小
	/**
	 * Lets the asynchronous download callbacks look up tagged views; when null, the callbacks skip
	 * all view updates.
	 */
	private GridView mGridView;
	private boolean mTypeShake;//是否抖动
	
	/**
	 * mTypeShake is unboxed into the boolean field, so it must not be null.
	 */
	public ModuleFuncAdapter(List<ModuleFunc> moduleFuncList, Context context,GridView gridView,Boolean mTypeShake) {
		this.moduleFuncList = moduleFuncList;
		this.c = context;
		this.mGridView=gridView;
		this.mTypeShake=mTypeShake;
	}

	@Override
	public int getCount() {
		return moduleFuncList != null ? moduleFuncList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return moduleFuncList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHoler viewHoler = null;
		if (convertView == null) {
			viewHoler = new ViewHoler();
			convertView = View.inflate(c, R.layout.item_module_func, null);
			viewHoler.grid_all=(ShakeRelativeLayout)convertView.findViewById(R.id.module_func_area);
			// The icon and title views are looked up with ids from the support library's R, so the
			// cell layout must use those ids.
			viewHoler.icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
			viewHoler.newimg = (TextView)convertView.findViewById(R.id.newimage);
			viewHoler.bubbleText = (TextView) convertView.findViewById(android.support.v4.R.id.text);
			viewHoler.progressBar = (ProgressBar)convertView.findViewById(R.id.func_item_progressbar);
			viewHoler.relativeLayout = (RelativeLayout)convertView.findViewById(R.id.fun_item_progress_rlayout);
			// The shake state is applied only when a cell is inflated; a recycled cell keeps
			// whatever animation state it already had.
			if(mTypeShake){
				viewHoler.grid_all.startAnimation();
			}else{
				viewHoler.grid_all.stopAnimation();
			}
			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHoler) convertView.getTag();
		}

		final ModuleFunc mFunc = moduleFuncList.get(position);
		
		viewHoler.bubbleText.setText(mFunc.getTitle());
		int newmsg = 0;
		String msg = (String)DataCache.getInstance().get(mFunc.getKey());
		if(!Util.isNull(msg)){
			// The cached value must be a numeric string; parseInt throws on anything else, and
			// nothing here catches it.
			newmsg = Integer.parseInt(msg);
		}
		if(newmsg > 0){
			try{
				viewHoler.newimg.setText(String.valueOf(newmsg));
				viewHoler.newimg.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			viewHoler.newimg.setVisibility(View.GONE);
		}
		// A negative count shows the badge without setting its text, so it keeps the text from the
		// layout or a previous binding; 0 or no entry hides it.
		if(newmsg < 0){
			try{
				viewHoler.newimg.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//根据地址求图片
		String icon = mFunc.getIcon();
		if(Util.isNull(icon)){
			viewHoler.icon.setImageResource(R.drawable.ic_app_load);
		}else{
			// The icon field is a path appended to the app host, e.g. host + "/img/a.png".
			String iconUrl = AppContext.getInstance().getAppHost()+icon;
			ImageLoader.getInstance().displayImage(iconUrl, viewHoler.icon, AppContext.getInstance().getOptions());
		}
		// 判定离线包文件是否下载
		final String zip = mFunc.getZip();
		if(!Util.isNull(zip)){
			// Tags are reset on every bind so a recycled cell always carries its current zip; the
			// download callbacks search for these exact strings.
			viewHoler.progressBar.setTag("progressBar"+zip);
			viewHoler.relativeLayout.setTag("relativeLayout"+zip);
			// Takes the text from the first underscore to the last dot, e.g.
			// "pkg/app_crm-customer.zip" gives folder "crm-customer". ModuleAdapter cuts from the
			// last underscore, so the two agree only for names with a single underscore.
			String fileName = zip.substring(zip.indexOf("_")+1,zip.lastIndexOf("."));
			File f = new File(FilePathUtils.getInstance().getDefaultUnzipFile(), fileName);
			if(!f.exists()){
				viewHoler.relativeLayout.setVisibility(View.VISIBLE);
				// Rebinding the same cell calls this again, but downloadZip returns at once while
				// its guard entry exists, so no duplicate download starts.
				downloadZip(mFunc.getFid(),zip);
			}else{
				// The success path removes this zip's preference entry, so an entry still present
				// means the unpacked folder must be downloaded again.
				if(PreferenceUtils.getInstance().isContains(mFunc.getZip())){
					viewHoler.relativeLayout.setVisibility(View.VISIBLE);
					downloadZip(mFunc.getFid(),zip);
				}else{
					viewHoler.relativeLayout.setVisibility(View.GONE);
				}
			}
		}else{
			viewHoler.relativeLayout.setVisibility(View.GONE);
		}
		viewHoler.relativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Removing the guard, e.g. the false left by an error, lets downloadZip start a
				// new download.
				DataCache.getInstance().remove(mFunc.getFid());
				downloadZip(mFunc.getFid(),mFunc.getZip());
			}
		});
		
		return convertView;
	}
	//下载离线包
	private void downloadZip(String fid,String zip) {
		// A download starts only when there is no entry, that is, none running and no recorded
		// failure; true is stored before the request is made.
		if(DataCache.getInstance().get(fid) == null){
			DataCache.getInstance().put(fid, true);
			final String downUrl = AppContext.getInstance().getAppHost()+zip;
			OkHttpManager.download(c).setUrl(downUrl).execute(new FileCallbackListenner() {
				
				@Override
				public void onResponse(File saveFile) {
					try{
						// The cleanup steps run only if the unzip reports success; otherwise the
						// guard stays true and no automatic retry happens until the overlay is
						// tapped.
						if(Util.unZipResourcePackage(saveFile, FilePathUtils.getInstance().getDefaultUnzipFile() + "/")){
							DataCache.getInstance().remove(fid);
							if (saveFile.exists()) {
								saveFile.delete();
							}
							// Removing the host leaves the zip path, which matches both the
							// preference key and the view tags set in getView.
							String tag = downUrl.replace(AppContext.getInstance().getAppHost(),"");
							PreferenceUtils.getInstance().remove(tag);
							if(mGridView != null){
								final RelativeLayout relativeLayout = (RelativeLayout)mGridView.findViewWithTag("relativeLayout"+tag);
								if(relativeLayout != null)
									relativeLayout.setVisibility(View.GONE);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(Exception e) {
					// ModuleAdapter reads false as "ask to re-download", and getView will not
					// retry until the overlay click clears it.
					DataCache.getInstance().put(fid, false);
				}
				
				@Override
				public void onBefore() {
					String tag = downUrl.replace(AppContext.getInstance().getAppHost(),"");
					if(mGridView != null){
						final ProgressBar progressBar = (ProgressBar)mGridView.findViewWithTag("progressBar"+tag);
						if(progressBar != null)
						{
							// inProgress passes the callback's progress value straight through,
							// cast to int, so the bar fills only if that value reaches 1000.
							progressBar.setMax(1000);
						}
					}
				}
				
				@Override
				public void inProgress(long progress, long total) {
					if(mGridView != null){
						String tag = downUrl.replace(AppContext.getInstance().getAppHost(),"");
						final ProgressBar progressBar = (ProgressBar)mGridView.findViewWithTag("progressBar"+tag);
						if(progressBar != null)
						{
							progressBar.setProgress((int) progress);// 设置进度
						}
					}
				}
			});
			
		}
	}
	
	private static class ViewHoler {
		ImageView icon = null;
		TextView newimg = null;
		TextView bubbleText = null;
		ProgressBar progressBar = null;
		RelativeLayout relativeLayout = null;
		ShakeRelativeLayout grid_all=null;
	}
}
