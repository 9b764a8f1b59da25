/*
 * Builder operations that set request parameters from a whole map or from one key-value pair.
 */
package com.selvono.net.library.builder;

import java.util.Map;

public interface HasParamsable {
	public abstract OkHttpRequestBuilder params(Map<String, String> params);

	public abstract OkHttpRequestBuilder addParams(String key, String val);
}
