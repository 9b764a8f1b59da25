/*
 * Persisted record (LitePal DataSupport, Java Serializable) holding four string fields and a list
 * of ModuleFunc entries. Its natural ordering compares msid as a number, so collections of modules
 * can be sorted by that code.
 */
package com.selvono.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.litepal.crud.DataSupport;

public class Module extends DataSupport implements Serializable,Comparable<Module> {

	private static final long serialVersionUID = 1L;

	//	刷新服务端系统编码
	private String mid;
	// 刷新服务端标题
	private String mtitle;
	// 刷新服务端模块树编码
	private String msid;
	// 刷新服务端业务标识
	private String mk;
	 //刷新服务端功能列表

	private List<ModuleFunc> funcs;



	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMtitle() {
		return mtitle;
	}

	public void setMtitle(String mtitle) {
		this.mtitle = mtitle;
	}

	public String getMsid() {
		return msid;
	}

	public void setMsid(String msid) {
		this.msid = msid;
	}

	public String getMk() {
		return mk;
	}

	public void setMk(String mk) {
		this.mk = mk;
	}

	public List<ModuleFunc> getFuncs() {
		return funcs;
	}

	public void setFuncs(List<ModuleFunc> funcs) {
		this.funcs = funcs;
	}

	@Override
	public int compareTo(Module another) {
		// Both msid values must be non-empty for a numeric comparison, so "9" sorts before "10",
		// unlike text order. If either is null or empty, the pair counts as equal. A non-numeric
		// msid makes parseLong throw NumberFormatException.
		if(!TextUtils.isEmpty(this.getMsid()) && !TextUtils.isEmpty(another.getMsid())){
			Long m = Long.parseLong(this.getMsid());
			Long o = Long.parseLong(another.getMsid());
			return m.compareTo(o);
		}
		return 0;
	}
}
