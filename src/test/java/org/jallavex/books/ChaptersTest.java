/*
 * Tests the Chapters list built from a nested JSON book: its flattening order, how independent its
 * copies are, and the text diff from ChaptersUtils.compareChapters. nestedBook() gives each test a
 * fresh Book, so edits in one test cannot leak into another. titles() reduces a Chapters to the
 * flattened title order that most assertions compare.
 */
package org.jallavex.books;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChaptersTest {

    /**
     * A book as books.json holds it: chapter A with two subchapters, then chapter B.
     */
    static Book nestedBook() {
        return new Book(new JSONObject("""
                {"title": "T", "chapters": [
                  {"title": "A", "start_offset_ms": 0, "length_ms": 60000, "chapters": [
                    {"title": "A1", "start_offset_ms": 0, "length_ms": 30000},
                    {"title": "A2", "start_offset_ms": 30000, "length_ms": 30000}]},
                  {"title": "B", "start_offset_ms": 60000, "length_ms": 40000}]}
                """));
    }

    static List<String> titles(Chapters c) {
        return c.flatten().stream().map(Chapter::getTitle).collect(Collectors.toList());
    }

    @Test
    void flattenPutsSubchaptersAfterTheirChapter() {
        Chapters c = nestedBook().getChapters();
        // size() counts only the top-level chapters A and B, while flatten() puts A's two
        // subchapters right after A.
        assertEquals(2, c.size());
        assertEquals(List.of("A", "A1", "A2", "B"), titles(c));
        assertEquals(2, c.get(0).getSubchapters().size());
        // B has no chapters array in the JSON, so its subchapters are null rather than an empty
        // list.
        assertNull(c.get(1).getSubchapters());
    }

    @Test
    void editingACopyLeavesTheOriginalUntouched() {
        Book book = nestedBook();
        Chapters orig = book.getChapters();

        // As the chapter editor and the retag test do: copy, then edit titles through the copy.
        Chapters modified = new Chapters(orig);
        // An empty string means no differences, so the fresh copy starts out equal to the
        // original.
        assertEquals("", ChaptersUtils.instance.compareChapters(orig, modified));
        modified.get(1).setTitle("B changed");
        // flatten() reaches A2 inside A's subchapters, so this edits a nested chapter of the copy.
        for (Chapter c : modified.flatten())
            if (c.getTitle().equals("A2")) c.setTitle("A2 changed");

        // Neither the top-level edit nor the nested edit shows in orig, so the copy holds its own
        // chapter objects at every depth.
        assertEquals(List.of("A", "A1", "A2", "B"), titles(orig));
        assertEquals(List.of("A", "A1", "A2 changed", "B changed"), titles(modified));

        // cloneDeep of the book is just as separate.
        Book copy = book.cloneDeep();
        copy.getChapters().get(0).setTitle("A changed");
        assertEquals("A", book.getChapters().get(0).getTitle());

        // A null baseline copies to no chapters.
        assertEquals(0, new Chapters((Chapters) null).size());
    }

    @Test
    void compareChaptersReportsTitleAndLengthChanges() {
        Chapters orig = nestedBook().getChapters();
        Chapters other = new Chapters(orig);
        other.get(1).setTitle("Other");
        other.get(1).length_ms = 41000;

        String diff = ChaptersUtils.instance.compareChapters(orig, other);
        assertTrue(diff.contains("title 'B' != 'Other'"), diff);
        assertTrue(diff.contains("length 40000 != 41000"), diff);
        // Each difference is one line ending in a newline. Splitting gives exactly two pieces
        // because split drops the trailing empty string.
        assertEquals(2, diff.split("\n").length, diff);
        assertTrue(diff.endsWith("\n"));

        // C starts at 101000, after B's 60000 + 40000. The flattened count becomes 5 against 4 (A,
        // A1, A2, B), and the count line comes first.
        other.add(new Chapter("C", 101000, 1000));
        assertTrue(ChaptersUtils.instance.compareChapters(orig, other).startsWith("chapter count 4 != 5\n"));
        // Two null lists compare as equal, with no exception.
        assertEquals("", ChaptersUtils.instance.compareChapters(null, null));
    }
}
