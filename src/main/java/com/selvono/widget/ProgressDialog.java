/*
 * Shows a centred loading dialog with a spinning image and a message, tied to a background task
 * that a back press can cancel. createDialog stores the task, the new dialog and the cancel flag
 * in static fields, so all instances share them and each call replaces the earlier values. Focus
 * changes start the spin on the stored dialog, setMessage writes to that stored dialog, and
 * replaceTask changes which task a back press cancels.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.selvono.utils.AsyncTask;
import com.selvono.xsimple.crm.formal.R;

/**
 * 进度对话框。
 */
public class ProgressDialog extends Dialog
{

	/**关联的后台任务*/
	private static AsyncTask mTask;
	/**是否禁止通过后退按钮取消*/
	private static boolean mUncancelable = false;
	
	/**
	 * 点击后退按钮，取消任务（如果允许的话）并销毁对话框。
	 */
	@Override
	public void onBackPressed() 
	{
		// When the flag is set, the back press is swallowed: the task keeps running and the dialog
		// stays open.
		if ( !mUncancelable )
		{
			if( mTask != null )
			{
				// Passing true lets the task's cancel interrupt work that is already running, not
				// only work that has not started.
				mTask.cancel( true );
			}
			
			// Only reached when cancelling is allowed; the default handling then cancels the
			// dialog.
			super.onBackPressed();
		}
	}

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	/**进度条对话框*/
	private static ProgressDialog progressDialog = null;
	/**
	 * 创建一个进度对话框。
	 * 
	 * @param task 关联的后台任务
	 * @param uncancelable <code>true</code> 则点击后退按钮无效；否则点击后退按钮取消任务并销毁对话框。
	 * @return 返回进度对话框对象。
	 */
	public static ProgressDialog createDialog(Context context, AsyncTask task,
            boolean uncancelable ) {
        // The task is stored before the dialog exists, so a later back press on any instance
        // cancels this task.
        mTask = task;
        progressDialog = new ProgressDialog(context,
                R.style.popProgressDialog);
        progressDialog.setContentView(R.layout.kim_dlg_progress);
		progressDialog.setCanceledOnTouchOutside( false );
		mUncancelable = uncancelable;
       
        // The gravity is set on the window attributes in place.
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return progressDialog;
	}

	/**
	 * 当窗口焦点改变时，则启动风火轮动画。
	 */
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		// Runs on every focus change, gaining or losing focus, and restarts the spin from zero
		// each time.
		if(progressDialog!=null){
			LinearInterpolator lin = new LinearInterpolator();
	        // 10000 degrees over 20000 ms at a linear rate is 0.5 degrees per ms, or half a turn
	        // per second; INFINITE repeats forever.
	        Animation am = new RotateAnimation(0f, 10000f, Animation.RELATIVE_TO_SELF,0.5f, 
	                Animation.RELATIVE_TO_SELF, 0.5f);
	        am.setDuration(20000);
	        am.setRepeatCount(Animation.INFINITE);
	        am.setInterpolator(lin);
	        progressDialog.findViewById( com.sobot.chat.R.id.loadingImageView ).startAnimation( am ); 
		 }     
	}

	/**
	 * 代码设置提示语。
	 * 
	 * @param strMessage 要显示的提示语。
	 * @return 返回当前对象。
	 */
	public ProgressDialog setMessage(String strMessage)
	{
		// The view is looked up on the dialog stored by the latest createDialog call, which is
		// also the value returned.
		TextView tvMsg = (TextView)progressDialog.findViewById( com.sobot.chat.R.id.id_tv_loadingmsg );
		tvMsg.setText( strMessage );
		
		return progressDialog;
	}

	/**
	 * 更换关联的后台任务。
	 * 
	 * @param task 新的后台任务。
	 */
	public void replaceTask( AsyncTask task )
	{
		mTask = task;
	}
}
