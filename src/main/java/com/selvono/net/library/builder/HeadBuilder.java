/*
 * Builds a HEAD request call from the URL, tag, parameters, headers and id gathered by the GET
 * builder.
 */
package com.selvono.net.library.builder;

import com.selvono.net.library.request.OtherRequest;
import com.selvono.net.library.request.RequestCall;

public class HeadBuilder extends GetBuilder {
	@Override
	public RequestCall build() {
		return new OtherRequest(null, null, "HEAD", url, tag, params, headers, id).build();
	}
}
