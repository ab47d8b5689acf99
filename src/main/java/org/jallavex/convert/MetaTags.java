/*
 * Holds a map of metadata tags plus an optional chapter list, built either from a Book (to write a
 * converted file) or from ffprobe JSON (to read a file back). The Book constructor runs setTags,
 * which fills the map through the private addTag, and for M4B/M4A targets adds further book
 * fields. The map and chapters are then written out either as ffmpeg metadata-file text by
 * createMetaData or as repeated -metadata arguments by addMetaDataToArguments. compare and inspect
 * diff or print tag sets, for example a source file against its converted output.
 */
package org.jallavex.convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.audible.AudibleUtils;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.util.BookJson64;
import org.jallavex.util.HTMLUtil;

/**
 * helper object that holds + builds metadata for file conversion either to or
 * from .m4b format.
 */
public class MetaTags {
    /**
     * Set by setTags from the book, by the probe constructor when the JSON has a "chapters" array,
     * or by setChapters; left null otherwise, and createMetaData then writes no chapter sections.
     */
    public Chapters chapters;

    /**
     * Null when built from probe output; setTags reads it, so that method only runs when a book is
     * present, as the Book constructor ensures.
     */
    final Book book;
    final FileType format;

    /**
     * Keys are ffmpeg metadata names or "atom:"-prefixed four-character codes; HashMap keeps no
     * order, so createMetaData and addMetaDataToArguments emit keys in no fixed order, while
     * inspect sorts them.
     */
    final HashMap<String, String> tags = new HashMap<>();

    private static final Log LOG = LogFactory.getLog(MetaTags.class);

    /**
     * Probes the file with ffprobe and derives the format from the file itself; a probe failure
     * propagates as an exception.
     */
    public MetaTags(File f) throws Exception {
        this(FFProbe.probe(f), FileTypeUtils.getFileType(f));
    }

    /**
     * Inside setTags a local array of the same name shadows this one, and that local list is the
     * one that method iterates.
     */
    static String[] appleTags = {"AACR", "rldt", "CDEK", "\u00a9nrt", "\u00a9day", "\u00a9pub", "cprt", "\u00a9des", "\u00a9cmt", "prID", "\u00a9gen", "aART", "\u00a9nam", "TCOM"};

    // Create MetaTags for this book format.
    public MetaTags(Book b, FileType format) {
        this.format = format;
        book = b;
        // With a null book the tag map stays empty and chapters stay null.
        if (book != null)
            setTags();
    }

    // Create MetaTags from ffprobe json output.
    public MetaTags(JSONObject probejson, FileType format) {
        book = null;
        // optJSONObject gives null for a missing entry, so output without "format" or "tags"
        // yields an empty map; values go in through put directly, bypassing addTag, so empty
        // values are kept and "unabridged" text is not removed.
        JSONObject f = probejson.optJSONObject("format");
        if (f != null) {
            JSONObject t = f.optJSONObject("tags");
            if (t != null) {
                for (String k : t.keySet()) {
                    tags.put(k, t.get(k).toString());
                }
            }
        }

        if (probejson.has("chapters")) {
            chapters = new Chapters(FFProbeToBook.getChapters(probejson.getJSONArray("chapters")));
        }

        this.format = format;
    }

    // compare the values of two MetaTags.
    public static String compare(MetaTags m1, MetaTags m2) {
        // Union of both key sets, so a tag present on only one side is still reported.
        HashSet<String> keys = new HashSet<>();
        keys.addAll(m1.tags.keySet());
        keys.addAll(m2.tags.keySet());

        String out = "";
        for (String k : keys) {
            String v1 = m1.tags.get(k);
            String v2 = m2.tags.get(k);
            // An absent tag is shown as the text "null"; for example m1 title=A with no title in
            // m2 yields "title A != null".
            if (v1 == null)
                v1 = "null";
            if (v2 == null)
                v2 = "null";

            if (!v1.equals(v2))
                out += k + " " + v1 + " != " + v2 + "\n";
        }

        String ci = ChaptersUtils.instance.compareChapters(m1.chapters, m2.chapters);
        if (!ci.isEmpty())
            out += " " + ci;

        // Trim drops the trailing newline and the leading space added before chapter differences;
        // an empty result means no differences were found.
        return out.trim();
    }

