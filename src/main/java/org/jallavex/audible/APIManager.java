package org.jallavex.audible;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.api.API;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.books.Annotation;
import org.jallavex.books.Book;

/**
 * Holds one API for each account of AccountManager, made when first needed. An API is replaced
 * when its account's Credentials object is replaced, and dropped when the account is gone.
 * Credentials whose device key cannot be read get no API.
 */
public enum APIManager {
    instance;

    private static final Log log = LogFactory.getLog(APIManager.class);
    private Map<Credentials, API> apis = new HashMap<>();

    /**
     * Brings the map in line with AccountManager's accounts.
     */
    private synchronized Map<Credentials, API> refresh() {
        Map<Credentials, API> next = new HashMap<>();
        for (Credentials c : AccountManager.instance.getCredentials()) {
            API a = apis.get(c);
            if (a == null || a.getCredentials() != c) {
                try {
                    a = new API(c);
                } catch (Throwable th) {
                    log.error("No API for " + c, th);
                    continue;
                }
            }
            next.put(c, a);
        }
        apis = next;
        return next;
    }

    /**
     * The API bound to exactly these credentials, or null.
     */
    public API getAPI(Credentials c) {
        API a = refresh().get(c);
        return a != null && a.getCredentials() == c ? a : null;
    }

    /**
     * The API of the book's account (the first active account when the book has no user id), or
     * null when none is connected.
     */
    public API anyAPI(Book b) {
        Credentials c = AccountManager.instance.getCredentials(b);
        return c != null ? getAPI(c) : null;
    }

    /**
     * Product info for the book's ASIN, or null when it cannot be had.
     */
    public JSONObject getBestProductInfo(Book b) {
        API api = anyAPI(b);
        if (api == null || b.getAsin().isEmpty())
            return null;
        try {
            return api.getProductInfo(b.getAsin());
        } catch (Throwable th) {
            log.error("Unable to get product info for " + b, th);
            return null;
        }
    }

    /**
     * Replaces the book's annotations with those the API holds for its ASIN.
     */
    public void getAnnotations(Book b) throws Exception {
        API api = anyAPI(b);
        if (api == null)
            throw new Exception("Not connected, no annotations for " + b);
        if (b.getAsin().isEmpty())
            throw new Exception("No ASIN, no annotations for " + b);

        JSONArray arr = api.getAnnotations(b.getAsin());
        List<Annotation> list = b.getAnnotationList();
        list.clear();
        for (int i = 0; i < arr.length(); i++)
            list.add(new Annotation(arr.getJSONObject(i)));
    }

    /**
     * Deregisters the device of these credentials. Failures are logged.
     */
    public void unregisterDevice(Credentials c) {
        API api = getAPI(c);
        if (api == null)
            return;
        try {
            api.deregister();
            log.info("Deregistered " + c);
        } catch (Throwable th) {
            log.error("Unable to deregister " + c, th);
        }
    }

    /**
     * The regional store's search page for the query; "" for an empty query.
     */
    public String getSearchWebLink(AudibleRegion r, String query) {
        if (query == null || query.isEmpty())
            return "";
        return r.getWebStore() + "/search?keywords=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    }
}
