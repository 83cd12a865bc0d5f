package app.renvenix.Http;

import java.util.Map;

/**
 * What an async request was, handed back to HttpCallback with the answer.
 */
public class RequestParams {
    public String url;
    public String method;
    public String json;
    public String mediaType;
    public Map<String, String> headers;
    public Map<String, String> urlParams;
}
