package com.selvono.net.library.builder;

import com.selvono.net.library.request.GetRequest;
import com.selvono.net.library.request.RequestCall;

/**
 * GET; params are appended to the url as the query string.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> implements HasParamsable {
    @Override
    public RequestCall build() {
        return new GetRequest(url, tag, params, headers, id).build();
    }
}
