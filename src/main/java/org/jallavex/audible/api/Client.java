/*
 * Sends signed HTTPS requests to the Audible API host of one account's region. The constructor
 * takes the base URL from the region and the API version prefix from the credentials JSON (default
 * "/1.0"), and builds a SignRequest from the device private key and ADP token. get() and post()
 * prepend the version and go through request() into requestBytes(). requestBytes() merges headers,
 * resolves the URL, signs the relative path, runs the call and turns any non-200 status into an
 * IOException. getLinkURL() signs a GET and returns the single Location header of the response.
 */
package org.jallavex.audible.api;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.util.HttpClientBuilders;

public class Client {
    public static final Log logger = LogFactory.getLog(Client.class);
    final Credentials creds;
    final String base;
    /**
     * Version prefix placed in front of every path passed to get() and post().
     */
    final String vers;
    final SignRequest signer;
    /**
     * Sent with every requestBytes() call and by getLinkURL(URI); additional headers with the same
     * name replace these.
     */
    final HashMap<String, String> defaultHeaders;

    /**
     * getLinkURL builds its client from this builder, while requestBytes uses
     * HttpClients.createDefault().
     */
    final HttpClientBuilder builder = HttpClientBuilders.getAPIClientBuilder();

    public Client(Credentials _creds) {
        creds = _creds;
        AudibleRegion r = creds.getRegion();
        base = r.getAudibleAPI();
        assert (r != AudibleRegion.US || base.equals("https://api.audible.com"));
        vers = creds.get().optString("api_version", "/1.0");
        try {
            // A failure to set up signing is wrapped unchecked, so creating a Client throws at
            // once instead of failing on the first request.
            signer = new SignRequest(creds.getPrivateKey(), creds.getADPToken());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        defaultHeaders = new HashMap<>();

        // Only accept json.
        defaultHeaders.put("Accept", "application/json");
        defaultHeaders.put("Accept-Charset", "utf-8");
    }

    // debug helper
    public void testSign() throws Exception {
        // Signs placeholder values and logs the headers that come out.
        Collection<Header> headers = signer.signRequest("PATH", "GET", "", "DATE");
        for (Header h : headers) {
            logger.info(h.toString());
            if (h.getName().equals("x-adp-signature")) {
                //might need to url decode this.

            }
        }
    }

    /**
     * path must start with "/"; a null body is passed on as null.
     */
    public JSONObject post(String path, JSONObject body, HashMap<String, String> additionalHeaders) throws Exception {
        assert (path.startsWith("/"));
        return request(vers + path, "POST", body != null ? body.toString() : null, additionalHeaders);
    }


    /**
     * The response bytes are decoded as UTF-8 and parsed, so a body that is not a JSON object
     * throws.
     */
    JSONObject request(String path, String method, String body, HashMap<String, String> additionalHeaders) throws Exception {
        byte[] b = requestBytes(path, method, body, additionalHeaders);
        String s = new String(b, StandardCharsets.UTF_8);
        return new JSONObject(s);
    }

    public byte[] requestBytes(String path, String method, String body, HashMap<String, String> additionalHeaders) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        // Defaults go in first so that entries in additionalHeaders with the same name replace
        // them.
        headers.putAll(defaultHeaders);
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }

        String url;
        if (path.startsWith("http")) {
            url = path;
            // strip back to just the relative path.
            int ch = path.indexOf("/", 8);
            if (ch > 0) {
                path = path.substring(ch);
            } else {
                path = "/";
            }
        } else {
            url = base;
            assert (path.startsWith("/"));
            if (base.endsWith("/")) {
                url += path.substring(1);
            } else {
                url += path;
            }
        }
        // This check is on base; an absolute path is used as given.
        if (!base.startsWith("https://"))
            throw new Exception("illegal base " + base);

        // The signature covers the relative path (query included), the method and the body, so it
        // must be computed from the stripped path and not the full URL.
        Collection<Header> signedHeaders = signer.signRequest(path, method, body);

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpRequestBase request;
            if (method.equals("GET")) {
                request = new HttpGet(url);
            } else if (method.equals("POST")) {
                HttpPost post = new HttpPost(url);
                assert (body != null && body.startsWith("{"));
                post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
                post.setHeader("Content-type", "application/json");
                request = post;
            } else {
                throw new Exception("bad method " + method);
            }

