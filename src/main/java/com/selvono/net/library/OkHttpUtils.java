/*
 * Wraps one shared OkHttpClient in a lazily made singleton, hands out fresh request builders, and
 * runs each RequestCall asynchronously, posting every result to a main-thread Handler. initClient
 * or getInstance must run before execute or cancelTag, since both use the stored client. setClient
 * adds SESSION_INTERCEPTOR to whatever client it stores, and that interceptor feeds each network
 * response's cookies into saveSession. saveSession keeps two name-to-value maps and rebuilds
 * mSession or xWebLoginSession from them; readers need no lock because those fields are volatile
 * and replaced whole.
 */
package com.selvono.net.library;

import android.os.Handler;
import android.os.Looper;

import com.selvono.net.library.builder.GetBuilder;
import com.selvono.net.library.builder.OtherRequestBuilder;
import com.selvono.net.library.builder.PostFileBuilder;
import com.selvono.net.library.builder.PostFormBuilder;
import com.selvono.net.library.builder.PostStringBuilder;
import com.selvono.net.library.callback.Callback;
import com.selvono.net.library.cookie.CookieJarImpl;
import com.selvono.net.library.cookie.store.PersistentCookieStore;
import com.selvono.net.library.request.RequestCall;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Entry point of the request library: holds the shared OkHttpClient, hands out the request
 * builders, runs calls asynchronously and delivers every callback on the main thread.
 */
public class OkHttpUtils {
    /**
     * Used for both the connect and the read timeout of the default client built in setClient.
     */
    public static final long DEFAULT_MILLISECONDS = 10000L;

