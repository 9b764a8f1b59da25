/*
 * Runs a chained sign-in for the login screen: a server-info request, then a cookie log-in, then
 * three parallel log-ins (user info, CRM, message centre). Their callbacks start a public package
 * download and a function-list fetch. Each step records its outcome in an int flag: 0 pending, 1
 * done, -1 failed. checkSuccess moves to the main screen once the user-info, CRM, package and
 * function-list flags are all 1; checkFailed shows an error whenever any flag is -1. Callbacks
 * arrive on network, AsyncTask and plain threads, so the success path is re-posted to the main
 * looper. Results land in AppContext, DataCache, PreferenceUtils and public static lists.
 */
package com.selvono.app.login.presenter;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.model.ILoginModel;
import com.selvono.app.login.model.LoginModel;
import com.selvono.app.login.view.ILoginView;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.entity.ModuleFunc;
import com.selvono.entity.WorkModule;
import com.selvono.app.other.PushMsgReceiver;
import com.selvono.msgsync.EncryptCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter implements ILoginPresenter {

	private ILoginView mLoginView;
	private ILoginModel mLoginModel;
	/**
	 * Outcome of the user-info step, and also of the server-info and cookie requests that lead to
	 * it: 0 pending, 1 done, -1 failed. The other int flags use the same scale.
	 */
	private volatile int mXsimpleLogin;
	/**
	 * Set by zipDwonloadListenner when module parsing reports its package download.
	 */
	private volatile int mPublicZipDownload;
	private volatile int mCRMLogin;
	private Thread mThread;
	private String mDeviceId;
	private String mAppVersion;
	/**
	 * Written by the message-centre callbacks; checkFailed reads it, but checkSuccess does not
	 * wait for it.
	 */
	private int mMsgCenterLogin;
	private volatile int mWorkFuncs;
	/**
	 * Makes checkSuccess's side effects run once per attempt; it is read only after checkSuccess
	 * has moved to the main thread, and login() resets it.
	 */
	private boolean mSucceeded;

	private String mPhone;
	/**
	 * Filled by saveFuncLists from the function-list response and emptied at the start of each
	 * parse; being public and static, they outlive this presenter.
	 */
	public static List<WorkModule> workmoduleLists = new ArrayList<>();
	public static List<com.selvono.entity.Module> moduleLists = new ArrayList<>();
	public static List<ModuleFunc> moduleFuncLists = new ArrayList<>();
	/**
	 * Read from the model in doLogin and sent as the modules parameter of the user-info request.
	 */
	private String mModuleFuncs;
	/**
	 * Set to true by checkSuccess when all required steps finish; this class never resets it.
	 */
	public static boolean isLogin = false;
	/**
	 * Taken from the emp object's id in the user-info response.
	 */
	public static String loginId = "";
	private boolean mLoginFailed;

	public LoginPresenter(ILoginView view) {
		mLoginView = view;
		mLoginModel = new LoginModel();
		// A user-info response with deviceType device sets clear_client. When it is set, only the
		// exit dialog is shown, and mDeviceId and mAppVersion stay null.
		boolean client = PreferenceUtils.getInstance().getBoolean("clear_client", false);
		if (client) {
			view.showExitDialog(true);
		} else {
		String userName = PreferenceUtils.getInstance().getString("save_name", "");
		String password = PreferenceUtils.getInstance().getString("save_pwd", "");
		boolean isSavePwd = PreferenceUtils.getInstance().getBoolean("is_save_account", false);
		mLoginView.initAccount(userName, password, isSavePwd);
		// The same hosts are set again in getServerInfo before each attempt.
		EncryptCenter.getInstance().setAppHost(AppContext.getInstance().getAppHost());
		EncryptCenter.getInstance().setMchlHost("https://app.crm.example/mchl/jsse/");
		mDeviceId = Util.getDevId(view.getContext());
		mAppVersion = Util.getSoftVersion();
		}
	}

	@Override
	public boolean showPullUser() {
		// Loads the saved users twice: once to fill the drop-down, once to test whether any exist.
		mLoginView.refreshPullUserAdapter(mLoginModel.loadAllUser());
		return mLoginModel.loadAllUser().size() > 0;
	}

	@Override
	public void removeLoginUser(String userName) {
		// Only the user name is supplied; the password part is empty.
		mLoginModel.removeUser(new LoginUser(userName, ""));
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void doLogin(String name, final String pwd, final boolean isSave) {
		// Both fields must be non-empty and the device must be online before any request starts.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
			mLoginView.showToast(mLoginView.getContext().getResources().getString(R.string.txt_username_not_null));
			return;
		}
		if (!Util.isNetConnect(mLoginView.getContext())) {
			mLoginView.showSetNetwork();
			return;
		}
		mLoginView.startAnimation();
		// Read now so getUserInfo can send it later in the chain.
		mModuleFuncs = mLoginModel.queryFuncs();
		getServerInfo(name, pwd, isSave);
	}

	@SuppressLint("DefaultLocale")
	private void login(final String userName, final String password, final boolean isSavePwd) {
		// Resets every flag and the success guard, so a retry starts with every step pending.
		mLoginFailed = false;
		mSucceeded = false;
		mXsimpleLogin = 0;
		mCRMLogin = 0;
		mMsgCenterLogin = 0;
		mPublicZipDownload = 0;
		mWorkFuncs = 0;
		Map<String, String> postData = new HashMap<String, String>();
		postData.put(RequestConfig.GetCookie.user.toString(), userName);
		postData.put(RequestConfig.GetCookie.password.toString(), password);
		postData.put(RequestConfig.GetCookie.remember.toString(), RequestConfig.GetCookie.remember.getValue());
		OkRequest request = OkHttpManager.request(mLoginView.getContext(), OkHttpManager.REQUEST_TYPE.post);
		request.setUrl(RequestConfig.GetCookie.url.getValue());
		request.setParams(postData);
		request.setBackAllErrMsg(true);
		// A cookie response starts the three dependent log-ins at once; each reports through its
		// own flag.
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				getUserInfo(userName, password, isSavePwd);
				loginCRM(userName, password);
				loginMsgCenter(userName, password);
			}

			@Override
			public void onError(String errorMessage) {
				// A cookie failure is counted against the user-info flag, so checkFailed shows the
				// error.
				mXsimpleLogin = -1;
				checkFailed(errorMessage);
			}
		});
	}

	@Override
	public void stopTask() {
		// Cancels by URL the server-info, cookie, user-info and CRM log-in requests; the
		// message-centre and function-list requests are not cancelled here.
		String url = AppContext.getInstance().getAppHost() + "/server/info";
		OkHttpManager.cancelTask(url);
		OkHttpManager.cancelTask(RequestConfig.GetCookie.url.getValue());
		OkHttpManager.cancelTask(RequestConfig.GetUserInfo.url.getValue());
		OkHttpManager.cancelTask("https://app.crm.example/crm-web/v1/login");
	}



	private void checkSuccess() {
		// Every completing step calls this, and only a call that finds all four flags at 1 goes
		// on. Example: user info, CRM and package are 1 but functions is still 0, so the call does
		// nothing.
		if (mXsimpleLogin == 1 && mCRMLogin == 1 && mPublicZipDownload == 1
				&& mWorkFuncs == 1
		) {
			// The posted run re-reads the flags on the main thread before acting.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				// the flags are also set on worker threads; the rest (dialogs, requests) runs on the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						checkSuccess();
					}
				});
				return;
			}
			if (mSucceeded) {
				return; // more than one thread saw the last flag set
			}
			mSucceeded = true;
			// The package download and permission request below continue after the main screen
			// opens.
			mLoginView.goMain();
			mLoginModel.downloadZip(mLoginView.getContext());
			isLogin = true;
			// Cached lists from an earlier session are dropped, so the stored permission list
			// comes only from getUserFuncPermission below; if that request fails, the key stays
			// absent.
			PreferenceUtils.getInstance().remove("user_info_permission");
			PreferenceUtils.getInstance().remove("user_add_func_list");
			getUserFuncPermission();
		}
	}

	private void checkFailed(String errorMessage) {
		// Each failing step calls this. Every call that finds a -1 stops the animation and shows a
		// toast, so two failures give two toasts.
		if (mXsimpleLogin == -1 || mCRMLogin == -1 || mMsgCenterLogin == -1 || mPublicZipDownload == -1
				|| mWorkFuncs == -1) {
			mLoginFailed = true;
			mLoginView.stopAnimation();
			mLoginView.showToast(parseErr(errorMessage));
		}
	}

	/**
	 * The message centre's log-in: its HTTP host is the one getServerInfo sets; the MQTT broker and
	 * the XMPP host come from the app's settings, by default the app host's name.
	 */
	private void loginMsgCenter(String userName, String password) {
		String host = Uri.parse(AppContext.getInstance().getAppHost()).getHost();
		PreferenceUtils settings = PreferenceUtils.getInstance();
		MsgSyncCenter center = MsgSyncCenter.getInstance(mLoginView.getContext().getApplicationContext());
		center.initConfig(EncryptCenter.getInstance().getMchlHost(), settings.getString("xmpp_host", host),
				settings.getInt("xmpp_port", 5222), userName, password,
				settings.getString("mqtt_server", "tcp://" + host + ":1883"), userName, "YOUR_APP_KEY");
		center.setMsgCallback(PubConstant.PUSH_MSG);
		center.addDwlineListener(PushMsgReceiver.DWLINE);
		// The log-in body also carries the device id read in the constructor, as imei.
		JSONObject json = new JSONObject();
		try {
			json.put("loginName", userName);
			json.put("password", password);
			json.put("imei", mDeviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		center.login(json, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject result) {
				// Success only records the flag; checkSuccess is not called from here.
				mMsgCenterLogin = 1;
			}

			@Override
			public void faild(JSONObject result) {
				mMsgCenterLogin = -1;
				// The failure's msg field becomes the toast text through parseErr.
				checkFailed(result.optString("msg"));
			}
		});
	}

	private void loginCRM(String userName, String password) {
		JSONObject body = new JSONObject();
		try {

			body.put("username", userName);
			body.put("password", password);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("content-Type", "application/json");
		String url = "https://app.crm.example/crm-web/v1/login";
		// The body is sent as a JSON string, not as form parameters.
		OkHttpManager.request(mLoginView.getContext(), OkHttpManager.REQUEST_TYPE.postString).setHeaders(headers)
				.setUrl(url).setContent(body.toString())
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.e("crm登录成功",jsonObject.toString());
						// Profile fields from data are copied into AppContext; a missing field
						// becomes an empty string through optString.
						JSONObject data = jsonObject.optJSONObject("data");
						DataCache.getInstance().put("user_info_crm", data.toString());
						AppContext.getInstance().setUserCRM_id(data.optString("staffId"));
						AppContext.getInstance().setUserCRM_post(data.optString("title"));
						AppContext.getInstance().setUserCRM_superior(data.optString("superName"));
						AppContext.getInstance().setUserCRM_dept(data.optString("mainBelongDeptName"));
						AppContext.getInstance().setUserCRM_superHeadPhotoUrl(data.optString("superHeadPhotoUrl"));
						AppContext.getInstance().setUserCRM_superName(data.optString("superName"));
						AppContext.getInstance().setUserCRM_superId(data.optString("superId"));
						AppContext.getInstance().setUserCRM_headPhotoUrl(data.optString("headPhotoUrl"));
						AppContext.getInstance().setDataScope(data.optString("dataScope"));
						String customerName = data.optString("customerName");

						PreferenceUtils.getInstance().putString("customerName", customerName);
						// checkSuccess runs before the function-list request below starts. That
						// request sets mWorkFuncs, so the login is completed by the later call
						// from saveFuncLists.
						mCRMLogin = 1;
						checkSuccess();

						getUserFuncLists();
					}

					@Override
					public void onError(String errorMessage) {
						mCRMLogin = -1;
						checkFailed(errorMessage);
					}
				});
	}

	/**
	 * Posts device, version and module data for the user. Its response feeds two threads: one for
	 * package download, one for account state.
	 */
	protected void getUserInfo(final String userName, final String password, final boolean isSavePwd) {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put(RequestConfig.GetUserInfo.key.toString(), RequestConfig.GetUserInfo.key.getValue());
		// The device id is sent as both token and imei.
		postData.put(RequestConfig.GetUserInfo.token.toString(), mDeviceId);
		postData.put(RequestConfig.GetUserInfo.imei.toString(),
				mDeviceId);
		postData.put(RequestConfig.GetUserInfo.plat.toString(), RequestConfig.GetUserInfo.plat.getValue());
		postData.put(RequestConfig.GetUserInfo.ver.toString(), mAppVersion);
		postData.put(RequestConfig.GetUserInfo.tname.toString(), RequestConfig.GetUserInfo.tname.getValue());
		postData.put(RequestConfig.GetUserInfo.vtype.toString(), RequestConfig.GetUserInfo.vtype.getValue());
		postData.put(RequestConfig.GetUserInfo.phone.toString(), "");
		postData.put(RequestConfig.GetUserInfo.from.toString(), RequestConfig.GetUserInfo.from.getValue());
		postData.put(RequestConfig.GetUserInfo.login.toString(), userName);
		postData.put(RequestConfig.GetUserInfo.modules.toString(), mModuleFuncs);
		OkRequest request = OkHttpManager.request(mLoginView.getContext(), OkHttpManager.REQUEST_TYPE.post);
		request.setUrl(RequestConfig.GetUserInfo.url.getValue());
		request.setParams(postData);
			request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(final JSONObject jsonObject) {
				Log.e("OkRequest", "getUserInfo:"+jsonObject);
				// The password is stored with the user only when saving was requested.
				mLoginModel.saveUser(new LoginUser(userName, isSavePwd ? password : ""));
				// 新开线程解析数据
				new Thread() {
					@Override
					public void run() {
						mLoginModel.initModuleFuncs(jsonObject, zipDwonloadListenner);
					}
				}.start();
				 // This second thread handles deviceType. Only its last branch sets mXsimpleLogin,
				 // so the device and account cases leave the attempt pending.
				 mThread = new Thread() {
					@Override
					public void run() {
						String deviceType = jsonObject.optString("deviceType");
						if (deviceType.equals("device")) {
							// Wipes the local database, preferences and cached files. clear_client
							// is written after the clear so that it survives, and the next
							// constructor shows the exit dialog.
							DbOpenHelper.getInstance(mLoginView.getContext()).removeDB();
							PreferenceUtils.getInstance().clear();
							FilePathUtils.deleteAllCacel();
							PreferenceUtils.getInstance().putBoolen("clear_client", true);
							mLoginView.showExitDialog(true);
						} else {
							// These account states show the exit dialog without wiping any data.
							if (deviceType.equals("dodelete") || deviceType.equals("account") || deviceType.equals("isdelete"))
								mLoginView.showExitDialog(false);
							else {
								// Any exception while reading emp or roles, such as a missing
								// object, is caught here, and the flag below is still set.
								try {
									// 保存用户信息
									JSONObject userInfo = jsonObject.optJSONObject("emp");
									String companyName = userInfo.optString("companyName");
									PreferenceUtils.getInstance().putString("companyName",companyName);
									JSONArray userInfo_roles = jsonObject.optJSONArray("roles");
									loginId = userInfo.optString("id");
									User user = UserManager.getInstance(mLoginView.getContext())
											.getUserById(loginId);
									user.setName(userInfo.optString("userName", "").trim());
									String role = "";
									// Only the first role's name is kept; an empty array gives an
									// empty role.
									if (userInfo_roles.length() > 0) {
										role = userInfo_roles.optJSONObject(0).optString("roleName");
									}
									user.mail = userInfo.optString("email");
									user.imgUrl = userInfo.optString("imageAddress");
									user.phone = userInfo.optString("phone");
									user.telPhone = userInfo.optString("telephone");
									UserManager.getInstance(mLoginView.getContext()).saveUser(user);
									AppContext.getInstance().setUserIconImage(user.imgUrl);
									AppContext.getInstance().setUserName(user.getName());
									AppContext.getInstance().setUserRole(role);
									AppContext.getInstance().setUserId(loginId);
									AppContext.getInstance().setUserEmail(userInfo.optString("email"));
									AppContext.getInstance().setUserPhone(userInfo.optString("phone"));
									DataCache.getInstance().put("user_info", userInfo.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
								DataCache.getInstance().put("update_url", jsonObject.optString("url", ""));
								DataCache.getInstance().put("Update_vf", jsonObject.optString("vf", ""));
								PreferenceUtils.getInstance().putBoolen("isOutLogin", true);
								// Set after the profile is stored. checkSuccess is called from
								// this worker thread, so it re-posts to the main looper.
								mXsimpleLogin = 1;

								checkSuccess();
								// Account preferences are written after the flag, so they are
								// saved even when this call completed the login. Unchecking save
								// removes the stored password.
								PreferenceUtils.getInstance().putBoolen("is_save_account", isSavePwd);
								PreferenceUtils.getInstance().putString("save_name", userName);
								if (isSavePwd)
									PreferenceUtils.getInstance().putString("save_pwd", password);
								else
									PreferenceUtils.getInstance().remove("save_pwd");
							}
						}
					}
				};
				mThread.start();
			}

			@Override
			public void onError(String errorMessage) {
				mXsimpleLogin = -1;
				checkFailed(errorMessage);
			}
		});
	}

	/**
	 * Sends the same user-info request with an empty modules array and no imei. The raw response
	 * is stored as register_user_info, and errors are ignored.
	 */
	protected void getUserInfoNull(final String userName, final String password, final boolean isSavePwd) {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put(RequestConfig.GetUserInfo.key.toString(), RequestConfig.GetUserInfo.key.getValue());
		postData.put(RequestConfig.GetUserInfo.token.toString(), mDeviceId);
		postData.put(RequestConfig.GetUserInfo.plat.toString(), RequestConfig.GetUserInfo.plat.getValue());
		postData.put(RequestConfig.GetUserInfo.ver.toString(), mAppVersion);
		postData.put(RequestConfig.GetUserInfo.tname.toString(), RequestConfig.GetUserInfo.tname.getValue());
		postData.put(RequestConfig.GetUserInfo.vtype.toString(), RequestConfig.GetUserInfo.vtype.getValue());
		postData.put(RequestConfig.GetUserInfo.phone.toString(), "");
		postData.put(RequestConfig.GetUserInfo.from.toString(), RequestConfig.GetUserInfo.from.getValue());
		postData.put(RequestConfig.GetUserInfo.login.toString(), userName);
		postData.put(RequestConfig.GetUserInfo.modules.toString(), new JSONArray().toString());
		OkRequest request = OkHttpManager.request(mLoginView.getContext(), OkHttpManager.REQUEST_TYPE.post);
		request.setUrl(RequestConfig.GetUserInfo.url.getValue());
		request.setParams(postData);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Log.e("crm", "getUserInfoNull:"+jsonObject);
				PreferenceUtils.getInstance().putString("register_user_info",jsonObject.toString());

			}

			@Override
			public void onError(String errorMessage) {
			}
		});
	}

	/**
	 * Fetches the app's modules and functions; a failure marks mWorkFuncs -1, and a response is
	 * parsed by saveFuncLists.
	 */
	private void getUserFuncLists() {
		String url = "https://app.crm.example/crm-web/v1/menus/getAppModuleAndFunctionList";
		OkRequest request = OkHttpManager.request(mLoginView.getContext(), OkHttpManager.REQUEST_TYPE.get);
		request.setUrl(url);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				saveFuncLists(jsonObject);
			}

			@Override
			public void onError(String errorMessage) {
				mWorkFuncs = -1;
				checkFailed(errorMessage);
			}
		});
	}

	private void saveFuncLists(final JSONObject jsonObject) {
		// Parsing runs off the main thread; onPostExecute then sets the flag on the main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... param) {
				try {
					// The shared static lists are emptied first, so afterwards they hold only this
					// response.
					workmoduleLists.clear();
					moduleLists.clear();
					moduleFuncLists.clear();
					if (null != jsonObject) {
						JSONObject data = jsonObject.optJSONObject("data");
						if (null != data) {
							JSONArray moduleListArr = data.optJSONArray("moduleList");
							if (null != moduleListArr) {
								int length = moduleListArr.length();
								for (int i = 0; i < length; i++) {
									JSONObject moduleJson = moduleListArr.optJSONObject(i);
									if (null != moduleJson) {
										com.selvono.entity.Module module = new com.selvono.entity.Module();
										module.setMsid(moduleJson.optString("sortIndex"));
										module.setMtitle(moduleJson.optString("name"));
										JSONArray funcListArr = moduleJson.optJSONArray("functionList");
										// A module without a functionList array is skipped.
										// Example: of two modules, if one lacks the array,
										// moduleLists ends with one entry.
										if (null != funcListArr) {
											int funcLength = funcListArr.length();
											List<ModuleFunc> functionLists = new ArrayList<>();
											for (int j = 0; j < funcLength; j++) {
												JSONObject funcJson = funcListArr.optJSONObject(j);
												if (null != funcJson) {
													ModuleFunc function = new ModuleFunc();
													function.setFsid(funcJson.optString("sortIndex"));
													// The icon field is appended to a fixed icon path to
													// form the full address.
													String icon = "https://app.crm.example/uf/functionIcon/"+funcJson.optString("icon");
													function.setIcon(icon);
													function.setFid(funcJson.optString("id"));
													function.setTitle(funcJson.optString("name"));
													function.setKey(funcJson.optString("code"));
                                                    String url = funcJson.optString("url");
													// An empty url or a lone slash leaves the function's
													// url unset.
													if (!TextUtils.isEmpty(url) && !"/".equals(url)){
														function.setUrl(url);
													}

													// contains relies on ModuleFunc's equals. A repeated
													// function is added once within its module and once
													// to the flat list.
													if (!functionLists.contains(function))
														functionLists.add(function);
													if (!moduleFuncLists.contains(function))
														moduleFuncLists.add(function);
												}
											}
											module.setFuncs(functionLists);
											if (!moduleLists.contains(module))
												moduleLists.add(module);
										}
									}
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// The result is not read. Any parse exception is swallowed, so the flag below is
				// set even if the lists stay empty.
				return "Y";
			}

			@Override
			protected void onPostExecute(String result) {
				mWorkFuncs = 1;
				checkSuccess();
			}
		}.execute();
	}

	/**
	 * Runs after success and stores the raw response under user_info_permission, which
	 * checkSuccess has just cleared.
	 */
	private void getUserFuncPermission() {
		String url = "https://app.crm.example/crm-web/v1/menus/getAppFunctionAndButtonList";
		OkRequest request = OkHttpManager.request(mLoginView.getContext(), OkHttpManager.REQUEST_TYPE.get);
		request.setUrl(url);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				PreferenceUtils.getInstance().putString("user_info_permission",jsonObject.toString());

			}

			@Override
			public void onError(String errorMessage) {
			}
		});
	}

	/**
	 * Follows the same pattern but shows a loading indicator; the response goes under
	 * user_add_func_list, the other key checkSuccess clears.
	 */
	private void getUserAddFuncList() {
		String url = "https://app.crm.example/crm-web/v1/menus/getFunctionListHasAddButton";
		OkRequest request = OkHttpManager.request(mLoginView.getContext(), OkHttpManager.REQUEST_TYPE.get);
		request.setUrl(url);
		request.setShowLoading(true);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				PreferenceUtils.getInstance().putString("user_add_func_list", jsonObject.toString());
			}

			@Override
			public void onError(String errorMessage) {
			}
		});
	}

	/**
	 * Callback through which module parsing reports whether the public package download worked.
	 */
	public interface PublicZipDwonloadListenner {
		void callBack(boolean isSuccess);
	}

	/**
	 * Maps the download result onto mPublicZipDownload and runs the matching success or failure
	 * check.
	 */
	private PublicZipDwonloadListenner zipDwonloadListenner = new PublicZipDwonloadListenner() {
		@Override
		public void callBack(boolean isSuccess) {
			if (isSuccess) {
				mPublicZipDownload = 1;
				checkSuccess();
			} else {
				mPublicZipDownload = -1;
				checkFailed(mLoginView.getContext().getResources().getString(R.string.public_package_download_failed));
			}
		}
	};

	/**
	 * 服务器信息
	 *
	 */
	private void getServerInfo(final String userName, final String password, final boolean isSavePwd) {
		// Hosts are reset from the current app host before each attempt.
		EncryptCenter.getInstance().setAppHost(AppContext.getInstance().getAppHost());
		EncryptCenter.getInstance().setMchlHost("https://app.crm.example/mchl/jsse/");
		Map<String, String> header = new HashMap<String, String>();
		// Identifies the device and the app to the server-info endpoint.
		header.put("X-xSimple-IMEI", mDeviceId);
		header.put("X-xSimple-AppKey", "YOUR_APP_KEY");
		header.put("X-xSimple-AppTopEM", "['AEM']");
		String url = AppContext.getInstance().getAppHost() + "/server/info";
		OkHttpManager.request(mLoginView.getContext(), OkHttpManager.REQUEST_TYPE.get).setHeaders(header).setUrl(url)
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// The EM field, or an empty string when absent, is kept as the server
						// version for the encryption layer.
						String version = jsonObject.optString("EM", "");
						EncryptCenter.getInstance().setCurrentServerVersionn(version);
						// The user name is lowercased in the default locale before logging in; for
						// example, Alice becomes alice.
						login(userName.toLowerCase(), password, isSavePwd);
					}

					@Override
					public void onError(String errorMessage) {
						// A server-info failure is reported under the user-info flag.
						mXsimpleLogin = -1;
						checkFailed(errorMessage);
					}
				});
	}

	private String parseErr(String errorMessage) {
		try {
			if (!TextUtils.isEmpty(errorMessage)) {
				// If the text is JSON with errorMessage and errorCode, three codes map to local
				// strings and any other code keeps the server's message. Example: errorCode
				// disabled gives the user-disabled text.
				JSONObject jsonObject = new JSONObject(errorMessage);
				errorMessage = jsonObject.getString("errorMessage");
				// If errorCode is missing, getString throws after errorMessage has been extracted,
				// so the extracted text is returned.
				String errorType = jsonObject.getString("errorCode");
				if ("unknown".equals(errorType)) {
					errorMessage = mLoginView.getContext().getResources().getString(R.string.user_does_not_exist);
				} else if ("disabled".equals(errorType)) {
					errorMessage = mLoginView.getContext().getResources().getString(R.string.user_has_been_disabled);
				} else if ("authentication".equals(errorType)) {
					errorMessage = mLoginView.getContext().getResources().getString(R.string.user_or_password_error);
				}

			}
		} catch (Exception e) {
			// A non-JSON message lands here and is returned as received; empty or null input skips
			// parsing.
			e.printStackTrace();
		}
		return errorMessage;
	}
}
