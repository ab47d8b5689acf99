/*
 * Turns HTML into plain text and, in dev builds, dumps raw HTML to the temp directory. stripHTML
 * runs a fixed chain of regex replacements: line-break tags and paragraph ends become newlines,
 * then all remaining tags are removed, then entities are decoded, then whitespace is collapsed.
 * Because tags are removed before decoding, "&lt;b&gt;" comes out as the literal text "<b>" rather
 * than being stripped. debugHtml logs a failed write and does not throw it.
 */
package org.jallavex.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.manager.Version;

/**
 * HTML to plain text, and HTML debug dumps.
 */
public class HTMLUtil {
    private static final Log log = LogFactory.getLog(HTMLUtil.class);

    /**
     * Matches decimal (&#65;), hexadecimal (&#x2014;) and named (&amp;) entities; group 1 is the
     * text between '&' and ';'.
     */
    private static final Pattern entity = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    /**
     * nbsp maps to a plain space, so it is merged with other spaces later.
     */
    private static final Map<String, String> named = Map.of(
            "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ",
            "mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "copy", "\u00a9");

    /**
     * Removes tags and decodes entities. Paragraph ends and line breaks become new lines.
     */
    public static String stripHTML(String html) {
        if (html == null)
            return "";
        // Case-insensitive, so <br>, <BR/> and <br /> all become a newline.
        String s = html.replaceAll("(?i)<br\\s*/?>", "\n");
        s = s.replaceAll("(?i)</p\\s*>", "\n");
        // [^>] also matches newlines, so a tag spread over several lines is removed whole.
        s = s.replaceAll("(?s)<[^>]*>", "");
        s = decodeEntities(s);
        // Only spaces, tabs and literal non-breaking spaces are merged here; newlines are kept.
        s = s.replaceAll("[ \\t\\u00a0]+", " ");
        s = s.replaceAll(" *\n *", "\n");
        // Caps blank lines at one: "a\n\n\n\nb" becomes "a\n\nb".
        s = s.replaceAll("\n{3,}", "\n\n");
        return s.trim();
    }

    private static String decodeEntities(String s) {
        Matcher m = entity.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = null;
            // A code point above 0x10FFFF makes Character.toChars throw, and a digit run too long
            // for int makes parseInt throw NumberFormatException, a subclass; both leave r null.
            try {
                if (e.startsWith("#x") || e.startsWith("#X"))
                    r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#"))
                    r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                else
                    r = named.get(e);
            } catch (IllegalArgumentException ignored) {
            }
            // An unknown entity is left as it is.
            m.appendReplacement(sb, Matcher.quoteReplacement(r != null ? r : m.group()));
        }
        // Copies the text after the last entity, or the whole string when there was none.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * In dev builds, writes the page to name.html in the temp directory for later inspection.
     */
    public static void debugHtml(String html, String name) {
        if (!Version.isDev || html == null)
            return;
        try {
            File f = new File(Directories.getTmpDir(), name + ".html");
            FileUtils.writeStringToFile(f, html, StandardCharsets.UTF_8);
            log.info("Wrote html to " + f.getAbsolutePath());
        } catch (Exception e) {
            log.error("Unable to write html " + name, e);
        }
    }
}
