/*
 * Runs the login screen. It reads the account and password fields, requires the agreement
 * checkbox, checks the phone-state and coarse-location permissions, then hands the credentials to
 * LoginPresenter. That presenter calls back through the ILoginView methods here to fill the
 * fields, show toasts or dialogs, run the waiting animation and open the next screen. onCreate
 * builds the presenter only after initView and initPopupWindow, so the views and the saved-account
 * list already exist. The login button's enabled state doubles as the busy flag: animation(true)
 * disables it, animation(false) enables it, and the back key reads it to cancel a running login.
 */
package com.selvono.app.login.view;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.adapter.SelAdapter;
import com.selvono.adapter.base.CommonAdapter;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.main.view.MainFragmentActivity;
import com.selvono.app.other.ForgetPwdActivity;
import com.selvono.app.other.LogActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.app.other.WebViewTestActivity;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.msgsync.ServiceManager;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.KeyBoardUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PermissionUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.SetActionBar;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.DialogTips;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ILoginView so the presenter can drive the UI, and is the one click listener for the
 * links and buttons registered in initView, dispatched by view id in onClick.
 */
public class LoginActivity extends Activity implements View.OnClickListener,ILoginView{
	
	/**
	 * 密码
	 */
	private EditText mPwdET;
	
	/**
	 * 登录按钮
	 */
	private Button mLoginBT;
	
	/**
	 * 功能按钮布局和外层布局
	 */
	private LinearLayout mContentLayout;
	
	/**
	 * logo图片
	 */
	private ImageView mPowImgge;
	
	/**
	 * 页顶部logo图片
	 */
	private ImageView mTopLogoImage;
	
	/**
	 * 记住密码
	 */
	private CheckBox mSavePwd;
	
	/**
	 * 初始坐标
	 */
	private int mLogoStartY;
	
	/**
	 * 到达坐标
	 */
	private int mLogoTargetY;
	
	/**
	 * Backing list of the saved-account popup; refreshPullUserAdapter clears and refills this same
	 * list, then notifies the adapter that was built on it.
	 */
	private List<LoginUser> mLoginUsers;
	private LoginPresenter mLoginPresenter;
	private TextView tvForget, tvRegrist, ykLogin;
	private CheckBox cb_register;
	private TextView tv_service, tv_privacy;
	/**
	 * 用户名
	 */
	private EditText mUserNameET;

