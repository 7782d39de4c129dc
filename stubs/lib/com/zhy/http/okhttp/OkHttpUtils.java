// Stand-in for okhttputils' OkHttpUtils (com.zhy.http.okhttp), which no registry serves: the
// postString().url().content().mediaType().build().execute(callback) chain that the app calls,
// on the real okhttp3.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds a string-body POST, enqueues it on one shared okhttp client and posts the parsed result
 * or the error to the main thread, without the onBefore and onAfter callbacks that okhttputils
 * runs around a request.
 */
public final class OkHttpUtils {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private OkHttpUtils() {
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    /** Collects a POST request whose body is a string. */
    public static final class PostStringBuilder {
        private String url;
        private String content;
        private MediaType mediaType;

        public PostStringBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostStringBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PostStringBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public RequestCall build() {
            // A media type left unset stays null here, so the body goes out with no content type,
            // whereas okhttputils falls back to plain text.
            RequestBody body = RequestBody.create(mediaType, content);
            return new RequestCall(new Request.Builder().url(url).post(body).build());
        }
    }

    /**
     * Runs the request on okhttp's worker. The callback parses the response there; its result or
     * the failure is handed to the main thread.
     */
    public static final class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public <T> void execute(final Callback<T> callback) {
            final int id = 0;
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(mainHandler, callback, call, e, id);
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " " + response.message());
                        }
                        final T result = callback.parseNetworkResponse(response, id);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result, id);
                            }
                        });
                    } catch (Exception e) {
                        postError(mainHandler, callback, call, e, id);
                    } finally {
                        response.close();
                    }
                }
            });
        }

        private static void postError(Handler handler, final Callback<?> callback, final Call call,
                                      final Exception e, final int id) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(call, e, id);
                }
            });
        }
    }
}
