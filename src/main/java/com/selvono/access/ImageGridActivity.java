/*
 * Shows the images of one album as a grid and returns the chosen paths to the caller as a "path"
 * list. With maxCount at most 1, a tap returns that one image at once. Otherwise taps toggle
 * selection up to maxCount, while count, listSelect and the item flags are kept in step.
 * Submitting with the checkbox ticked returns the original paths with "states" true; otherwise
 * each image is scaled down and saved as a new PNG in the background, and those new paths are
 * returned with "states" false. Cancel sets result code 1, which ImageChooserActivity treats as
 * closing.
 */
package com.selvono.access;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageItem;
import com.selvono.app.other.BaseActivity;
import com.selvono.util.DateUtil;
import com.selvono.net.FilePathUtils;
import com.selvono.util.ImageUtil;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.List;

public class ImageGridActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Number of selected images; it always equals listSelect's size and never exceeds maxCount.
	 */
	private int count;
	private GridView gridView;
	private List<ImageChooserGridAdapter.ImageItem> dataList;
	private ImageChooserGridAdapter adapter;
	private TextView subCountView;
	private Button submit_btn;
	private int maxCount;
	private ArrayList<String> listSelect;
	private CheckBox mapCheckBox;
	/**
	 * Mirrors the checkbox. When true, the original files are returned without compression.
	 */
	private boolean checkedState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_image_chooser_grid);
		maxCount = getIntent().getIntExtra("maxCount",1);
		initView();
	}

	private void initView(){
		listSelect = new ArrayList<>();
		gridView = (GridView)findViewById(R.id.gridview);
		submit_btn = (Button)findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
		mapCheckBox = (CheckBox) findViewById(R.id.mapCheckBox);
		mapCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					checkedState=true;
				}else{
					checkedState=false;
				}
			}
		});

		// Single-select mode needs no submit bar, because a tap returns immediately.
		if(maxCount<=1){ //单选
			findViewById(R.id.bottom_linear).setVisibility(View.GONE);
		}

		PhotoUpImageBucket photoUpImageBucket = (PhotoUpImageBucket)getIntent().getSerializableExtra("PhotoUpImageBucket");
		ActionBar bar = (ActionBar)findViewById(R.id.im_actionbar);
		bar.setTitle(getIntent().getStringExtra("BucketName"));
		bar.setRightTxt("取消");
		bar.setRightListenner(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Result code 1, not RESULT_CANCELED, is what ImageChooserActivity checks before
				// closing itself.
				setResult(1);
				finish();
			}
		});
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		dataList = new ArrayList<ImageChooserGridAdapter.ImageItem>();
		List<PhotoUpImageItem> imageList = photoUpImageBucket.getImageList();

		for (int i=0;imageList!=null&&i<imageList.size();i++) {
			ImageChooserGridAdapter.ImageItem item = new ImageChooserGridAdapter.ImageItem();
			item.imagePath = imageList.get(i).getImagePath();
			dataList.add(item);
		}
		adapter = new ImageChooserGridAdapter(this,dataList,gridView);
		gridView.setAdapter(adapter);
		subCountView = (TextView)findViewById(R.id.submit_btn_cover);
		subCountView.setVisibility(View.GONE);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageChooserGridAdapter.ImageItem item = dataList.get(position);
				if(maxCount<=1){
					// A fresh list holding only this path is returned. No "states" extra is set,
					// so the chooser reads false.
					listSelect = new ArrayList<String>();
					listSelect.add(item.imagePath);
					Intent intent = new Intent();
					intent.putStringArrayListExtra("path",listSelect);
					setResult(RESULT_OK, intent);
					finish();
				}else{
					if(item.isSelected){
						item.isSelected=false;
						count--;
						subCountView.setText(""+count);
						// At zero selected, the counter and checkbox are hidden and the button is
						// greyed, although checkedState keeps its last value.
						if(count==0){
							subCountView.setVisibility(View.GONE);
							mapCheckBox.setVisibility(View.GONE);
							submit_btn.setBackgroundColor(Color.GRAY);
						}
						// Removal is by path string, undoing the add made when the item was
						// selected.
						listSelect.remove(item.imagePath);
					}else{
						// For example, with maxCount 5 and five images already selected, tapping a
						// sixth only shows the "最多选择5张图片" toast.
						if(count<maxCount){
							item.isSelected = true;
							count++;
							subCountView.setText(""+count);
							subCountView.setVisibility(View.VISIBLE);
							mapCheckBox.setVisibility(View.VISIBLE);
							submit_btn.setBackgroundResource(R.drawable.kim_btn_submit);
							listSelect.add(item.imagePath);
						}else{
							ToastUtil.showToast(ct, "最多选择"+maxCount+"张图片");
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if ( R.id.submit_btn == id) {
			// Pressing submit with nothing selected only shows a prompt.
			if (count>0) {
				if(checkedState){
					Intent intent = new Intent();
					intent.putExtra("states",true);
					intent.putStringArrayListExtra("path",listSelect);
					setResult(RESULT_OK, intent);
					finish();
				}else{
					// 压缩所选图片后再返回
					new AsyncTask<ArrayList<String>, Void, ArrayList<String>>() {
						ProgressDialog dlg;
						@Override
						protected void onPreExecute() {
							dlg = ProgressDialog.createDialog(ct, this, false);
							dlg.show();
						}

						@Override
						protected ArrayList<String> doInBackground(ArrayList<String>... params) {
							ArrayList<String> newlist = new ArrayList<>();

							for (String path:params[0]) {
								// Each image is loaded scaled to ImageUtil's maximum width and
								// height before being re-saved.
								Bitmap bmp = ImageUtil.getImage(path,ImageUtil.MAX_WIDTH,ImageUtil.MAX_HEIGHT);
								// Output names come from DateUtil.CurTime2Str() in the default
								// image folder. New paths keep the order of selection.
								String newPath = FilePathUtils.getIntance(ImageGridActivity.this.ct).getDefaultImageFilePath()+"/"+DateUtil.CurTime2Str()+".png";
								ImageUtil.saveImage(ct,newPath,bmp);
								newlist.add(newPath);
							}
							return newlist;
						}

						@Override
						protected void onPostExecute(ArrayList<String> result) {
							dlg.dismiss();
							Intent intent = new Intent();
							// The paths returned here are the compressed copies, not the
							// originals.
							intent.putExtra("states",false);
							intent.putStringArrayListExtra("path",result);
							ImageGridActivity.this.setResult(RESULT_OK, intent);
							ImageGridActivity.this.finish();
							super.onPostExecute(result);
						}
					}.execute(listSelect);

				}

			}else {
				ToastUtil.showToast(this, getResources().getString(R.string.txt_please_select_image));
			}
		}
	}
}
