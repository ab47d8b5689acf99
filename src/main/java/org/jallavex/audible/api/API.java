package org.jallavex.audible.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;

/**
 * One account's access to the API: its Credentials and a Client signing with its device key.
 * Obtained from APIManager.
 */
public class API {
    /**
     * The product info parts that APIToBook reads.
     */
    static final String PRODUCT_GROUPS = "product_desc,product_attrs,contributors,media,rating,series,category_ladders";

    final Credentials creds;
    final Client client;

    /**
     * Throws when the credentials hold no usable device key.
     */
    public API(Credentials c) {
        creds = c;
        client = new Client(c);
    }

    public Credentials getCredentials() {
        return creds;
    }

    public AudibleRegion getRegion() {
        return creds.getRegion();
    }

    public String getUserId() {
        return creds.getUserId();
    }

    /**
     * The answer holds the product under "product".
     */
    public JSONObject getProductInfo(String asin) throws Exception {
        return client.get("/catalog/products/" + encode(asin) + "?response_groups=" + PRODUCT_GROUPS);
    }

    /**
     * The bookmarks, notes and clips of a product, as Annotation JSON.
     */
    public JSONArray getAnnotations(String asin) throws Exception {
        JSONObject j = client.get("/annotations/" + encode(asin));
        return j.optJSONArray("records", new JSONArray());
    }

    /**
     * Deregisters this device; its token and key stop working.
     */
    public void deregister() throws Exception {
        client.post("/auth/deregister", new JSONObject(), null);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
