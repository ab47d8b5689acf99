/*
 * Holds one chapter's title, start and length in milliseconds, optional notes and an optional
 * nested list of subchapters. fromJSON and toJSON convert to and from the nested JSON form. The
 * copy constructor rebuilds the whole subtree, and equality looks only at title, start and length.
 */
package org.jallavex.books;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One chapter: a title, a start and a length in milliseconds, notes, and optional subchapters.
 */
public class Chapter {
    /**
     * Never null, because every constructor path goes through setTitle, which turns null into "".
     */
    private String title;
    public long start_offset_ms;
    public long length_ms;
    public String notes = "";
    /**
     * Null when the chapter has no subchapters.
     */
    List<Chapter> subchapters;

    public Chapter(String title, long startOffsetMs, long lengthMs) {
        setTitle(title);
        this.start_offset_ms = startOffsetMs;
        this.length_ms = lengthMs;
    }

    /**
     * A deep copy, subchapters included.
     */
    Chapter(Chapter c) {
        // The title goes through setTitle again, and notes is a String, so sharing the reference
        // is harmless.
        this(c.title, c.start_offset_ms, c.length_ms);
        notes = c.notes;
        // A null list stays null and an empty list stays an empty list, so toJSON writes the copy
        // exactly as it writes the source.
        if (c.subchapters != null) {
            subchapters = new ArrayList<>();
            for (Chapter s : c.subchapters)
                subchapters.add(new Chapter(s));
        }
    }

    /**
     * Reads title, start_offset_ms, length_ms, notes and nested "chapters".
     */
    static Chapter fromJSON(JSONObject j) {
        // Missing keys default to "" and 0, so an empty object gives an untitled chapter at 0 with
        // length 0.
        Chapter c = new Chapter(j.optString("title", ""), j.optLong("start_offset_ms", 0), j.optLong("length_ms", 0));
        c.notes = j.optString("notes", "");
        // Nested "chapters" arrays are read recursively, to any depth.
        JSONArray subs = j.optJSONArray("chapters");
        if (subs != null) {
            c.subchapters = new ArrayList<>();
            for (int i = 0; i < subs.length(); i++)
                c.subchapters.add(fromJSON(subs.getJSONObject(i)));
        }
        return c;
    }

    JSONObject toJSON() {
        JSONObject j = new JSONObject();
        j.put("title", title);
        j.put("start_offset_ms", start_offset_ms);
        j.put("length_ms", length_ms);
        // Empty notes are left out, and fromJSON turns a missing key back into "".
        if (!notes.isEmpty())
            j.put("notes", notes);
        // A null list writes no key, while an empty list writes an empty array.
        if (subchapters != null) {
            JSONArray subs = new JSONArray();
            for (Chapter s : subchapters)
                subs.put(s.toJSON());
            j.put("chapters", subs);
        }
        return j;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        title = t == null ? "" : t;
    }

    public List<Chapter> getSubchapters() {
        return subchapters;
    }

    public long start_ms() {
        return start_offset_ms;
    }

    /**
     * Exclusive end: start 60000 with length 30000 gives 90000, and contains(90000) is false.
     */
    public long end_ms() {
        return start_offset_ms + length_ms;
    }

    /**
     * True when ms lies in [start, end).
     */
    public boolean contains(long ms) {
        return ms >= start_ms() && ms < end_ms();
    }

    public double getStartSeconds() {
        // For example, 90500 ms gives 90.5 seconds.
        return start_offset_ms / 1000.0;
    }

    public double getEndSeconds() {
        return end_ms() / 1000.0;
    }

    /**
     * Equal when title, start and length are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Chapter)) return false;
        Chapter c = (Chapter) o;
        // Notes and subchapters are ignored, so chapters that differ only there compare equal.
        return start_offset_ms == c.start_offset_ms && length_ms == c.length_ms && title.equals(c.title);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps equal chapters at equal hash codes.
        return Objects.hash(title, start_offset_ms, length_ms);
    }

    @Override
    public String toString() {
        return "Chapter '" + title + "' start=" + start_offset_ms + " length=" + length_ms;
    }
}
