// Stand-in for okhttputils' Callback (com.zhy.http.okhttp.callback), which no registry serves:
// the members that the app's requests implement, called by OkHttpUtils below.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Unlike okhttputils' Callback, this stub has no onBefore, onAfter or inProgress hooks, so none of
 * them are called.
 */
public abstract class Callback<T> {

    /** Runs on okhttp's worker thread with the successful HTTP response. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** Runs on the main thread when the request or the parsing fails. */
    public abstract void onError(Call call, Exception e, int id);

    /** Runs on the main thread with what parseNetworkResponse returned. */
    public abstract void onResponse(T response, int id);
}
