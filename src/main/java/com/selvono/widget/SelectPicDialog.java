/*
 * Shows a bottom-anchored dialog that offers camera, gallery and cancel choices. The caller's
 * listener handles camera and gallery clicks, while the dialog listens for cancel itself and
 * closes.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.selvono.xsimple.crm.formal.R;

public class  SelectPicDialog extends Dialog implements View.OnClickListener {

	public SelectPicDialog(Context context,View.OnClickListener onClickListener) {
		super(context, R.style.signin_dialog_style);
		View view = View.inflate(context, R.layout.view_choose_head_image_layout,null);
		setContentView(view);
		//获取Dialog对象的Window
        Window window = getWindow();  
        //设置Dialog靠近底部弹出
        window.setGravity(Gravity.BOTTOM);  
        // The popup animation style is applied when the window shows and hides.
        window.setWindowAnimations(R.style.anim_popup_dir_icon); 
		
		//拍摄
		view.findViewById(R.id.pop_choose_carme_txt).setOnClickListener(onClickListener);
		//相册
		view.findViewById(R.id.pop_choose_library_txt).setOnClickListener(onClickListener);
		//取消
		view.findViewById(R.id.pop_choose_cancel_txt).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		// Only the cancel item is routed here, so other ids are ignored.
		if(id==R.id.pop_choose_cancel_txt){
			this.dismiss();
		}
	}
}
