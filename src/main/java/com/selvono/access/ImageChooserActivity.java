/*
 * Lists the device's photo albums and opens the chosen album in ImageGridActivity, forwarding the
 * maxCount limit this activity received. When the grid returns RESULT_OK, the selected paths are
 * passed to the NativeImgCallBack stored in AccessInstance and to this activity's own caller, then
 * the activity closes. A grid result of 1, which the grid's cancel button sets, just closes this
 * screen too. If the activity is destroyed without receiving any paths, the callback gets error
 * with an empty message.
 */
package com.selvono.access;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.PhotoUpAlbum.PhotoUpAlbumHelper;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.app.other.BaseActivity;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择器
 */
public class ImageChooserActivity extends BaseActivity {
	private ListView buckt_list;
	/**
	 * A copy of the album list; item clicks look up their bucket here by position.
	 */
	private List<PhotoUpImageBucket>	 dataList;
	private PhotoUpAlbumHelper photoUpAlbumHelper;
	private ImageChooserAdapter2 adapter;
	AccessInstance.NativeImgCallBack imgCallBack;
	List<String> listPhotos = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_image_chooser);
		initData();
		initView();
		imgCallBack = AccessInstance.getInstance(ct).getImgCallBack();
	}

	private void initData() {
        dataList = new ArrayList<PhotoUpImageBucket>();
        loadData();
    }

	private void loadData(){
		photoUpAlbumHelper = PhotoUpAlbumHelper.getHelper();
		// The album listener updates adapter, which initView creates after this call, so it relies
		// on the list arriving after onCreate finishes.
		photoUpAlbumHelper.init(this);
		photoUpAlbumHelper.setGetAlbumList(new PhotoUpAlbumHelper.GetAlbumList() {
			@Override
			public void getAlbumList(List<PhotoUpImageBucket> albumList) {
				dataList.clear();
				dataList.addAll(albumList);
				adapter.setArrayList(albumList);
				adapter.notifyDataSetChanged();
			}
		});
		photoUpAlbumHelper.execute(false);
	}

	private void initView(){
		ActionBar bar = (ActionBar)findViewById(R.id.im_actionbar);
		bar.setTitle(ct.getResources().getString(R.string.photo_str));
		bar.setLeftGongOrVisibility(View.GONE);
		bar.setRightTxt("取消");
		bar.setRightListenner(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		buckt_list = (ListView)findViewById(R.id.buckt_list);
		buckt_list.setDivider(null);
		adapter = new ImageChooserAdapter2(ct);
		buckt_list.setAdapter(adapter);
		buckt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ct,ImageGridActivity.class);
				PhotoUpImageBucket pBucket = dataList.get(position);
				intent.putExtra("PhotoUpImageBucket", pBucket);
				// 选择几张
				intent.putExtra("maxCount",getIntent().getIntExtra("maxCount",1));
				intent.putExtra("BucketName", pBucket.getBucketName());
				intent.putExtra("path", pBucket.getBucketName());
				startActivityForResult(intent,1);
				
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The paths and the "states" flag go both to the caller's callback and back to this
		// activity's own caller.
		if (RESULT_OK == resultCode) {
			setResult(RESULT_OK, data);
			listPhotos = data.getStringArrayListExtra("path");
			if(imgCallBack!=null){
				imgCallBack.resultImgCall(listPhotos,data.getBooleanExtra("states",false));
			}
			finish();
		}else if (1 == resultCode) {
			// 1 is the code ImageGridActivity sets on cancel, so cancelling there closes this
			// screen as well.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// listPhotos is filled only by a RESULT_OK reply, so any other exit, whether by cancel,
		// back or the Cancel button, reports error("").
		if(imgCallBack!=null&&listPhotos.isEmpty()){
			imgCallBack.error("");
		}
		super.onDestroy();
	}
}
