package org.jallavex.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builders for the HTTP clients of the program.
 */
public class HttpClientBuilders {

    static RequestConfig requestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(30000)
                .setConnectionRequestTimeout(30000)
                .setSocketTimeout(60000)
                .build();
    }

    /**
     * Redirects are not followed: API link requests read the Location header themselves.
     */
    public static HttpClientBuilder getAPIClientBuilder() {
        return HttpClientBuilder.create()
                .useSystemProperties()
                .disableRedirectHandling()
                .setDefaultRequestConfig(requestConfig());
    }
}
