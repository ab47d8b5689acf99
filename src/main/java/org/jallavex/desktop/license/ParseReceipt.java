/*
 * Checks loaded HTML pages for license codes, as a single-value enum. On receipt pages from the
 * checkout hosts, parseHTML pulls the code out of a small JSON object and passes it to
 * AppLicense.createOrUpdateLicense. A valid result brings a confirmation dialog and a thank-you
 * message. The other helpers pull a code or an embedded license JSON comment out of page text.
 */
package org.jallavex.desktop.license;

import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.audible.HtmlPage;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.views.Message;
import org.jallavex.license.State;
import org.jallavex.util.HTMLUtil;

public enum ParseReceipt {
    instance;

    public Shell getShell() {
        return null;
    }

    public void takeHtml(IHtmlPage p) {
        String url = p.getURL();
        // Only look at fast spring receipt pages!
        if (url.contains("fastspring.com") || url.contains("vendor.example/fs.html")) {
            String code = parseHTML(p.getHtml());

            // Accepts codes from 6 to 29 characters; the empty string from a failed parse is
            // rejected here.
            if (code.length() > 5 && code.length() < 30) {

                try {
                    setCode(code);
                    State state = AppLicense.instance.createOrUpdateLicense(code);
                    // Results other than valid are dropped without any dialog.
                    if (state == State.valid) {
                        String title = "LICENSE_ACCEPTED_TITLE";
                        String body = "LICENSE_ACCEPTED_BODY";
                        Shell s = getShell();
                        MessageBoxFactory.showInformation(s, title, body);

                        Message.instance.setMessage(Translate.instance.getString("TITLE_THANK_YOU"), "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The page is dumped under a timestamped name whether or not a code was found.
            HTMLUtil.debugHtml(p.getHtml(), "fastspring_" + System.currentTimeMillis());
        }
    }

    private void delayedLookupLicenseHTML() {
    }

    private void parseLibraryPage(HtmlPage p) {
        String json = p.getHtml();

        String findStart = "<!-- License Data:";
        String findEnd = "-->";

        // If the comment markers are missing, the whole page text is tested as JSON.
        int start = json.indexOf(findStart);

        if (start != -1) {
            int end = json.indexOf(findEnd, start);
            if (end != -1) {
                json = json.substring(start + findStart.length(), end).trim();
            }
        }

        // Check if this looks like JSON, and if we are currently demo
        if (json.startsWith("{") && json.endsWith("}") && AppLicense.instance.isDemo()) {
            JSONObject o = new JSONObject(json);
            try {
                AppLicense.instance.setLicense(o);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    private void setCode(String code) {
    }

    public String parseHTMLfast(String html) {
        String find = ":[{\"license\":";

        // fast and easy.
        int ch = html.indexOf(find);

        if (ch != -1) { // got something.
            // The extra +1 skips the opening quote after the marker, and the next quote ends the
            // code; for example, text ending in "license":"AB12-CD34-EF56" gives the code without
            // quotes.
            String what = html.substring(ch + find.length() + 1, ch + 100); // should contain the code.
            int endQuote = what.indexOf("\"");
            what = what.substring(0, endQuote);
            return what;
        }
        return "";
    }

    public String parseHTML(String html) {
        String find = "_license_0\":";

        // should be json, {"license":"XXXX-XXXX-XXXX"}

        try {
            int ch = html.indexOf(find);

            if (ch == -1)
                return "";

            // Takes the first braces after the marker, so only a flat object parses; a nested one
            // is cut at its first closing brace and the JSON parse fails.
            int startBrace = html.indexOf("{", ch);
            int endBrace = html.indexOf("}", ch);
            if (startBrace == -1 || endBrace == -1)
                return "";

            String what = html.substring(startBrace, endBrace + 1);

            assert (what.startsWith("{"));
            assert (what.endsWith("}"));
            JSONObject o = new JSONObject(what);
            return o.getString("license");
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return "";
    }


}
