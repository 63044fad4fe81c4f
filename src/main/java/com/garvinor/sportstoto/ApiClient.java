package com.garvinor.sportstoto;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls the backend: POSTs send their params form-encoded, GETs as the query string, both to the
 * base URL + endpoint. Every reply reaches the callback on the main thread: a 2xx body goes to
 * onSuccess, any other body to onError, and a call that fails goes to onError with its message.
 */
public class ApiClient {
    /**
     * The endpoint is appended to this as plain text, so the base URL has to end with "/".
     */
    private static final String DEFAULT_BASE_URL = "https://results-service.example/api/";
    /**
     * One client for every call, so all requests share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface ApiCallback {
        void onSuccess(String response);
        void onError(String error);
    }

    /**
     * The backend's address; the system property "sportstoto.api.url" points it elsewhere.
     */
    public static String getBaseUrl() {
        return System.getProperty("sportstoto.api.url", DEFAULT_BASE_URL);
    }

    public static void postRequest(String endpoint, Map<String, String> params, ApiCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        // Request.Builder.url throws IllegalArgumentException on a malformed URL. That happens on
        // the caller's thread, before any callback.
        send(new Request.Builder().url(getBaseUrl() + endpoint).post(form.build()).build(), callback);
    }

    public static void getRequest(String endpoint, Map<String, String> params, ApiCallback callback) {
        // HttpUrl.get throws IllegalArgumentException on a URL it can't parse, so a bad base URL
        // fails here and never reaches onError.
        HttpUrl.Builder url = HttpUrl.get(getBaseUrl() + endpoint).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        send(new Request.Builder().url(url.build()).build(), callback);
    }

    private static void send(Request request, ApiCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(() -> callback.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on OkHttp's thread, because string() can block on the
                // network. The main thread only gets the finished text.
                String body = response.body().string();
                boolean successful = response.isSuccessful();
                deliver(() -> {
                    if (successful) {
                        callback.onSuccess(body);
                    } else {
                        callback.onError(body);
                    }
                });
            }
        });
    }

    private static void deliver(Runnable result) {
        // Posting to the main looper lets every callback touch views directly.
        new Handler(Looper.getMainLooper()).post(result);
    }
}