            // Add additional headers.
            for (Map.Entry<String, String> es : headers.entrySet()) {
                request.setHeader(es.getKey(), es.getValue());
            }
            // Add signature headers.
            for (Header h : signedHeaders) {
                request.setHeader(h);
            }
            try (CloseableHttpResponse httpResponse = httpclient.execute(request)) {
                HttpEntity httpEntity = httpResponse.getEntity();
                // Any status other than 200 counts as an error, other 2xx codes included.
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    String errStr = "";
                    // getContentLength() returns -1 when the length is unknown, so bodies of
                    // unknown length are read here as well; a failure while reading leaves errStr
                    // empty.
                    if (httpEntity.getContentLength() < 1024)
                        try {
                            byte[] b = EntityUtils.toByteArray(httpEntity);
                            errStr = new String(b, StandardCharsets.UTF_8);
                        } catch (Throwable th) {
                        }

                    logger.warn("error getting: " + url + " -> " + httpResponse.getStatusLine().getReasonPhrase() + " " + errStr);
                    HttpLogger.instance.log(request, body, httpResponse, errStr);

                    throw new IOException("http error getting: " + url + " reason:" + httpResponse.getStatusLine().getReasonPhrase() + " error " + errStr);
                }
                byte[] b = EntityUtils.toByteArray(httpEntity);
                // The total-count header is copied into the JSON body so callers of request() can
                // see it. This happens only for bodies longer than 10 bytes that start with "{".
                Header total = httpResponse.getFirstHeader("total-count");
                if (total != null && b.length > 10 && b[0] == '{') {
                    String s = new String(b, StandardCharsets.UTF_8);
                    JSONObject j = new JSONObject(s);
                    j.put("total-count", total.getValue());
                    b = j.toString().getBytes(StandardCharsets.UTF_8);
                }

                if (Version.isDev) {
                    HttpLogger.instance.log(request, body, httpResponse, b.length > 0 ? new String(b, StandardCharsets.UTF_8) : "");
                }

                return b;
            }
        }
    }


    /**
     * Gets the PDF final URL
     *
     * @param uri URI for the PDF
     * @return link for PDFs
     */
    public String getPDFLink(URI uri) throws Exception {
        return getLinkURL(uri, null);
    }

    public String getLinkURL(URI uri) throws Exception {
        return getLinkURL(uri, defaultHeaders);
    }

    public String getLinkURL(URI uri, Map<String, String> inHeaders) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        if (inHeaders != null) {
            headers.putAll(inHeaders);
        }
        String path = uri.getPath();
        // The query is part of what gets signed, so it is added to the path before signing.
        if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
            path += "?" + uri.getQuery();
        }

        String url = uri.toString();
        if (!url.startsWith("https://"))
            throw new Exception("illegal url " + url);

        Collection<Header> signedHeaders = signer.signRequest(path, "GET", "");

        try (CloseableHttpClient httpclient = builder.build()) {
            HttpRequestBase request = new HttpGet(url);

            for (Map.Entry<String, String> es : headers.entrySet()) {
                request.setHeader(es.getKey(), es.getValue());
            }
            for (Header h : signedHeaders) {
                request.setHeader(h);
            }
            try (CloseableHttpResponse httpResponse = httpclient.execute(request)) {
                // The body is read and logged before the Location header is checked.
                String s = EntityUtils.toString(httpResponse.getEntity());
                HttpLogger.instance.log(request, null, httpResponse, s);

                Header[] linkHeader = httpResponse.getHeaders("Location");
                // Exactly one Location header is required; none or several throw.
                if (linkHeader.length != 1) {
                    logger.warn("Error with getLink:" + httpResponse);
                    logger.warn(s);
                    logger.warn(url + " -> " + httpResponse);
                    throw new IOException("http error getting: " + url + " reason:" + httpResponse.getStatusLine().getReasonPhrase());
                }
                return linkHeader[0].getValue();
            }
        }
    }


    public JSONObject get(String path) throws Exception {
        // expect leading slash. Prepend the API version.
        if (!path.startsWith("/")) throw new Exception("Expected path to start with / but was " + path);

        // GET is signed with an empty body.
        return request(vers + path, "GET", "", null);
    }
}
