package org.jallavex.convert;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;

/**
 * Reads book values, duration and chapters from ffprobe JSON.
 */
public class FFProbeToBook {
    private static final Log log = LogFactory.getLog(FFProbeToBook.class);

    /**
     * Book element name, then the tag names it is read from, first present wins. These are the names
     * MetaTags.setTags writes. Elements this Book lacks are skipped.
     */
    static final String[][] tagNames = {
            {"title", "title", "album"},
            {"author", "author", "artist", "album_artist"},
            {"narrated_by", "narrated_by", "composer"},
            {"asin", "asin"},
            {"product_id", "product_id"},
            {"genre", "genre", "book_genre"},
            {"summary", "ldes", "description", "comment", "synopsis"},
            {"series_name", "series_name", "SERIES"},
            {"series_sequence", "series_sequence", "SERIES-PART"},
            {"series_link", "series_link"},
            {"release_date", "release_date", "date", "year"},
            {"publisher", "publisher"},
            {"copyright", "copyright"},
            {"language", "language"},
            {"info_link", "info_link", "WWW"},
            {"rating_average", "RATING WMP"},
    };

    /**
     * Sets into's values from the probe's format tags (tag names compared without case) and returns
     * it. A json64 tag (the whole book, written by MetaTags) gives the values it holds; the other
     * tags give the rest.
     */
    public static Book probeToBook(JSONObject probe, Book into) {
        Map<String, String> tags = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        JSONObject format = probe.optJSONObject("format");
        JSONObject t = format != null ? format.optJSONObject("tags") : null;
        if (t != null) {
            for (String k : t.keySet())
                tags.put(k, t.get(k).toString().trim());
        }

        HashSet<BookElement> fromJson = new HashSet<>();
        String json64 = tags.get("json64");
        if (json64 != null) {
            try {
                JSONObject j = new JSONObject(new String(Base64.getDecoder().decode(json64), StandardCharsets.UTF_8));
                for (BookElement e : BookElement.values()) {
                    if (j.has(e.name())) {
                        into.set(e, j.get(e.name()).toString());
                        fromJson.add(e);
                    }
                }
            } catch (Exception ex) {
                log.info("Unreadable json64 tag: " + ex);
            }
        }

        for (String[] names : tagNames) {
            BookElement e = BookElement.findByName(names[0]);
            if (e == null || fromJson.contains(e))
                continue;
            for (int i = 1; i < names.length; i++) {
                String v = tags.get(names[i]);
                if (v != null && !v.isEmpty()) {
                    into.set(e, v);
                    break;
                }
            }
        }
        return into;
    }

    /**
     * format.duration (seconds) in milliseconds; 0 when absent or unreadable.
     */
    public static long durationMilliseconds(JSONObject probe) {
        JSONObject format = probe.optJSONObject("format");
        if (format == null)
            return 0;
        return secondsToMillis(format.optString("duration"));
    }

    private static long secondsToMillis(String s) {
        try {
            return Math.round(Double.parseDouble(s) * 1000.0);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    // start or end of an ffprobe chapter in ms, from the integer and time_base, else from the seconds text.
    private static long ms(JSONObject c, String key) {
        String[] tb = c.optString("time_base").split("/");
        if (c.has(key) && tb.length == 2) {
            try {
                long num = Long.parseLong(tb[0]);
                long den = Long.parseLong(tb[1]);
                return Math.round(c.getLong(key) * 1000.0 * num / den);
            } catch (Exception ignored) {
            }
        }
        return secondsToMillis(c.optString(key + "_time"));
    }

    /**
     * ffprobe chapter entries as Chapters; null gives an empty Chapters.
     */
    public static Chapters getChapters(JSONArray chapters) {
        Chapters out = new Chapters();
        if (chapters == null)
            return out;
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject c = chapters.getJSONObject(i);
            JSONObject tags = c.optJSONObject("tags");
            String title = tags != null ? tags.optString("title") : "";
            long start = ms(c, "start");
            long end = ms(c, "end");
            out.add(new Chapter(title, start, end - start));
        }
        return out;
    }
}