    /**
     * Display the metadata for a file.
     *
     * @param f File for inspection.
     * @return metadata information in a readable format.
     */
    public static String inspect(File f) {
        // A null or missing file returns "fnf:" plus the path; any Throwable is logged and only
        // its message is returned.
        if (f != null && f.exists()) {
            try {
                return (f.getAbsolutePath() + ": " + new MetaTags(f).inspect());
            } catch (Throwable th) {
                LOG.error(th);
                return th.getMessage();
            }
        } else
            return "fnf:" + f;

    }

    public void setTag(String k, String v) {
        tags.put(k, v);
    }

    /**
     * Uses the enum constant's name as the key and routes through the private addTag, so an empty
     * book value removes that key.
     */
    public void addTag(BookElement e, Book b) {
        addTag(e.name(), b.get(e));
    }

    /**
     * Set the tags for our book
     */
    public void setTags() {
        BookElement[] elems = new BookElement[]{BookElement.product_id, BookElement.asin, BookElement.narrated_by};
        for (BookElement e : elems)
            addTag(e, book);

        // other metadata that doesn't correspond to a BookElement, but can be
        // read.
        addTag("book_genre", book.getGenre());
        // Passing empty values removes any entry for these container keys; createMetaData also
        // skips them by name.
        addTag("major_brand", "");
        addTag("minor_version", "");
        addTag("compatible_brands", "");
        addTag("title", book.getShortTitle());
        addTag("author", book.getAuthor());
        addTag("artist", book.getAuthor());

        String summary = book.getSummary();
        // This HTML-stripped summary feeds description and comment, but the M4B/M4A branch below
        // overwrites both with unstripped text.
        summary = HTMLUtil.stripHTML(summary);

        addTag("album_artist", book.getAuthor());
        addTag("description", summary);
        addTag("comment", summary);

        String albumSort = "";
        String series = book.getSeriesName();
        if (!series.isEmpty()) {
            addTag("SERIES", series);
            addTag("SERIES-PART", book.get(BookElement.series_sequence));

            // A numeric sequence below 10 gets a leading zero so album names sort in order: series
            // "Saga", sequence "3" becomes "Saga 03"; a non-numeric value such as "2.5" fails
            // parsing and is kept as is.
            if (book.has(BookElement.series_sequence)) {
                String sq = book.get(BookElement.series_sequence);
                try {
                    int i = Integer.parseInt(sq);
                    if (i < 10)
                        sq = "0" + sq;
                } catch (NumberFormatException ignored) {
                }
                series = series + " " + sq;
            }
            albumSort += series;
            albumSort += " - ";
        }
        albumSort += book.getFullTitle();
        // Both tags get the same value, e.g. "Saga 03 - Full Title", or just the full title when
        // the book has no series.
        addTag("album-sort", albumSort);
        addTag("album", albumSort);
        addTag("track", "1");
        addTag("compilation", "0");
        addTag("language", book.get(BookElement.language));

        addTag("RATING WMP", book.getRating_average());
        addTag("WWW", book.getInfoLink());

        addTag("year", book.getReleaseDateSortable());
        addTag("ASIN", book.getAsin());

        addTag("composer", book.getNarratedBy());
        addTag("json64", BookJson64.json64(book));

        // Only MP4-family outputs get the extra book fields; later puts replace earlier values for
        // the same key.
        if (format == FileType.M4B || format == FileType.M4A) {
            String[] appleTags = {"title", "artist", "synopsys", "album_artist",
                    "composer", "album", "date", "comment", "genre", "copyright",
                    "description", "release_date", "narrated_by", "publisher",
                    "asin", "product_id", "series_name", "series_sequence",
                    "series_link", "info_link", "short_title",};

            // add every non-empty book value whose name matches a BookElement.
            for (String key : appleTags) {
                // Names with no matching BookElement give null and are skipped, as are empty book
                // values.
                BookElement e = BookElement.findByName(key);
                if (e != null) {
                    String v = book.get(e);
                    if (v != null && !v.isEmpty())
                        addTag(key, v);
                }
            }

            // These replace the stripped summary set above with the book's raw description and
            // summary; an empty value removes the key instead.
            addTag("comment", book.getDescription());
            addTag("ldes", book.getSummary());
            addTag("description", book.getSummary());

            // Without a release date, no date tag is set by this branch, and any year set earlier
            // stays.
            if (book.has(BookElement.release_date)) {
                addTag("date", book.getReleaseDateSortable());
                addTag("release_date", book.getReleaseDateSortable());
            }
        }
        // Replaces any chapter list held before, so chapters always follow the book after setTags.
        chapters = book.getChapters();
    }

