/*
 * Embeds the same loading layout as the progress dialog inside a relative layout, so a page can
 * show the spinner inline. show makes the view visible and starts an endless rotation on the
 * layout's image; hide only sets the view to GONE.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.selvono.xsimple.crm.formal.R;

public class ProgressView extends RelativeLayout{

	private LayoutInflater mInflater;

	private ViewGroup mainView;

	public ProgressView(Context context) 
	{
		super(context );
		init( context );
	}

	public ProgressView(Context context, AttributeSet attrs) 
	{
		super(context, attrs );
		init( context );
	}

	private void init( Context context )
	{
		mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// Inflated with no parent, then added with match-parent size so it fills this layout.
		mainView = (ViewGroup)mInflater.inflate( R.layout.kim_dlg_progress, null );
		addView( mainView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
	}

	public void show()
	{
		setVisibility( View.VISIBLE );
		
		LinearInterpolator lin = new LinearInterpolator();
        // 10000 degrees over 20000 ms gives a constant half turn per second about the image's
        // centre, repeated without end.
        RotateAnimation am = new RotateAnimation(0f, 10000f, Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(20000);
        am.setRepeatCount(Animation.INFINITE);
        am.setInterpolator(lin);
        mainView.findViewById( com.sobot.chat.R.id.loadingImageView ).startAnimation( am );
	}

	public void hide()
	{
		// The rotation is not cleared, so a later show starts a new one in its place.
		setVisibility( View.GONE );
	}

}
