/*
 * Sends form-encoded HTTP requests through one shared OkHttp client and hands results back through
 * small listener interfaces. getJson turns a parameter map holding "module" and "method" into a
 * URL path under a fixed host, strips those two keys and posts the rest. executeJson parses the
 * body into a JSONObject, while getStreamWithHeaders hands over the raw body stream. Every request
 * carries headers built from the static securityKey, and a successful response can replace that
 * key through readSecurityHeader, so the key is state shared by all calls. Callbacks run on OkHttp
 * worker threads; getJsonOnMain re-posts them to an Activity's UI thread.
 */
package org.zenvevex.neshan.tools.net;

import android.app.Activity;
import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.util.StringUtils;

@Deprecated
public class ApiClient {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every request so connections and threads are pooled; reads time out after 30
     * seconds and connects after 20.
     */
    private static final OkHttpClient HTTP_CLIENT =
            new OkHttpClient()
                    .newBuilder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .build();
    /**
     * Read by buildHeaders for each request and replaced by readSecurityHeader after a successful
     * response that carries the key header; it stays 0 until then.
     */
    public static int securityKey = 0;
    /**
     * Sent as the "uuid" header on every request; nothing in this class assigns it.
     */
    public static String deviceUuid = null;
    private static final String MAP_HOST_API = "http://api.example/";

    /**
     * Always sent as a POST despite the name; when StringUtils.isUrlAllowed rejects the host,
     * nothing is sent and neither listener is called.
     */
    public static void getJson(final Map<String, String> bundle, final ResponseListener<JSONObject> listener, final ErrorListener errorListener) {
        // Java evaluates arguments left to right, so buildUrl reads module and method before
        // removeModuleParams deletes them from the caller's map.
        if (StringUtils.isUrlAllowed(MAP_HOST_API))
            postJson(buildUrl(MAP_HOST_API, bundle), removeModuleParams(bundle), listener, errorListener);
    }

    protected static String buildUrl(String baseUrl, Map<String, String> bundle) {
        if (bundle != null && bundle.containsKey("module") && bundle.containsKey("method")) {
            return baseUrl + bundle.get("module") + "/" + bundle.get("method");
        } else {
            return baseUrl;
        }
    }

    /**
     * Mutates and returns the same map, so the caller's map loses both keys; a null map passes
     * straight through.
     */
    protected static Map<String, String> removeModuleParams(Map<String, String> bundle) {
        if (bundle != null) {
            bundle.remove("module");
            bundle.remove("method");
        }
        return bundle;
    }