    /**
     * Stores the value under "atom:" plus the four-character code, through the same empty-removes
     * rule as other tags.
     */
    void addAtom(String cc, String value) {
        addTag(atomTag(cc), value);
    }

    private String atomTag(String fourcc) {
        // Checked only when assertions are enabled; otherwise codes of any length are accepted.
        assert fourcc.length() == 4;
        return "atom:" + fourcc;
    }

    // Set tag with "unabridged" removed from the value.
    // An empty value removes the tag.
    private void addTag(String key, String value) {
        // An empty value deletes the key, which is how later calls in setTags clear values set
        // earlier.
        if (!value.isEmpty())
            tags.put(key, AudibleUtils.removeUnabridged(value));

        else {
            tags.remove(key);
        }
    }

    public String createMetaData() {
        // Builds ffmpeg metadata-file text: the header line, one key=value line per tag, then one
        // [CHAPTER] section per chapter.
        String meta = ";FFMETADATA1\n";

        for (String k : tags.keySet()) {
            if (!k.equals("major_brand") && !k.equals("minor_version") && !k.equals("compatible_brands")) {
                assert k.trim().equals(k); // no surrounding spaces
                assert !k.isEmpty();

                String v = tags.get(k);
                v = FFMPEG.escapeMeta(v);
                // Values that escape to an empty string produce no line.
                if (!v.isEmpty())
                    meta += k + "=" + v + "\n";
            }
        }
        LOG.info("meta data: " + meta);
        if (chapters != null) {
            int num = 0;
            // Nested chapters are flattened into one sequence and numbered from 1 in that order.
            for (Chapter chapter : chapters.flatten()) {
                // TODO: Handle chapter levels, for now just add all to same
                // level.
                num++;
                String title = chapter.getTitle();
                // An untitled third chapter becomes "Chapter 3".
                if (title.isEmpty())
                    title = "Chapter " + num;
                long start = chapter.start_offset_ms;
                long length_ms = chapter.length_ms;
                // Times are milliseconds to match TIMEBASE=1/1000: start 60000 with length 30000
                // gives END=90000.
                long end = start + length_ms;

                String chapterMeta = "[CHAPTER]\n";

                chapterMeta += "TIMEBASE=1/1000\n";
                chapterMeta += "START=" + start + "\n";
                chapterMeta += "END=" + end + "\n";
                chapterMeta += "TITLE=" + FFMPEG.escapeMeta(title) + "\n";
                meta += chapterMeta;
            }
        }
        return meta;
    }

    /**
     * Unlike createMetaData, this adds every key, including the container keys and empty values,
     * as a "-metadata" argument followed by an escaped key=value argument.
     */
    public void addMetaDataToArguments(ArrayList<String> list) {
        for (Map.Entry<String, String> e : this.tags.entrySet()) {
            list.add("-metadata");
            list.add(e.getKey() + "=" + FFMPEG.escapeMeta(e.getValue()));
        }
    }

    public String inspect() {
        return inspect("\n");
    }

    /**
     * Keys are sorted for stable output, and the separator follows every entry, including the
     * last.
     */
    public String inspect(String sep) {
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);

        for (String k : keys) {
            sb.append(k).append("=").append(tags.get(k)).append(sep);
        }
        return sb.toString();
    }

    public boolean containsKey(String k) {
        return tags.containsKey(k);
    }

    public void setChapters(Chapters chapterList) {
        this.chapters = chapterList;
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    public String remove(String key) {
        return tags.remove(key);
    }
}
