package org.jallavex.audible.api;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Writes one HTTP exchange to the log for debugging. The response body is passed in, since the
 * caller has already read the entity.
 */
public enum HttpLogger {
    instance;

    private static final Log log = LogFactory.getLog(HttpLogger.class);

    public void log(HttpRequestBase request, String requestBody, HttpResponse response, String responseBody) {
        try {
            StringBuilder out = new StringBuilder();
            out.append(request.getMethod()).append(' ').append(request.getURI()).append('\n');
            for (Header h : request.getAllHeaders())
                out.append("  ").append(h.getName()).append(": ").append(h.getValue()).append('\n');
            if (requestBody != null && !requestBody.isEmpty())
                out.append(requestBody).append('\n');
            out.append("-> ").append(response.getStatusLine()).append('\n');
            for (Header h : response.getAllHeaders())
                out.append("  ").append(h.getName()).append(": ").append(h.getValue()).append('\n');
            if (responseBody != null)
                out.append(responseBody);
            log.info(out.toString().trim());
        } catch (Throwable th) {
            log.warn("Unable to log request", th);
        }
    }
}
