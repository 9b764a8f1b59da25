/*
 * Builds a full-width popup menu of seven buttons from the popwindow layout and hides some of them
 * according to the Type string. Every button's click goes to the one listener the caller passes
 * in, so that listener must tell the buttons apart by view id. The popup dismisses itself when a
 * touch is released above the top of the pop_layout view inside the inflated menu.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.selvono.xsimple.crm.formal.R;

public class SelectPicPopupWindow extends PopupWindow {
	  /**
	   * Buttons of the inflated menu; which of them stay visible depends only on the Type given to
	   * the constructor.
	   */
	  private Button btn_turn_activity, btn_set_task, btn_delete_crm, btn_later_crm,btn_over_crm,btn_progress_crm,btn_editing_crm;
	  private View mMenuView;
	  /**
	   * Type must not be null, since equals is called on it. "任务" leaves only over and progress;
	   * "活动" or "生日" leaves only delete and editing; "日程" hides only over and progress; any other
	   * value shows all seven buttons.
	   */
	  @SuppressWarnings("deprecation")
	  public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick, String Type) {
	    super(context);
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mMenuView = inflater.inflate(R.layout.popwindow, null);
	    btn_turn_activity = (Button) mMenuView
	        .findViewById(R.id.turn_activity);
	    btn_set_task = (Button) mMenuView
	        .findViewById(R.id.set_task);
	    btn_delete_crm = (Button) mMenuView
	        .findViewById(R.id.delete_crm);
	    btn_later_crm = (Button) mMenuView
	        .findViewById(R.id.later_crm);
	    btn_editing_crm  = (Button) mMenuView
	        .findViewById(R.id.editing_crm);
	    btn_over_crm = (Button)mMenuView.findViewById(R.id.over);
	    btn_progress_crm = (Button)mMenuView.findViewById(R.id.progress);
	    if(Type.equals("任务")){
	    	btn_turn_activity.setVisibility(View.GONE);
	    	btn_later_crm.setVisibility(View.GONE);
	    	btn_set_task.setVisibility(View.GONE);
	    	btn_delete_crm.setVisibility(View.GONE);
	    	btn_editing_crm.setVisibility(View.GONE);
	    }else if(Type.equals("活动")||Type.equals("生日")){
	    	btn_turn_activity.setVisibility(View.GONE);
	    	btn_later_crm.setVisibility(View.GONE);
	    	btn_set_task.setVisibility(View.GONE);
	    	btn_over_crm.setVisibility(View.GONE);
	    	btn_progress_crm.setVisibility(View.GONE);
	    }else if(Type.equals("日程")){
	    	btn_over_crm.setVisibility(View.GONE);
	    	btn_progress_crm.setVisibility(View.GONE);
	    }
	    //设置按钮监听
	    btn_progress_crm.setOnClickListener(itemsOnClick);
	    // Hidden buttons get the listener too, but it only fires for the buttons left visible.
	    btn_turn_activity.setOnClickListener(itemsOnClick);
	    btn_set_task.setOnClickListener(itemsOnClick);
	    btn_delete_crm.setOnClickListener(itemsOnClick);
	    btn_later_crm.setOnClickListener(itemsOnClick);
	    btn_editing_crm.setOnClickListener(itemsOnClick);
	    btn_over_crm.setOnClickListener(itemsOnClick);
	    //设置SelectPicPopupWindow的View
	    this.setContentView(mMenuView);
	    //设置SelectPicPopupWindow弹出窗体的宽
	    this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	    //设置SelectPicPopupWindow弹出窗体的高
	    this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    //设置SelectPicPopupWindow弹出窗体可点击
	    this.setFocusable(true);

	    //设置SelectPicPopupWindow弹出窗体的背景
	    ColorDrawable dw = new ColorDrawable(0xB0000000);
	    // A translucent black ARGB color fills the popup's full-width background behind the menu.
	    this.setBackgroundDrawable(dw);
	    //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
	    mMenuView.setOnTouchListener(new View.OnTouchListener() {

	      public boolean onTouch(View v, MotionEvent event) {

	        // Both values are in mMenuView's coordinates, so they compare directly. For example,
	        // with a top of 800, a release at y 500 dismisses the popup and a release at 900 keeps
	        // it open.
	        int height = mMenuView.findViewById(com.sobot.chat.R.id.pop_layout).getTop();
	        int y=(int) event.getY();
	        if(event.getAction()==MotionEvent.ACTION_UP){
	          if(y<height){
	            dismiss();
	          }
	        }				
	        // Returning true consumes every touch on the menu root, down and move included, so
	        // only ACTION_UP ever acts.
	        return true;
	      }
	    });

	  }
}
