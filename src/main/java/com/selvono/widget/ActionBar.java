/*
 * A compound title bar that inflates kim_actionbar into itself and exposes its title text, left
 * BackButton and right Button through setters. The text setters accept either a string resource id
 * as an Integer or a String. Both constructors call init, so the child views exist before any
 * setter runs.
 */
package com.selvono.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.xsimple.crm.formal.R;

public class ActionBar extends RelativeLayout {
	private ViewGroup mBarView;
	private Button mRightBtn;
	private TextView mTitleTV;
	private BackButton mLeftBtn;
	private LayoutInflater mInflater;
	
	public ActionBar(Context context) {
		super(context);
		init(context);
	}
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBarView = (ViewGroup) mInflater.inflate(R.layout.kim_actionbar, null);
        // Added as a child that fills this layout, because it was inflated with no parent.
        addView(mBarView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTitleTV = (TextView)mBarView.findViewById(R.id.actionbar_title);
        mLeftBtn = (BackButton)mBarView.findViewById(R.id.actionbar_btn_back);
        mRightBtn = (Button)mBarView.findViewById(R.id.actionbar_right_btn);
	}
	
	/**
	 * An Integer is taken as a string resource id; any other type, null included, is ignored and
	 * the old title stays.
	 */
	public void setTitle(final Object object){
		if(object instanceof Integer){
			mTitleTV.setText((Integer)object);
		}else if(object instanceof String){
			mTitleTV.setText(String.valueOf(object));
		}
	}
	
	@SuppressLint("NewApi") public void setRightTxt(final Object object){
		// The button is shown before the type check, so an unmatched argument still makes it
		// visible with its old text.
		mRightBtn.setVisibility(View.VISIBLE);
		if(object instanceof Integer){
			mRightBtn.setText((Integer)object);
		}else if(object instanceof String){
			mRightBtn.setText(String.valueOf(object));
		}
	}
	
	public void setLeftImage(int resid) {
		mLeftBtn.setBackgroundResource(resid);
	}

	public void hideRightBtn() {
		mRightBtn.setVisibility(View.GONE);
	}

	public void setRightImage(int resid) {
	    mRightBtn.setVisibility(View.VISIBLE);
	    Drawable d= getResources().getDrawable(resid);  
        // setCompoundDrawables draws with the drawable's own bounds, which start empty, so they
        // are set to its minimum size first or nothing would appear.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());  
        mRightBtn.setCompoundDrawables(null, null, d, null);
	}
	
	public void setLeftListenner(View.OnClickListener listenner){
		mLeftBtn.setOnClickListener(listenner);
	}
	
	/**
	 * Expects View.VISIBLE, View.INVISIBLE or View.GONE.
	 */
	public void setLeftGongOrVisibility(int v) {
		mLeftBtn.setVisibility(v);
	}
	public void setRightListenner(View.OnClickListener listenner){
		mRightBtn.setOnClickListener(listenner);
	}
	
	public void setRightGongOrVisibility(int v) {
		mRightBtn.setVisibility(v);
	}
}
