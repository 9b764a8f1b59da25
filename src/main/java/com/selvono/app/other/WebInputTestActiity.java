/*
 * Test screen that detects the soft keyboard by watching the root layout's bottom edge and reacts
 * to it. It loads a web page in a WebView and keeps clicked links inside that view. When the
 * bottom rises by more than a third of the screen height, it shows a text view. When the bottom
 * drops by the same amount, it hides the text view and restores the WebView's height, which was
 * captured after the first layout.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

/**
 * WebView 键盘遮挡测试
 *
 */
@SuppressLint("NewApi")
public class WebInputTestActiity extends Activity implements View.OnLayoutChangeListener {
	
	private WebView webView_test;
	private TextView text_test;
	
	private View activityRootView;
	
	/**
	 * Stays 0 until the Runnable posted in init runs after the first layout pass.
	 */
	private int mWebviewHeight;
	
	private int screenHeight = 0;
	
	/**
	 * Set in onCreate to a third of the screen height, e.g. 1920 gives 640, and used as the
	 * minimum bottom shift that counts as a keyboard change.
	 */
	private int keyHeight = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_input_test);
        
        init();
        
        activityRootView = this.findViewById(R.id.root_layout);
        

        //屏幕高度  
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();  
        //阀值设置为屏幕高度的1/3  
        keyHeight = screenHeight/3;
        
        //虚拟键盘隐藏 判断view是否显示
		if(getWindow().getAttributes().softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED){
			// The toast depends only on whether the window's softInputMode equals
			// SOFT_INPUT_STATE_UNSPECIFIED.
			ToastUtil.showToast(WebInputTestActiity.this, "键盘弹起");
		}else{
			ToastUtil.showToast(WebInputTestActiity.this, "键盘关闭");
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// The listener is added in onResume, after onCreate has set activityRootView and
		// keyHeight.
		activityRootView.addOnLayoutChangeListener(this);
	}

	private void init() {
	    webView_test = (WebView) findViewById(R.id.webView_test);
	    
	    // Posting defers the height read until the view has been laid out, since getHeight returns
	    // 0 before that.
	    webView_test.post(new Runnable() {
	        @Override
	        public void run() {
	            mWebviewHeight = webView_test.getHeight();
	        }
	    });
	    
	    text_test = (TextView) findViewById(R.id.text_test);
	    
	    webView_test.loadUrl("http://hao123.com");
	    webView_test.setWebViewClient(new WebViewClient() {
	      // Returning true after loading the url in the same view keeps link navigation inside the
	      // WebView.
	      public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	  
	        return true;
	      }
	    });
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		//old是改变前的左上右下坐标点值，没有old的是改变后的左上右下坐标点值  
	    //现在认为只要控件将Activity向上推的高度超过了1/3屏幕高，就认为软键盘弹起  
		
		if (oldBottom != 0 && bottom != 0 &&(oldBottom - bottom > keyHeight)) {  
            // Zero bottoms are skipped; with a 640 threshold, a bottom moving from 1800 to 1000 (a
            // drop of 800) counts as the keyboard opening.
            ToastUtil.showToast(this, "键盘弹起");
            text_test.setVisibility(View.VISIBLE);
        }else if (oldBottom != 0 && bottom != 0 &&(bottom - oldBottom > keyHeight)) {  
            ToastUtil.showToast(this, "键盘关闭");
            text_test.setVisibility(View.GONE);
            // Restores the height saved in init with weight 1, undoing the resize made while the
            // keyboard was open.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mWebviewHeight); 
            params.weight = 1.0F;
            webView_test.setLayoutParams(params);
        }
	}
}
