/*
 * Sends GET and POST requests that expect a JSON object back. Both public methods go through
 * execute, which sets the Accept header, builds a new client for each request with system proxy
 * properties and the shared timeouts, and closes client and response through try-with-resources.
 * The status code is logged but never checked, so only a body that fails to parse turns into an
 * exception.
 */
package org.jallavex.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON requests to the licence server.
 */
public class HTTPUtil {
    private static final Log log = LogFactory.getLog(HTTPUtil.class);

    public static JSONObject postJSON(String url, JSONObject body) throws Exception {
        HttpPost post = new HttpPost(url);
        // APPLICATION_JSON sends the body as application/json with UTF-8 as its charset.
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return execute(post);
    }

    public static JSONObject getJSON(String url) throws Exception {
        return execute(new HttpGet(url));
    }

    /**
     * Returns the response's JSON object whatever the status, so a server error body such as
     * {"error": "..."} reaches the caller. A response that is not a JSON object throws.
     */
    private static JSONObject execute(HttpRequestBase request) throws Exception {
        request.setHeader("Accept", "application/json");
        // Unlike getAPIClientBuilder, this builder leaves redirect handling at the library
        // default.
        try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(HttpClientBuilders.requestConfig()).build();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // A response without an entity is read as "", which fails to parse below and becomes
            // the IOException.
            String s = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            log.info(request.getMethod() + " " + request.getURI() + " -> " + status);
            try {
                return new JSONObject(s);
            } catch (JSONException e) {
                // The message carries status, reason phrase and URI but not the unparsable body.
                throw new IOException("HTTP " + status + " " + response.getStatusLine().getReasonPhrase() + " from " + request.getURI());
            }
        }
    }
}
