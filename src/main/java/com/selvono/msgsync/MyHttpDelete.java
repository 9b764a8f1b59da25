/*
 * A DELETE request whose entity-enclosing base class lets it send a body, which HttpClient's plain
 * HttpDelete cannot carry.
 */
package com.selvono.msgsync;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTP DELETE that can carry a body.
 */
public class MyHttpDelete extends HttpEntityEnclosingRequestBase {
    public static final String METHOD_NAME = "DELETE";

    public MyHttpDelete(String url) {
        super();
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
