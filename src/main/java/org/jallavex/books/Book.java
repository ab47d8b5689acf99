package org.jallavex.books;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.bookfiles.DirectoryType;

/**
 * A book: values keyed by BookElement names, plus its chapters and annotations. String getters
 * return "" for unset values.
 */
public class Book {
    static final String CHAPTERS = "chapters";
    static final String ANNOTATIONS = "annotations";

    /**
     * Release date forms seen in book data, e.g. "2012-07-23" and "23-JUL-2012".
     */
    private static final DateTimeFormatter[] dateFormats = {
            DateTimeFormatter.ISO_LOCAL_DATE,
            new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("d-MMM-yyyy").toFormatter(Locale.US),
            DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US),
            DateTimeFormatter.ofPattern("M-d-yyyy", Locale.US),
    };

    private final JSONObject json;
    private Chapters chapters;
    private final List<Annotation> annotations = new ArrayList<>();

    public Book() {
        json = new JSONObject();
    }

    /**
     * Copies j; "chapters" and "annotations" are read into the book's chapters and annotations.
     */
    public Book(JSONObject j) {
        json = new JSONObject(j.toString());
        if (json.remove(CHAPTERS) instanceof JSONArray c)
            chapters = Chapters.fromJSON(c);
        if (json.remove(ANNOTATIONS) instanceof JSONArray arr) {
            for (int i = 0; i < arr.length(); i++)
                annotations.add(new Annotation(arr.getJSONObject(i)));
        }
    }

    /**
     * A copy of the book's JSON, chapters and annotations included.
     */
    public JSONObject toJSON() {
        JSONObject j = new JSONObject(json.toString());
        if (chapters != null)
            j.put(CHAPTERS, chapters.toJSON());
        if (!annotations.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (Annotation a : annotations)
                arr.put(a.toJSON());
            j.put(ANNOTATIONS, arr);
        }
        return j;
    }

    /**
     * A copy that shares nothing with this book.
     */
    public Book cloneDeep() {
        return new Book(toJSON());
    }

    public String get(BookElement e) {
        return json.optString(e.name(), "");
    }

    /**
     * A null value removes the element.
     */
    public void set(BookElement e, String v) {
        if (v == null)
            json.remove(e.name());
        else
            json.put(e.name(), v);
    }

    public boolean has(BookElement e) {
        return !get(e).isEmpty();
    }

    /**
     * The stored value, or null when unset.
     */
    public Object getObject(BookElement e) {
        Object o = json.opt(e.name());
        return JSONObject.NULL.equals(o) ? null : o;
    }

    public String getFilename() {
        return get(BookElement.filename);
    }

    public void setFilename(String f) {
        set(BookElement.filename, f);
    }

    public boolean isPodcast() {
        String p = get(BookElement.podcast).toLowerCase();
        return p.equals("true") || p.equals("yes") || p.equals("1") || getDirectoryType() == DirectoryType.podcast;
    }

    public DirectoryType getDirectoryType() {
        return DirectoryType.fromString(get(BookElement.directory_type));
    }

    /**
     * May be null.
     */
    public Chapters getChapters() {
        return chapters;
    }

    public void setChapters(Chapters c) {
        chapters = c;
    }

    public String getGenre() {
        return get(BookElement.genre);
    }

    /**
     * The short title, or the full title when the book has none.
     */
    public String getShortTitle() {
        String s = get(BookElement.title_short);
        return s.isEmpty() ? getFullTitle() : s;
    }

    public String getAuthor() {
        return get(BookElement.author);
    }

    public String getSummary() {
        return get(BookElement.summary);
    }

    public String getSeriesName() {
        return get(BookElement.series_name);
    }

    public String getFullTitle() {
        return get(BookElement.title);
    }

    public String getRating_average() {
        return get(BookElement.rating_average);
    }

    public String getInfoLink() {
        return get(BookElement.info_link);
    }

    /**
     * The release date as yyyy-MM-dd. A date in an unknown form is returned as stored.
     */
    public String getReleaseDateSortable() {
        String d = get(BookElement.release_date).trim();
        if (d.isEmpty())
            return d;
        for (DateTimeFormatter f : dateFormats) {
            try {
                return LocalDate.parse(d, f).toString();
            } catch (DateTimeParseException ignored) {
            }
        }
        return d;
    }

    public String getAsin() {
        return get(BookElement.asin);
    }

    public void setAsin(String asin) {
        set(BookElement.asin, asin);
    }

    public String getNarratedBy() {
        return get(BookElement.narrated_by);
    }

    public String getDescription() {
        return get(BookElement.description);
    }

    public String getUserId() {
        return get(BookElement.user_id);
    }

    public AudibleRegion getRegion() {
        return AudibleRegion.fromText(get(BookElement.region));
    }

    /**
     * The live list; filling it changes the book.
     */
    public List<Annotation> getAnnotationList() {
        return annotations;
    }

    @Override
    public String toString() {
        String out = getFullTitle();
        if (out.isEmpty())
            out = getFilename();
        if (has(BookElement.asin))
            out += " [" + getAsin() + "]";
        return out;
    }
}
