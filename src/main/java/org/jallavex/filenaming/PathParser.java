/*
 * Checks a path template once, in the constructor, and keeps the result, so verify() costs nothing
 * and returns "" for a valid template or every problem found joined by ", ". expand() then turns
 * the template into a path by asking a lookup function for each macro name and sanitizing what it
 * returns. expand() relies on the checks: it expects a template that verified.
 */
package org.jallavex.filenaming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * One path template such as "books/{author_first}/{series_name}/{title_unique}.{ext}". The template
 * is checked when constructed; verify() names what is wrong.
 */
public class PathParser {
    /**
     * The macros a template may use.
     */
    static final Set<String> macros = Set.of("title", "title_unique", "series_name", "series", "episode",
            "author", "author_first", "genre", "genre_first", "language", "asin", "id", "ext");

    public final String input;
    private final String error;

    public PathParser(String template) {
        input = template;
        error = parse();
    }

    private String parse() {
        // A blank or null template returns this one message at once, so the other checks never see
        // a null input.
        if (input == null || input.trim().isEmpty())
            return "Empty path";
        List<String> errors = new ArrayList<>();
        if (!input.startsWith("books/") && !input.startsWith("podcasts/"))
            errors.add("Path must start with books/ or podcasts/");

        // open is the index of the '{' still waiting for its '}', or -1; positions in the messages
        // are 1-based.
        int open = -1;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '{') {
                // A nested '{' or a stray '}' stops the scan, so only the first such brace error
                // is reported.
                if (open >= 0) {
                    errors.add("Unbalanced braces: '{' inside a macro at " + (i + 1));
                    break;
                }
                open = i;
            } else if (c == '}') {
                if (open < 0) {
                    errors.add("Unbalanced braces: '}' without '{' at " + (i + 1));
                    break;
                }
                String name = input.substring(open + 1, i);
                if (!macros.contains(name))
                    errors.add("Unknown macro {" + name + "}");
                open = -1;
            } else if (c == '/' && open >= 0) {
                errors.add("Unbalanced braces: '{' without '}' at " + (open + 1));
                open = -1;
            }
        }
        if (open >= 0)
            errors.add("Unbalanced braces: '{' without '}' at " + (open + 1));

        // The limit -1 keeps trailing empty strings, so "books/" splits to ["books", ""] and is
        // flagged as an empty component.
        List<String> parts = Arrays.asList(input.split("/", -1));
        if (parts.size() < 2 || parts.subList(1, parts.size()).stream().anyMatch(p -> p.trim().isEmpty()))
            errors.add("Empty path component");
        if (parts.contains("..") || parts.contains("."))
            errors.add("Path components '.' and '..' are not allowed");
        // Only the file name, the last component, has to hold {ext}.
        if (!parts.get(parts.size() - 1).contains("{ext}"))
            errors.add("Missing {ext} in the file name");

        return String.join(", ", errors);
    }

    public String verify() {
        return error;
    }

    /**
     * Fills in the macros with the values of the lookup, each made safe as a file name. A
     * directory component that comes out empty is left out.
     */
    String expand(Function<String, String> values) {
        String[] parts = input.split("/");
        List<String> out = new ArrayList<>();
        for (int p = 0; p < parts.length; p++) {
            StringBuilder sb = new StringBuilder();
            String s = parts[p];
            int i = 0;
            while (i < s.length()) {
                int start = s.indexOf('{', i);
                if (start < 0) {
                    sb.append(s.substring(i));
                    break;
                }
                int end = s.indexOf('}', start);
                sb.append(s, i, start);
                sb.append(sanitize(values.apply(s.substring(start + 1, end))));
                i = end + 1;
            }
            // A directory whose macros all come out empty is dropped:
            // "books/{series_name}/{title}.{ext}" with no series gives "books/Title.m4b". The last
            // component is always kept.
            String c = sb.toString().trim();
            if (!c.isEmpty() || p == parts.length - 1)
                out.add(c);
        }
        return String.join("/", out);
    }

    /**
     * Replaces characters that are not allowed in file names with '_' and drops trailing dots.
     */
    static String sanitize(String s) {
        // Each character of \ / : * ? " < > | and every control character becomes '_'. "A: B?"
        // gives "A_ B_".
        String out = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Trailing dots go one at a time, with trimming between, so "Vol 2. ." gives "Vol 2" and
        // "..." gives "".
        while (out.endsWith("."))
            out = out.substring(0, out.length() - 1).trim();
        return out;
    }

    @Override
    public String toString() {
        return input;
    }
}