    /**
     * Records the cookies of every network response (redirect hops included), so the sessions
     * below are known whichever cookie jar the client has.
     */
    private static final Interceptor SESSION_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            // The null check guards responses that arrive before the singleton is assigned.
            // Parsing against this hop's request url ties each redirect's Set-Cookie headers to
            // the url that sent them.
            if (mInstance != null) {
                mInstance.saveSession(response.request().url(), Cookie.parseAll(response.request().url(), response.headers()));
            }
            return response;
        }
    };

    /**
     * Written only under the class lock in initClient; volatile so the interceptor sees a fully
     * built instance without taking that lock.
     */
    private static volatile OkHttpUtils mInstance;

    private volatile OkHttpClient mOkHttpClient;
    private Handler mDelivery;
    /**
     * LinkedHashMap keeps first-set order, so the header string built in saveSession lists cookies
     * in the order they were first received. Each map also serves as its own lock.
     */
    private final Map<String, String> mSessionCookies = new LinkedHashMap<>();
    private final Map<String, String> mXWebCookies = new LinkedHashMap<>();

    /**
     * Cookie header value ("name=value; name2=value2") of the cookies set by hosts other than
     * crm-web, e.g. the app login.
     */
    public volatile String mSession;
    /**
     * Cookie header value of the cookies set by crm-web responses.
     */
    public volatile String xWebLoginSession;

    private OkHttpUtils(OkHttpClient okHttpClient) {
        setClient(okHttpClient);
    }

    /**
     * The first call builds the singleton; each later call swaps its client, except that a null
     * argument leaves an existing client alone (see setClient).
     */
    public static OkHttpUtils initClient(OkHttpClient okHttpClient) {
        synchronized (OkHttpUtils.class) {
            if (mInstance == null) {
                mInstance = new OkHttpUtils(okHttpClient);
            } else {
                mInstance.setClient(okHttpClient);
            }
        }
        return mInstance;
    }

    /**
     * Without initClient a default client is made: 10 s timeouts and an in-memory cookie jar.
     */
    public static OkHttpUtils getInstance() {
        // Because null keeps an existing client, this never undoes a client already given to
        // initClient.
        return initClient(null);
    }

    private void setClient(OkHttpClient client) {
        if (client == null) {
            if (mOkHttpClient != null) {
                return;
            }
            client = new OkHttpClient.Builder()
                    .cookieJar(new CookieJarImpl(new PersistentCookieStore(null)))
                    .connectTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                    .readTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                    .build();
        }
        // List.contains compares against the single static interceptor, so handing back a client
        // from getOkHttpClient does not add it twice. newBuilder copies the client's settings, so
        // the stored client is not the same object the caller passed in.
        if (!client.networkInterceptors().contains(SESSION_INTERCEPTOR)) {
            client = client.newBuilder().addNetworkInterceptor(SESSION_INTERCEPTOR).build();
        }
        mOkHttpClient = client;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * A handler on the main looper (made again if the main looper was replaced, as in tests).
     */
    public synchronized Handler getDelivery() {
        Looper main = Looper.getMainLooper();
        if (mDelivery == null || mDelivery.getLooper() != main) {
            mDelivery = new Handler(main);
        }
        return mDelivery;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static PostFileBuilder postFile() {
        return new PostFileBuilder();
    }

    public static OtherRequestBuilder put() {
        return new OtherRequestBuilder("PUT");
    }

    public static OtherRequestBuilder delete() {
        return new OtherRequestBuilder("DELETE");
    }

    /**
     * Enqueues the call. onBefore, inProgress, onError and onResponse all run on the main
     * thread. A non-2xx reply fails with an IOException whose message is the response body,
     * or "HTTP <code>" when the body is empty.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(final RequestCall requestCall, final Callback callback) {
        // The id is read before building so it can still be passed to onError if buildCall throws.
        final int id = requestCall.getOkHttpRequest().getId();
        final Call call;
        // Building can throw, for example the IllegalArgumentException for a null url in
        // generateRequest. The callback then gets onError with a null call, and onBefore never
        // runs.
        try {
            call = requestCall.buildCall();
        } catch (Exception e) {
            sendFailResultCallback(null, e, callback, id);
            return;
        }
        final Request request = call.request();
        // onBefore is posted before the call is enqueued, and the Handler runs posts in order, so
        // it runs ahead of this call's onError or onResponse.
        getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(request, id);
            }
        });
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailResultCallback(call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A call cancelled through cancelTag can still reach onResponse. It is
                    // reported as an error with the message "Canceled", so callers see a single
                    // failure path.
                    if (call.isCanceled()) {
                        sendFailResultCallback(call, new IOException("Canceled"), callback, id);
                        return;
                    }
                    if (!response.isSuccessful()) {
                        // The body is read whole here, on the network thread. Example: a 404 whose
                        // body is "not found" fails with "not found"; a 500 with an empty or
                        // whitespace-only body fails with "HTTP 500".
                        String body = response.body() == null ? "" : response.body().string();
                        String msg = body.trim().length() > 0 ? body : "HTTP " + response.code();
                        sendFailResultCallback(call, new IOException(msg), callback, id);
                        return;
                    }
                    // Any exception from parsing, including one from reading the body, goes to
                    // onError through the catch below.
                    Object o = callback.parseNetworkResponse(response, id);
                    sendSuccessResultCallback(o, callback, id);
                } catch (Exception e) {
                    sendFailResultCallback(call, e, callback, id);
                } finally {
                    // The body is closed on every path, including after a parse that already
                    // consumed it, so the connection is released even when the callback reads
                    // nothing.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private void sendFailResultCallback(final Call call, final Exception e, final Callback callback, final int id) {
        getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void sendSuccessResultCallback(final Object object, final Callback callback, final int id) {
        getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(object, id);
            }
        });
    }

    /**
     * Cancels every queued or running call whose request tag equals tag.
     */
    public void cancelTag(Object tag) {
        // Without this early return, tag.equals would throw on a null tag.
        if (tag == null) {
            return;
        }
        // The dispatcher keeps queued and running calls in separate lists, so both are scanned.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private void saveSession(HttpUrl url, List<Cookie> cookies) {
        if (cookies.isEmpty()) {
            return;
        }
        // The group is chosen by substring match on the whole url, path and query included, not
        // just the host.
        boolean xWeb = url.toString().contains("crm-web");
        Map<String, String> map = xWeb ? mXWebCookies : mSessionCookies;
        synchronized (map) {
            for (Cookie cookie : cookies) {
                // A server deletes a cookie by sending it already expired, so its name is dropped.
                // Keys are names alone, so same-named cookies from different paths or domains in
                // one group overwrite each other.
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    map.remove(cookie.name());
                } else {
                    map.put(cookie.name(), cookie.value());
                }
            }
            StringBuilder sb = new StringBuilder();
            // Example: {JSESSIONID=a, token=b} gives "JSESSIONID=a; token=b". Updating an existing
            // name keeps its place in the order.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
            // An emptied group yields null rather than an empty string, so a null field means no
            // cookie is held.
            String value = sb.length() > 0 ? sb.toString() : null;
            if (xWeb) {
                xWebLoginSession = value;
            } else {
                mSession = value;
            }
        }
    }
}