    /**
     * Wraps both listeners so they run through runOnUiThread on the given activity. A null
     * errorListener drops errors, while listener is called without a check and so must be
     * non-null.
     */
    public static void getJsonOnMain(final Activity activity, Map<String, String> bundle, final ResponseListener<JSONObject> listener, final ErrorListener errorListener) {
        getJson(bundle, new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                deliverOnMain(response);
            }

            public void deliverOnMain(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(response);
                    }
                });
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(final Exception error) {
                if (errorListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorListener.onErrorResponse(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the map as a form body; the callbacks arrive on an OkHttp thread.
     */
    public static void putJson(String url, Map<String, String> bundle, ResponseListener<JSONObject> listener, ErrorListener errorListener) {
        executeJson(HttpMethod.PUT, url, bundle, listener, errorListener);
    }


    public static void postJson(String url, Map<String, String> bundle, final ResponseListener<JSONObject> listener, final ErrorListener errorListener) {
        executeJson(HttpMethod.POST, url, bundle, listener, errorListener);
    }

    /**
     * Same as getStreamWithHeaders with no extra headers.
     */
    public static void getStream(HttpMethod httpMethod, String url, Map<String, String> parameters, ResponseListener<InputStream> listener, ErrorListener errorListener) {
        getStreamWithHeaders(httpMethod, null, url, parameters, listener, errorListener);
    }

    /**
     * Unlike getJson, the caller supplies the base URL, but module and method still become path
     * segments and are removed from parameters.
     */
    public static void getStreamWithHeaders(HttpMethod httpMethod, Map<String, String> headers, String url, Map<String, String> parameters, final ResponseListener<InputStream> listener, final ErrorListener errorListener) {
        enqueueRequestWithHeaders(httpMethod, buildUrl(url, parameters), headers, removeModuleParams(parameters), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (errorListener != null)
                    errorListener.onErrorResponse(e);
                else
                    e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only 2xx responses update the security key and reach the listener.
                if (response.isSuccessful()) {
                    readSecurityHeader(response.headers());
                    if (listener != null) {
                        // The stream is closed as soon as listener.onResponse returns, so the
                        // listener must read everything it needs before returning.
                        InputStream inputStream = response.body().byteStream();
                        try {
                            listener.onResponse(inputStream);
                        } finally {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // With no listener the response is closed here so its connection is
                        // released.
                        response.close();
                    }
                } else {
                    response.close();
                    // A non-2xx response is reported through the same error path as a network
                    // failure, with the request URL in the message.
                    onFailure(call, new IOException("response not success:" + response.request().url()));
                }
            }
        });
    }


    private static void executeJson(HttpMethod httpMethod, String url, Map<String, String> bundle, final ResponseListener<JSONObject> listener, final ErrorListener errorListener) {
        enqueueRequest(httpMethod, url, bundle, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (errorListener != null)
                    errorListener.onErrorResponse(e);
                else
                    e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    readSecurityHeader(response.headers());
                    String resp = null;
                    try {
                        // string() reads the whole body into memory and closes it.
                        resp = response.body().string();
                        if (listener != null)
                            listener.onResponse(new JSONObject(resp));
                    } catch (JSONException e) {
                        // A body that is not a JSON object reaches the error listener as an
                        // IOException wrapping the JSONException, and the raw body is logged.
                        onFailure(call, new IOException("can not convert json", e));
                        Log.e("ApiClient", "onResponse: " + response.request() + "\n" + resp);
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("response not success:" + response.request().url()));
                }
            }
        });
    }

    private static void enqueueRequest(ApiClient.HttpMethod httpMethod, String url, Map<String, String> bundle, Callback callBack) {
        enqueueRequestWithHeaders(httpMethod, url, null, bundle, callBack);
    }

    /**
     * The form body is built for every method but used only by POST and PUT; GET moves the same
     * parameters into the query string instead.
     */
    private static void enqueueRequestWithHeaders(ApiClient.HttpMethod httpMethod, String url, Map<String, String> headers, Map<String, String> bundle, Callback callBack) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (bundle != null) {
            for (Map.Entry<String, String> entry : bundle.entrySet()) {
                formBodyBuilder.add(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder requestBuilder = new Request.Builder().url(url);
        // headers() replaces the builder's whole header set, so it has to run before the addHeader
        // loop; caller headers are added on top, and a repeated name ends up with both values.
        requestBuilder.headers(Headers.of(buildHeaders()));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet())
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        if (httpMethod == HttpMethod.GET) {
            // A GET has no body, so the parameters go into the query.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            if (bundle != null) {
                for (Map.Entry<String, String> entry : bundle.entrySet())
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            // Replaces the URL set earlier with one that carries the query parameters.
            requestBuilder.url(urlBuilder.build()).get();
        } else if (httpMethod == HttpMethod.POST)
            requestBuilder.post(formBodyBuilder.build());
        else if (httpMethod == HttpMethod.PUT)
            requestBuilder.put(formBodyBuilder.build());

        final Request request = requestBuilder.build();
        // enqueue returns at once; the callback later runs on OkHttp's dispatcher thread.
        HTTP_CLIENT.newCall(request).enqueue(callBack);
    }

    // signs each request with the key last received from the server
    private static Map<String, String> buildHeaders() {
        Map<String, String> header = new HashMap<>();
        // The millisecond count is divided as a long, so the fraction of a second is dropped
        // before it widens to double.
        double d = Calendar.getInstance().getTimeInMillis() / 1000;
        d += Math.random() * 1000;
        // The String on the left makes this a concatenation, so the time string is the text of d
        // followed by the text of a second random number.
        String time = String.valueOf(d) + Math.random() * 30544;

        // The header joins the encoded signature, the time string and the raw key with hyphens, so
        // each request sends a different value.
        String sign = signPayload(securityKey, time) + "-" + time + "-" + securityKey;
        header.put("RIS-Content-Validator", sign);
        header.put("uuid", deviceUuid);
        // A fresh random number on every call, unrelated to the signature.
        header.put("RIS-Security", String.valueOf(Math.random() * 30544));

        return header;
    }

    private static String signPayload(int key, String time) {
        // The key is XORed with a constant and appended after the time string and fixed text
        // before StringUtils.encode is applied.
        return StringUtils.encode(time + "mj" + (key ^ 30544));
    }

    public static void readSecurityHeader(Headers headers) {
        if (headers != null) {
            String headerValue;
            headerValue = headers.get("X-RIS-Sec");
            if (headerValue != null) {
                // Integer.valueOf throws NumberFormatException when the header value is not a
                // decimal integer.
                securityKey = Integer.valueOf(headerValue);
            }
        }
    }

    public interface ResponseListener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(Exception error);
    }

    public enum HttpMethod {
        POST, PUT, GET
    }

}
