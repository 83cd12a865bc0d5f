/*
 * Receives a background request's body text, its caller-chosen id and an echo of the request
 * inputs.
 */
package app.renvenix.Http;

public interface HttpCallback {
    void onHttpResponse(String id, String response, RequestParams params);
}
