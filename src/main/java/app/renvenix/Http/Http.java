/*
 * Wraps one OkHttpClient to send GET, POST, PUT and DELETE requests built from a URL, optional
 * Header and UrlParam lists and, for the last three, a string body whose media type defaults to
 * UTF-8 JSON. Each blocking method builds the headers, appends the query parameters, runs the call
 * on the calling thread and returns the whole response body as text. Each has an Async twin that
 * does the same on a newly started thread. That thread then hands the body, the caller's id and a
 * RequestParams record of the inputs to an HttpCallback.
 */
package app.renvenix.Http;

import android.util.Log;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Http {

    /**
     * Created lazily on the first getInstance call, but the constructor is public, so callers may
     * also hold separate instances, each with its own client.
     */
    private static Http instance;

    public static Http getInstance() {
        if (instance == null) instance = new Http();
        return instance;
    }

    /**
     * Shared by every request made through this instance, so its connection pool and settings
     * apply to all of them.
     */
    private OkHttpClient client;

    public Http() {
        client = new OkHttpClient();
    }

    /**
     * Returns the already started thread so the caller can join or track it. The callback runs on
     * that background thread, not the Android main thread. If the request throws, the error is
     * logged with the URL as the tag and the callback is never called.
     */
    public Thread getAsync(HttpCallback httpCallback, String id, String url, UrlParam param, Header header) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestParams requestParams = new RequestParams();
                    requestParams.url = url;
                    // header.get() collapses repeated names into one map entry, so the recorded
                    // headers can differ from those actually sent when a name appears twice.
                    if (header != null) requestParams.headers = header.get();
                    if (param != null) requestParams.urlParams = param.get();
                    requestParams.method = "get";
                    // The RequestParams record is filled before the request is sent, so it
                    // describes the input even when the response body is empty.
                    httpCallback.onHttpResponse(id, get(url, param, header), requestParams);
                } catch (Exception e) {
                    Log.e(url, e.toString());
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Blocks until the whole body has been read, so it must not run on the Android main thread.
     * Any HTTP status, including errors, still returns the body text. Only network or parse
     * failures throw.
     */
    public String get(String url, UrlParam param, Header header) throws IOException {

        Headers.Builder headers = new Headers.Builder();

        if (header != null)
            for (Params item : header.getArray()) {
                // Entries with a null value are skipped entirely rather than sent as empty
                // headers.
                if (item.getValue() == null) continue;
                // A true flag appends, so two entries named "Accept" both go out. A false flag
                // replaces, so set("A","1") then set("A","2") sends only A: 2.
                if (item.getFlag()) headers.add(item.getKey(), item.getValue());
                else headers.set(item.getKey(), item.getValue());
            }

        Headers h = headers.build();
        // HttpUrl.parse returns null for a malformed URL, so newBuilder throws a
        // NullPointerException here; the async wrappers catch and log it.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();

        if (param != null)

            for (Params item : param.getArray()) {
                if (item.getValue() == null) continue;
                // A true flag percent-encodes the pair, so "a%26b" is sent as "a%2526b". A false
                // flag treats it as already encoded, so "a%26b" stays as is and the server reads
                // "a&b".
                if (item.getFlag()) httpUrlBuilder.addQueryParameter(item.getKey(), item.getValue());
                else httpUrlBuilder.addEncodedQueryParameter(item.getKey(), item.getValue());
            }

        // The new parameters follow any query already in the URL rather than replacing it.
        HttpUrl httpUrl = httpUrlBuilder.build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .headers(h)
                .build();

        Response response = client.newCall(request).execute();
        // string() reads the entire body into memory and closes the response.
        return response.body().string();
    }

    /**
     * The media type recorded in RequestParams is the effective one, so a null argument appears as
     * the JSON default.
     */
    public Thread postAsync(HttpCallback httpCallback, String id, String url, String content, UrlParam urlParam, Header header, String mediatype) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestParams requestParams = new RequestParams();
                    requestParams.url = url;
                    if (header != null) requestParams.headers = header.get();
                    if (urlParam != null) requestParams.urlParams = urlParam.get();
                    // The field is named json but holds the raw body whatever its media type.
                    requestParams.json = content;
                    if (mediatype == null) requestParams.mediaType = "application/json; charset=utf-8";
                    else requestParams.mediaType = mediatype;
                    requestParams.method = "post";
                    httpCallback.onHttpResponse(id, post(url, content, urlParam, header, mediatype), requestParams);
                } catch (Exception e) {
                    Log.e(url, e.toString());
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Same header and query handling as get, with the content sent as a POST body.
     */
    public String post(String url, String content, UrlParam urlParam, Header header, String mediatype) throws IOException {

        MediaType JSON = MediaType.parse(mediatype == null ? "application/json; charset=utf-8" : mediatype);

        Headers.Builder headers = new Headers.Builder();

        if (header != null)
            for (Params item : header.getArray()) {
                if (item.getValue() == null) continue;
                if (item.getFlag()) headers.add(item.getKey(), item.getValue());
                else headers.set(item.getKey(), item.getValue());
            }

        Headers h = headers.build();
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();

        if (urlParam != null)

            for (Params item : urlParam.getArray()) {
                if (item.getValue() == null) continue;
                if (item.getFlag()) httpUrlBuilder.addQueryParameter(item.getKey(), item.getValue());
                else httpUrlBuilder.addEncodedQueryParameter(item.getKey(), item.getValue());
            }

        HttpUrl httpUrl = httpUrlBuilder.build();

        Request.Builder builder = new Request.Builder().url(httpUrl).headers(h);

        // OkHttp encodes the string with the charset named in the media type, or UTF-8 if none is
        // named. The content must be non-null, and an empty string sends an empty body.
        RequestBody body = RequestBody.create(JSON, content);
        builder.post(body);

        Request request = builder.build();

        Response response = client.newCall(request).execute();
        return response.body().string();

    }

    /**
     * Identical to post except the body is sent with the PUT method.
     */
    public String put(String url, String content, UrlParam urlParam, Header header, String mediatype) throws IOException {

        MediaType JSON = MediaType.parse(mediatype == null ? "application/json; charset=utf-8" : mediatype);

        Headers.Builder headers = new Headers.Builder();

        if (header != null)
            for (Params item : header.getArray()) {
                if (item.getValue() == null) continue;
                if (item.getFlag()) headers.add(item.getKey(), item.getValue());
                else headers.set(item.getKey(), item.getValue());
            }

        Headers h = headers.build();
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();

        if (urlParam != null)

            for (Params item : urlParam.getArray()) {
                if (item.getValue() == null) continue;
                if (item.getFlag()) httpUrlBuilder.addQueryParameter(item.getKey(), item.getValue());
                else httpUrlBuilder.addEncodedQueryParameter(item.getKey(), item.getValue());
            }

        HttpUrl httpUrl = httpUrlBuilder.build();

        Request.Builder builder = new Request.Builder().url(httpUrl).headers(h);

        RequestBody body = RequestBody.create(JSON, content);
        builder.put(body);

        Request request = builder.build();

        Response response = client.newCall(request).execute();
        return response.body().string();

    }

    /**
     * Same threading, logging and RequestParams handling as postAsync, with the method recorded as
     * "put".
     */
    public Thread putAsync(HttpCallback httpCallback, String id, String url, String content, UrlParam urlParam, Header header, String mediatype) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestParams requestParams = new RequestParams();
                    requestParams.url = url;
                    if (header != null) requestParams.headers = header.get();
                    if (urlParam != null) requestParams.urlParams = urlParam.get();
                    requestParams.json = content;
                    if (mediatype == null) requestParams.mediaType = "application/json; charset=utf-8";
                    else requestParams.mediaType = mediatype;
                    requestParams.method = "put";
                    httpCallback.onHttpResponse(id, put(url, content, urlParam, header, mediatype), requestParams);
                } catch (Exception e) {
                    Log.e(url, e.toString());
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Sends the content as the body of a DELETE request, which OkHttp permits; otherwise identical
     * to post.
     */
    public String delete(String url, String content, UrlParam urlParam, Header header, String mediatype) throws IOException {

        MediaType JSON = MediaType.parse(mediatype == null ? "application/json; charset=utf-8" : mediatype);

        Headers.Builder headers = new Headers.Builder();

        if (header != null)
            for (Params item : header.getArray()) {
                if (item.getValue() == null) continue;
                if (item.getFlag()) headers.add(item.getKey(), item.getValue());
                else headers.set(item.getKey(), item.getValue());
            }

        Headers h = headers.build();
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();

        if (urlParam != null)

            for (Params item : urlParam.getArray()) {
                if (item.getValue() == null) continue;
                if (item.getFlag()) httpUrlBuilder.addQueryParameter(item.getKey(), item.getValue());
                else httpUrlBuilder.addEncodedQueryParameter(item.getKey(), item.getValue());
            }

        HttpUrl httpUrl = httpUrlBuilder.build();

        Request.Builder builder = new Request.Builder().url(httpUrl).headers(h);

        RequestBody body = RequestBody.create(JSON, content);
        builder.delete(body);

        Request request = builder.build();

        Response response = client.newCall(request).execute();
        return response.body().string();

    }

    /**
     * Same threading, logging and RequestParams handling as postAsync, with the method recorded as
     * "delete".
     */
    public Thread deleteAsync(HttpCallback httpCallback, String id, String url, String content, UrlParam urlParam, Header header, String mediatype) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestParams requestParams = new RequestParams();
                    requestParams.url = url;
                    if (header != null) requestParams.headers = header.get();
                    if (urlParam != null) requestParams.urlParams = urlParam.get();
                    requestParams.json = content;
                    if (mediatype == null) requestParams.mediaType = "application/json; charset=utf-8";
                    else requestParams.mediaType = mediatype;
                    requestParams.method = "delete";
                    httpCallback.onHttpResponse(id, delete(url, content, urlParam, header, mediatype), requestParams);
                } catch (Exception e) {
                    Log.e(url, e.toString());
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Returns a fixed two-player score record with single-quoted keys. Only the two names are
     * substituted; the rounds, histories, colours, totals and timestamps are constant.
     */
    String bowlingJson(String player1, String player2) {
        return "{'winCondition':'HIGH_SCORE','name':'Bowling','round':4,'lastSaved':1367702411696," +
                "'dateStarted':1367702378785,'players':[" +
                "{'name':'" + player1 + "','history':[10,8,6,7,8],'color':-13388315,'total':39}," +
                "{'name':'" + player2 + "','history':[6,10,5,10,10],'color':-48060,'total':41}" +
                "]}";
    }
}