	/**
	 * Matched in onRequestPermissionsResult; both entries of PERMISSIONS are requested together
	 * under this code.
	 */
	private final int PERMISSION_REQUEST_CODE = 0x1001;
	private final String[] PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * userName and password capture the fields when the login button is pressed, so a login
	 * resumed after the permission dialog uses those values even if the fields changed meanwhile.
	 */
	private String userName;
	private String password;
	/**
	 * lastClickTime and clickCount hold the state of the hidden quick-tap counter on the
	 * background.
	 */
	private long lastClickTime;
	private int clickCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		initPopupWindow();
		mLoginPresenter = new LoginPresenter(this);
		SetActionBar.setTranslucentStatus(this);
		// Runs last so that a button click it may trigger finds the presenter and views already
		// set up.
		loginFromExtras(getIntent());
	}

	/**
	 * An account handed in (UserName, UserPwd, as the trial chooser sends) fills the fields; with
	 * isauto the log-in button is pressed for the user.
	 */
	private void loginFromExtras(Intent intent) {
		String name = intent.getStringExtra("UserName");
		if (name != null) {
			String pwd = intent.getStringExtra("UserPwd");
			initAccount(name, pwd == null ? "" : pwd, false);
			if (intent.getBooleanExtra("isauto", false)) {
				mLoginBT.performClick();
			}
		}
	}

	// 权限申请
	private void goCheckPermissions(String userName,String password) {
		// If either permission is missing, both are requested and the login waits for
		// onRequestPermissionsResult; otherwise it proceeds at once with the remember-password
		// choice.
		List<String> deniedPermissionLists = PermissionUtil.findDeniedPermission(LoginActivity.this, PERMISSIONS);
		if (!deniedPermissionLists.isEmpty()) {
			//未授权权限,
			ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS, PERMISSION_REQUEST_CODE);
		} else {
			//已经授权过,不再提示
			mLoginPresenter.doLogin(userName,password,mSavePwd.isChecked());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An isContainLogin extra finishes the screen and kills the whole process; otherwise any
		// account in the new intent is loaded the same way as on create.
		boolean isFinish = intent.getBooleanExtra("isContainLogin", false);
		if (isFinish) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		loginFromExtras(intent);
	}

	/*
     *  定义 Handler
     */
	private Handler mHandler = new Handler();

	/**
	 * 初始化视图组建
	 */
	private void initView(){
		cb_register = (CheckBox) findViewById(R.id.cb_register);
		tv_service = (TextView) findViewById(R.id.tv_service);
		tv_privacy = (TextView) findViewById(R.id.tv_privacy);
		mContentLayout = (LinearLayout)findViewById(R.id.login_content_layout);
		mUserNameET = (EditText)findViewById(R.id.text_user);
		mPwdET = (EditText)findViewById(R.id.text_pwd);
		mSavePwd = (CheckBox)findViewById(R.id.is_save_pwd);
		mTopLogoImage = (ImageView)findViewById(R.id.lay_top);
		mPowImgge = (ImageView)findViewById(R.id.loging_pow_img);
		mLoginBT = (Button)findViewById(R.id.login_btn);
		tvRegrist = (TextView) findViewById(R.id.tv_regrist);
		ykLogin = (TextView) findViewById(R.id.tv_login);
		tvForget = (TextView) findViewById(R.id.tv_forget);
		tvForget.setOnClickListener(this);
		tvRegrist.setOnClickListener(this);
		ykLogin.setOnClickListener(this);
		findViewById(R.id.uaccount_select).setOnClickListener(this);
		mLoginBT.setOnClickListener(this);
		tv_privacy.setOnClickListener(this);
		tv_service.setOnClickListener(this);

		cb_register.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cb_register.setChecked(isChecked);
			}
		});
		// View positions are only known after layout, so the logo coordinates are read in a posted
		// runnable.
		mTopLogoImage.post(new Runnable() {
			@Override
			public void run() {
				mLogoStartY= mTopLogoImage.getTop();
				int logoHeight = mTopLogoImage.getHeight();
				// Places the logo so its bottom sits half a logo height above screen centre: with
				// a 1920-pixel screen and a 200-pixel logo, 960 - 200 - 100 = 660.
				mLogoTargetY = (getResources().getDisplayMetrics().heightPixels/2 - logoHeight)-logoHeight/2;
			}
		});

		// In debug builds a tap on the background opens the log viewer; otherwise taps are counted
		// to switch logging on.
		findViewById(R.id.login_main_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (LogUtil.debug) {
					startActivity(new Intent(LoginActivity.this, LogActivity.class));
				} else {
					long cur = System.currentTimeMillis();
					// A tap within 500 ms of the previous one adds to the count and a slower tap
					// resets it to zero. The first tap resets, taps two to six raise it to 5, so
					// six quick taps start logging, and each further quick tap repeats it.
					if (cur - lastClickTime < 500) {
						++clickCount;
						if (clickCount >= 5) {
							LogUtil.startLog();
							ToastUtil.showToast(LoginActivity.this, "调试模式启动");
						}
					} else {
						clickCount = 0;
					}
					lastClickTime = cur;
				}
			}
		});
	}
	
	private PopupWindow mPopupWindow = null;
	private SelAdapter mSelAdapter = null;

	/**
	 * popup 列表
	 */
	private void initPopupWindow(){
		View v = View.inflate(this, R.layout.activity_select_account, null);
		ListView listView = (ListView) v.findViewById(R.id.login_account_list);
		
		mLoginUsers = new ArrayList<LoginUser>();
		mSelAdapter = new SelAdapter(this, mLoginUsers, R.layout.item_select_account);
		// The remove icon asks the presenter to drop that saved account; if it matches the typed
		// name, ignoring case, the fields and the remember box are cleared.
		mSelAdapter.setOnInViewClickListener(R.id.item_select_account_remove, new CommonAdapter.onInternalClickListener() {
			@Override
			public void OnClickListener(View parentV, View v, Integer position, Object values) {
				String userName = mLoginUsers.get(position).getUserName();
				mLoginPresenter.removeLoginUser(userName);
				if(userName.equalsIgnoreCase(mUserNameET.getText().toString())){
					//当前输的账号被删除
					initAccount("", "", false);
				}
				if(mPopupWindow != null && mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}
			}
		});
		listView.setAdapter(mSelAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LoginUser loginUser = (LoginUser) parent.getItemAtPosition(position);
				// Picking an account fills both fields and ticks remember-password only when a
				// stored password exists.
				initAccount(loginUser.getUserName(), loginUser.getPassword(), !TextUtils.isEmpty(loginUser.getPassword()));
				mSavePwd.setChecked(!TextUtils.isEmpty(loginUser.getPassword()));
				if(mPopupWindow != null && mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}
			}
		});
		// Focusable, with outside touch and a background drawable, so that a tap outside the list
		// dismisses the popup.
		mPopupWindow = new PopupWindow(v,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.uaccount_select:
				// The dropdown opens only when the presenter reports saved accounts to show, and
				// it is anchored under the user-name field.
				boolean show = mLoginPresenter.showPullUser();
				if(show){
					mPopupWindow.update();
					mPopupWindow.showAsDropDown(mUserNameET, 0, 0);
				}
				break;
			case R.id.tv_forget:
				startActivity(new Intent(this, ForgetPwdActivity.class));
				break;
			case R.id.login_btn:
				userName = mUserNameET.getText().toString();
				password = mPwdET.getText().toString();
				// Login starts only once the agreement box is ticked; otherwise a toast asks for
				// it.
				if (cb_register.isChecked()) {

					goCheckPermissions(userName, password);
				} else {
					Toast.makeText(this, "请勾选并同意隐私协议和服务协议", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.tv_service:
				startWeb("https://app.crm-vendor.example/app/user_agreement.html", "服务协议");

				break;
			case R.id.tv_privacy:
				startWeb("https://app.crm-vendor.example/app/privacy_policy.html", "隐私协议");

				break;
			case R.id.tv_login:
				if (cb_register.isChecked()) {
					// Guest login skips the permission check and sends fixed guest values straight
					// to the presenter.
					mLoginPresenter.doLogin("tourist", "tourist123", mSavePwd.isChecked());
				} else {
					Toast.makeText(this, "请勾选并同意隐私协议和服务协议", Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.tv_regrist:
				// Registration opens a page bundled in the app's assets inside WebViewActivity.
				String path = "file:///android_asset/package/crm/index.html#/register/1";
				Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
				intent.putExtra("htmlPath", path);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	/**
	 * Opens an agreement page in WebViewTestActivity, passing the address and the title for its
	 * bar.
	 */
	private void startWeb(String url, String titleName) {
		Intent intent = new Intent(LoginActivity.this, WebViewTestActivity.class);
		intent.putExtra("htmlPath", url);
		intent.putExtra("titleName", titleName);
		startActivity(intent);
	}

	@Override
	public void startAnimation(){
		animation(true);
	}

	@Override
	public void stopAnimation() {
		animation(false);
	}

	@Override
	public void refreshPullUserAdapter(List<LoginUser> loginUsers) {
		mLoginUsers.clear();
		mLoginUsers.addAll(loginUsers);
		mSelAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void animation(final boolean isShow){
		PropertyValuesHolder pvhY;
		PropertyValuesHolder aHide;
		PropertyValuesHolder aShow;
		
		if(isShow){
		   pvhY  = PropertyValuesHolder.ofFloat("Y", mLogoTargetY);
		   aHide = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
		   aShow = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
		}else{
		   pvhY  = PropertyValuesHolder.ofFloat("Y", mLogoStartY);
		   aHide = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
		   aShow = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
		}

		ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(mTopLogoImage, pvhY).setDuration(1000);
		// The form fades in 800 ms against 1000 ms for the logo and progress image, so the form is
		// gone before the logo settles.
		ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(mContentLayout, aHide).setDuration(800);
		ObjectAnimator anim3 = ObjectAnimator.ofPropertyValuesHolder(mPowImgge, aShow).setDuration(1000);

		final AnimatorSet bouncer = new AnimatorSet();
		bouncer.setInterpolator(new LinearInterpolator());
		bouncer.playTogether(anim1,anim2,anim3);
		
		// runOnUiThread lets a caller on any thread start this; on the UI thread it runs at once.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				bouncer.start();
				// The progress frames are the image's background, and the foreground drawable is
				// removed so that they show through.
				AnimationDrawable animator = (AnimationDrawable)mPowImgge.getBackground();
				// 清除前景图片
				mPowImgge.setImageDrawable(null);
				if(isShow){
					animator.start();
					mLoginBT.setEnabled(false);//登录按钮禁用
				}else{
					animator.stop();
					mLoginBT.setEnabled(true);//登录按钮启用
				}
			}
		});
	}

	/**
	 * 获取上下文
	 */
	@Override
	public Context getContext() {
		return LoginActivity.this;
	}

	/**
	 * 错误提示
	 * @param message 输出字符串
	 */
	@Override
	public void showToast(String message) {
		if(!TextUtils.isEmpty(message)){
			ToastUtil.showToast(this, message);
		}
	}
	
	/**
	 * 退出提示对话框
	 */
	@Override
	public void showExitDialog(boolean exitAll) {
		// The dialog cannot be cancelled, so OK is the only way out, and it finishes this screen.
		final String message = getString(R.string.clearDevice_message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTipDialog(message,new DialogTips.onDialogOkListenner() {
					@Override
					public void onClick() {
						LoginActivity.this.finish();
					}
				});
			}
		});
	}

	@Override
	public void goMain() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppContext.getInstance().mRestartTag = true;
				//表示跳转渠道界面
				if (AppContext.getInstance().getDataScope().equals("5")) {
					sendBroadcast(new Intent(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP));
					String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/channelHome";
					Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
					intent.putExtra("htmlPath", "file://" + path);
					startActivity(intent);
				} else {
					// 跳转主界面
					startActivity(new Intent(LoginActivity.this, MainFragmentActivity.class));
				}
				// The animation stops a second later, so the busy state stays visible while the
				// next screen opens.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// This method will be executed once the timer is over
						stopAnimation();
					}
				}, 1000);
			}
		});
	}

	@Override
	public void showSetNetwork() {
		// OK opens the system Wi-Fi settings; the tip dialog offers no other way out.
		String message = getString(R.string.net_unavailable_prompt);
		showTipDialog(message,new DialogTips.onDialogOkListenner() {
			@Override
			public void onClick() {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS); 
				startActivity(intent); 
			}
		});
	}

	@Override
	public void initAccount(String userName, String password, boolean isSavePwd) {
		// password must not be null, because its length places the cursor at the end of the
		// password field; loginFromExtras passes an empty string for a missing one.
		mUserNameET.setText(userName);
		mPwdET.setText(password);
		mPwdET.setSelection(password.length());
		mSavePwd.setChecked(isSavePwd);
	}
	
	/**
	 * Every tip dialog here is modal: neither the back key nor an outside tap closes it.
	 */
	private void showTipDialog(String message,DialogTips.onDialogOkListenner listenner){
		DialogTips dialogTips = new DialogTips(this,message);
		dialogTips.setCancelable(false);
		dialogTips.setCanceledOnTouchOutside(false);
		dialogTips.setOkListenner(listenner);
		dialogTips.show();
	}
	
	@Override
	protected void onResume() {
		// Returning to this screen counts as being logged out: the login flag is cleared, the sync
		// service is stopped and the message centre logs out on every resume.
		super.onResume();
		
		LoginPresenter.isLogin = false;
		new ServiceManager(this).stopService();
		MsgSyncCenter.getInstance(getApplicationContext()).logout(null, null);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view consumes hides the soft keyboard.
		KeyBoardUtils.closeKeybord(this);
		return super.onTouchEvent(event);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result ;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A disabled login button means a login is running, so back cancels the presenter task
			// and restores the form instead of leaving the screen.
			if(!mLoginBT.isEnabled()){
				mLoginPresenter.stopTask();
				stopAnimation();
				result = true ;
			}else{
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked. A grant with the matching code continues the login
		// with the values saved at the button press, and a mismatched code does nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			//单个权限授权成功，requestCode唯一
			if (requestCode == PERMISSION_REQUEST_CODE) {
				mLoginPresenter.doLogin(userName, password, mSavePwd.isChecked());
			}
		} else {
			try {
				//单个权限授权失败，提示
				PermissionUtil.showMissingPermissionDialog(LoginActivity.this);
			} catch (Exception e) {
				// If showing the missing-permission dialog throws, the login goes ahead anyway
				// with the saved values.
				mLoginPresenter.doLogin(userName, password, mSavePwd.isChecked());
				e.printStackTrace();
			}
		}
	}
}
