package org.jallavex.books;

/**
 * The fields of a book. The names are also the JSON keys, the ffmpeg tag keys and the {name}
 * path macros.
 */
public enum BookElement {
    title, title_short, info_link, author, author_link, narrated_by, product_id, asin,
    release_date, purchase_date, publisher, genre, copyright, series_name, series_link,
    series_sequence, language, abridged, podcast, rating_average, rating_count, read_status,
    summary, description, notes, duration, key, filename, directory_type, user_id, region;

    /**
     * Returns the constant with this exact name, or null.
     */
    public static BookElement findByName(String name) {
        for (BookElement e : values()) {
            if (e.name().equals(name))
                return e;
        }
        return null;
    }
}
