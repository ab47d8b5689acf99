package org.jallavex.audible;

/**
 * A loaded web page: its URL and its HTML source.
 */
public interface IHtmlPage {
    String getURL();

    String getHtml();
}
