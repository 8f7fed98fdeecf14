/*
 * Stand-in for okhttputils' StringCallback (see OkHttpUtils): the response body as text.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback {

    /** Runs on a network thread; the body of any response, whatever its code. */
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
