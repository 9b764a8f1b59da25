/*
 * Callback contract for requests that answer with a JSON object or an error string.
 */
package com.selvono.net;

import org.json.JSONObject;

public interface NetCallbckListenner {
    void onError(String error);

    void onResponse(JSONObject response);
}
