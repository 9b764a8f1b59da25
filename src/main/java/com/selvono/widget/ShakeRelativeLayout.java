/*
 * Turns touches into shake events for a listener: a long click calls start and a plain click calls
 * stop. The listener decides what to do with them; startAnimation and stopAnimation run or clear
 * the shake defined in the anim resource.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.selvono.xsimple.crm.formal.R;

public class ShakeRelativeLayout extends RelativeLayout
{
	private Context mContext;
	private OnShakeLinstenner mOnShakeLinstenner;
	
	public interface OnShakeLinstenner{
		void start();
		void stop();
	}

	public ShakeRelativeLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		mContext = context;
		init();
	}
	
	private void init(){
		setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(mOnShakeLinstenner != null){
					mOnShakeLinstenner.start();
				}
				
				// Returning true consumes the long press, so no click, and no stop call, follows
				// it.
				return true;
			}
		});
		
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mOnShakeLinstenner != null){
					mOnShakeLinstenner.stop();
				}
			}
		});
	}
	
	public void setOnShakeLinstenner(OnShakeLinstenner linstenner){
		mOnShakeLinstenner = linstenner;
	}
	
	/**
	 * This no-argument overload loads the resource and passes it to the framework's
	 * startAnimation(Animation).
	 */
	public void startAnimation(){
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.anim);
		// Resetting returns the loaded animation to its start state before it runs.
		anim.reset();
		this.startAnimation(anim);
	}
	
	public void stopAnimation(){
		clearAnimation();
	}
	
}
