package org.jallavex.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jallavex.books.Book;

/**
 * The book as Base64 encoded JSON, for the json64 metadata tag.
 */
public class BookJson64 {

    public static String json64(Book b) {
        String json = b.toJSON().toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
