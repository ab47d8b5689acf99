package org.jallavex.books;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The ordered top-level chapters of a book; each may hold subchapters.
 */
public class Chapters {
    private final ArrayList<Chapter> list = new ArrayList<>();

    public Chapters() {
    }

    /**
     * Holds the given chapter objects, in order.
     */
    public Chapters(List<Chapter> chapters) {
        list.addAll(chapters);
    }

    /**
     * A deep copy: editing the copy's chapters leaves other untouched. A null other gives no
     * chapters.
     */
    public Chapters(Chapters other) {
        if (other != null) {
            for (Chapter c : other.list)
                list.add(new Chapter(c));
        }
    }

    /**
     * Reads the JSON that toJSON writes.
     */
    public static Chapters fromJSON(JSONArray arr) {
        Chapters out = new Chapters();
        for (int i = 0; i < arr.length(); i++)
            out.add(Chapter.fromJSON(arr.getJSONObject(i)));
        return out;
    }

    public JSONArray toJSON() {
        JSONArray arr = new JSONArray();
        for (Chapter c : list)
            arr.put(c.toJSON());
        return arr;
    }

    public void add(Chapter c) {
        list.add(c);
    }

    public Chapter get(int i) {
        return list.get(i);
    }

    public int size() {
        return list.size();
    }

    /**
     * Every chapter followed by its subchapters, depth first. The chapters themselves are not
     * copied.
     */
    public List<Chapter> flatten() {
        ArrayList<Chapter> out = new ArrayList<>();
        flatten(list, out);
        return out;
    }

    private static void flatten(List<Chapter> in, List<Chapter> out) {
        for (Chapter c : in) {
            out.add(c);
            if (c.subchapters != null)
                flatten(c.subchapters, out);
        }
    }
}
