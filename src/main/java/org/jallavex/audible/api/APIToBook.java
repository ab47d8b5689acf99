package org.jallavex.audible.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.util.HTMLUtil;
import org.jallavex.util.Util;

/**
 * Builds a Book from the API's product info, {"product": {...}}. Links point to the region's web
 * store.
 */
public enum APIToBook {
    instance;

    /**
     * Null when the JSON holds no product with an ASIN.
     */
    public Book parseBook(JSONObject productInfo, AudibleRegion region) {
        if (productInfo == null)
            return null;
        JSONObject p = productInfo.optJSONObject("product");
        if (p == null || p.optString("asin").isEmpty())
            return null;

        String store = region.getWebStore();
        Book b = new Book();
        String asin = p.getString("asin");
        b.setAsin(asin);
        b.set(BookElement.region, region.name());
        b.set(BookElement.info_link, store + "/pd/" + asin);

        String title = p.optString("title");
        String subtitle = p.optString("subtitle");
        set(b, BookElement.title, subtitle.isEmpty() ? title : title + ": " + subtitle);
        if (!subtitle.isEmpty())
            set(b, BookElement.title_short, title);

        JSONArray authors = p.optJSONArray("authors");
        set(b, BookElement.author, names(authors));
        if (authors != null && authors.length() > 0) {
            String a = authors.getJSONObject(0).optString("asin");
            if (!a.isEmpty())
                b.set(BookElement.author_link, store + "/author/" + a);
        }
        set(b, BookElement.narrated_by, names(p.optJSONArray("narrators")));
        set(b, BookElement.publisher, p.optString("publisher_name"));
        set(b, BookElement.release_date, p.optString("release_date"));
        set(b, BookElement.language, p.optString("language"));
        set(b, BookElement.copyright, p.optString("copyright"));
        set(b, BookElement.product_id, p.optString("sku"));

        String format = p.optString("format_type");
        if (!format.isEmpty())
            b.set(BookElement.abridged, Boolean.toString(format.equalsIgnoreCase("abridged")));

        long minutes = p.optLong("runtime_length_min", 0);
        if (minutes > 0)
            b.set(BookElement.duration, Util.instance.timeString(minutes * 60000L, true, true));

        set(b, BookElement.summary, HTMLUtil.stripHTML(p.optString("merchandising_summary")));
        set(b, BookElement.description, HTMLUtil.stripHTML(p.optString("publisher_summary")));

        JSONArray series = p.optJSONArray("series");
        if (series != null && series.length() > 0) {
            JSONObject s = series.getJSONObject(0);
            set(b, BookElement.series_name, s.optString("title"));
            set(b, BookElement.series_sequence, s.optString("sequence"));
            String sa = s.optString("asin");
            if (!sa.isEmpty())
                b.set(BookElement.series_link, store + "/series/" + sa);
        }

        // The genre is the top of the first category ladder.
        JSONArray ladders = p.optJSONArray("category_ladders");
        if (ladders != null && ladders.length() > 0) {
            JSONArray ladder = ladders.getJSONObject(0).optJSONArray("ladder");
            if (ladder != null && ladder.length() > 0)
                set(b, BookElement.genre, ladder.getJSONObject(0).optString("name"));
        }

        JSONObject rating = p.optJSONObject("rating");
        JSONObject overall = rating != null ? rating.optJSONObject("overall_distribution") : null;
        if (overall != null) {
            set(b, BookElement.rating_average, overall.optString("display_average_rating"));
            set(b, BookElement.rating_count, overall.optString("num_ratings"));
        }
        return b;
    }

    /**
     * Empty values are not set.
     */
    private static void set(Book b, BookElement e, String v) {
        if (v != null && !v.isEmpty())
            b.set(e, v);
    }

    /**
     * The "name" of each entry, joined with ", ".
     */
    private static String names(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String n = arr.getJSONObject(i).optString("name");
                if (!n.isEmpty())
                    out.add(n);
            }
        }
        return String.join(", ", out);
    }
}
