package com.selvono.app.login.model;

import android.content.Context;

import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.presenter.LoginPresenter;

import java.util.List;

import org.json.JSONObject;

/**
 * 登录页模型接口
 */

public interface ILoginModel {

	/**
	 * 保存当前登录用户
	 * @param user
	 */
	public void saveUser(LoginUser user);
	
	/**
	 * 查询本地数据库所有账号
	 * @return
	 */
	public List<LoginUser> loadAllUser();
	
	/**
	 * 移除一个已登录过的账号
	 */
	public void removeUser(LoginUser user);
	
	/**
	 * 查询本地缓存的所有模块及功能
	 * @return
	 */
	public String queryFuncs();
	
	/**
	 * 登录返回模块和功能数据，保存到数据库
	 */
	public void initModuleFuncs(JSONObject retEntity,LoginPresenter.PublicZipDwonloadListenner zipDwonloadListenner);
	
	/**
	 * 获取本地资源包
	 */
	public void downloadZip(Context context);
}
