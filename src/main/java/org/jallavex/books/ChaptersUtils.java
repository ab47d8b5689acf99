/*
 * A stateless singleton that compares and prints chapter lists. compareChapters and inspectTabs
 * work on the depth-first flattened list, where subchapters follow their parent, and flat turns a
 * null Chapters into an empty list. inspect instead walks the tree, numbering and indenting each
 * level.
 */
package org.jallavex.books;

import java.util.List;

import org.jallavex.util.Util;

/**
 * Compares and lists chapters. A null Chapters counts as no chapters.
 */
public enum ChaptersUtils {
    instance;

    /**
     * Null gives an immutable empty list, so callers can loop over the result without checking for
     * null.
     */
    private static List<Chapter> flat(Chapters c) {
        return c == null ? List.of() : c.flatten();
    }

    /**
     * One line per difference between the flattened lists of a and b: the count, then the title,
     * start and length of each chapter both have. "" when equal.
     */
    public String compareChapters(Chapters a, Chapters b) {
        List<Chapter> la = flat(a);
        List<Chapter> lb = flat(b);
        StringBuilder out = new StringBuilder();
        // A count mismatch is reported once, and the loop below still compares the positions both
        // lists share.
        if (la.size() != lb.size())
            out.append("chapter count ").append(la.size()).append(" != ").append(lb.size()).append('\n');

        // Chapters are matched by position, not by title. If b has one chapter inserted near the
        // front, every later pair differs. With 3 against 2, only positions 1 and 2 are compared.
        for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
            Chapter ca = la.get(i);
            Chapter cb = lb.get(i);
            // Numbers are 1-based positions in the flattened list, so a subchapter gets its own
            // number rather than its parent's.
            String n = "chapter " + (i + 1) + " ";
            if (!ca.getTitle().equals(cb.getTitle()))
                out.append(n).append("title '").append(ca.getTitle()).append("' != '").append(cb.getTitle()).append("'\n");
            if (ca.start_offset_ms != cb.start_offset_ms)
                out.append(n).append("start ").append(ca.start_offset_ms).append(" != ").append(cb.start_offset_ms).append('\n');
            if (ca.length_ms != cb.length_ms)
                out.append(n).append("length ").append(ca.length_ms).append(" != ").append(cb.length_ms).append('\n');
        }
        return out.toString();
    }

    /**
     * A readable listing, subchapters indented under their chapter.
     */
    public String inspect(Chapters c) {
        // Null gets its own line, while an empty Chapters prints "0 chapters, 0 with subchapters".
        if (c == null)
            return "no chapters\n";
        StringBuilder out = new StringBuilder();
        // The second count is top-level chapters plus all nested subchapters. For example, 2
        // chapters with 3 subchapters between them give "2 chapters, 5 with subchapters".
        out.append(c.size()).append(" chapters, ").append(c.flatten().size()).append(" with subchapters\n");
        for (int i = 0; i < c.size(); i++)
            inspect(c.get(i), "" + (i + 1), "", out);
        return out.toString();
    }

    /**
     * num builds dotted numbers such as "2.1" for the first subchapter of chapter 2, and indent
     * grows by two spaces per level.
     */
    private void inspect(Chapter c, String num, String indent, StringBuilder out) {
        out.append(indent).append(num).append(". ").append(c.getTitle())
                .append("  start ").append(Util.instance.timeString(c.start_offset_ms, true, true))
                .append("  length ").append(Util.instance.timeString(c.length_ms, true, true));
        // Notes are appended only when present, so chapters without notes end right after the
        // length.
        if (!c.notes.isEmpty())
            out.append("  ").append(c.notes);
        out.append('\n');
        List<Chapter> subs = c.getSubchapters();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++)
                inspect(subs.get(i), num + "." + (i + 1), indent + "  ", out);
        }
    }

    public String inspectHeaders() {
        return "#\ttitle\tstart_ms\tend_ms\tlength_ms";
    }

    /**
     * One tab-separated row per flattened chapter, matching inspectHeaders().
     */
    public String inspectTabs(Chapters c) {
        StringBuilder out = new StringBuilder();
        List<Chapter> l = flat(c);
        for (int i = 0; i < l.size(); i++) {
            Chapter ch = l.get(i);
            // The end column is start plus length, so it is the exclusive end used by contains.
            out.append(i + 1).append('\t').append(ch.getTitle()).append('\t').append(ch.start_ms())
                    .append('\t').append(ch.end_ms()).append('\t').append(ch.length_ms).append('\n');
        }
        return out.toString();
    }
}
