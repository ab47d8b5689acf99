package org.jallavex.desktop.swt.manager;

/**
 * Build flags, read once from system properties. jallavex.dev=true makes a developer build (isDev
 * and isBeta true, isProd false). jallavex.server sets the licence server base, without a trailing
 * slash.
 */
public class Version {
    public static final boolean isDev = Boolean.getBoolean("jallavex.dev");
    public static final boolean isProd = !isDev;
    public static final boolean isBeta = isDev;
    public static final String serverBase = System.getProperty("jallavex.server", "https://vendor.example");
}
