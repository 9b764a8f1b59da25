/*
 * Makes a relative layout wobble: startShakeAnimation runs an endlessly reversing 5-degree
 * rotation about the centre and tells the listener it started, and stopShakeAnimation clears it
 * and tells the listener it ended. The timing is picked at random on each start, so views started
 * together wobble out of step.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.Random;

public class ShakeLinearLayout extends RelativeLayout
{

	private Context mContext;
	private OnShakeAnimationListenner mListenner;
	
	
	

	public interface OnShakeAnimationListenner{
		public void start();
		public void end();
	}
	
	public ShakeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		
		mContext = context;
		
		init();
	}
	
	private void init(){
		
		
	}
	
	public void setOnShakeAnimationListenner(OnShakeAnimationListenner listenner){
		mListenner = listenner;
	}
	
	public void stopShakeAnimation(){
		clearAnimation();
		
		if(mListenner != null){
			mListenner.end();
		}
	}
	
	public void startShakeAnimation(){
		dip2px(mContext, 2);
		
		/**添加摆动动画*/
		AnimationSet animationSet = new AnimationSet(true);
		
		// Fixed at 1, so the swing always goes from 0 to +5 degrees and back.
		final int direct = 1;
		
		RotateAnimation rotate = new RotateAnimation(0, 5*direct, Animation.RELATIVE_TO_SELF,0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		
		// nextInt(3) yields 0, 1 or 2, and each value has a case below, so the rotation always
		// gets a duration and interpolator.
		int type = new Random().nextInt(3);
		
		switch(type)
		{
		case 1:
			rotate.setInterpolator(new AccelerateInterpolator());
			rotate.setDuration(100);
			break;
		case 2:
			rotate.setInterpolator(new DecelerateInterpolator());
			rotate.setDuration(120);
			break;
		case 0:
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setDuration(80);
			break;
		}
		
		// REVERSE with INFINITE repeats turns one 0-to-5 swing into endless back-and-forth;
		// stopShakeAnimation is the only way to end it.
		rotate.setRepeatMode( Animation.REVERSE );
		rotate.setRepeatCount(Animation.INFINITE);
		
		animationSet.addAnimation( rotate );
		
		this.startAnimation(animationSet);
		
		if(mListenner != null){
			mListenner.start();
		}
	}
	
	/**
	 * Adding 0.5 before truncating rounds to nearest for non-negative input, e.g. 2 dp at density
	 * 1.5 gives 3.5 and then 3 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
