/*
 * Sends every request as a blocking POST through one shared OkHttpClient and returns the response
 * body as text. post sends the JSON as the body, and postFile builds a multipart form with the
 * JSON and the file. Both go through execute, which adds the sign and timestamp headers.
 */
package com.example.appstore.appstore.net;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs to the store server. The JSON goes as the body (or as the part "data" next to the part
 * "file" for uploads); the signature and its timestamp go as the headers "sign" and "timestamp".
 */
public class HttpHelper {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared, so all calls reuse one connection pool; connects time out after 15 s and reads after
     * 30 s.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static String post(String url, String json, String sign, String timestamp) throws IOException {
        return execute(url, RequestBody.create(JSON, json), sign, timestamp);
    }

    public static String postFile(String url, String json, String sign, String timestamp, String filePath) throws IOException {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", json)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        return execute(url, body, sign, timestamp);
    }

    private static String execute(String url, RequestBody body, String sign, String timestamp) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("sign", sign)
                .header("timestamp", timestamp)
                .post(body)
                .build();
        // Blocks the calling thread, so on Android it cannot run on the main thread.
        // try-with-resources closes the response. The body is returned for any HTTP status, error
        // codes included, and only transport failures throw IOException.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
