package org.jallavex.audible;

/**
 * A page as the browser window loaded it. A null URL or HTML is kept as "".
 */
public class HtmlPage implements IHtmlPage {
    private final String url;
    private final String html;

    public HtmlPage(String url, String html) {
        this.url = url != null ? url : "";
        this.html = html != null ? html : "";
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public String getHtml() {
        return html;
    }
}
