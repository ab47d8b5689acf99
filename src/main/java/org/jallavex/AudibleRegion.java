package org.jallavex;

/**
 * The Audible marketplaces. Each has its API host and its web store, both under the region's
 * domain. The setting jallavex.api, when set (e.g. https://127.0.0.1:8443), replaces the API host
 * of every region, so the program can talk to a stand-in.
 */
public enum AudibleRegion {
    US("com"), UK("co.uk"), DE("de"), FR("fr"), CA("ca"), AU("com.au"), IT("it"), ES("es"), IN("in"), JP("co.jp");

    private final String domain;

    AudibleRegion(String domain) {
        this.domain = domain;
    }

    /**
     * The API base URL, without a trailing slash. US gives "https://api.audible.com".
     */
    public String getAudibleAPI() {
        String api = System.getProperty("jallavex.api");
        if (api != null && !api.isEmpty())
            return api;
        return "https://api.audible." + domain;
    }

    /**
     * The regional web store, e.g. "https://www.audible.co.uk".
     */
    public String getWebStore() {
        return "https://www.audible." + domain;
    }

    /**
     * Parses a stored region name, ignoring case. Null, empty or unknown text gives US.
     */
    public static AudibleRegion fromText(String s) {
        if (s != null) {
            for (AudibleRegion r : values()) {
                if (r.name().equalsIgnoreCase(s.trim()))
                    return r;
            }
        }
        return US;
    }
}
