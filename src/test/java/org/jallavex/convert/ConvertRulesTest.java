/*
 * Tests conversion rules that need no ffmpeg run. These are the ffmetadata text that MetaTags
 * writes for a book, and which probe chapters SplitChapterJob keeps for one part and how it clips
 * them. They also cover how FFProbeToBook reads chapters and duration from probe JSON, and how
 * SplitAudio.timeParts divides a length into parts. Probe data is built by hand in the JSON shape
 * that ffprobe prints, with chapter() making one entry.
 */
package org.jallavex.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertRulesTest {

    @Test
    void metaDataTextEscapesValuesAndListsChapters() {
        Book b = new Book();
        b.set(BookElement.title, "Bar");
        b.set(BookElement.title_short, "Bar");
        b.set(BookElement.author, "Au=thor #1");
        b.set(BookElement.series_name, "Foo");
        b.set(BookElement.series_sequence, "3");
        Chapters c = new Chapters();
        c.add(new Chapter("", 0, 1000));
        c.add(new Chapter("Two;Three", 1000, 2000));
        b.setChapters(c);

        String meta = new MetaTags(b, FileType.MP3).createMetaData();
        assertTrue(meta.startsWith(";FFMETADATA1\n"));
        // In ffmetadata values "=" and "#" are escaped with a backslash.
        assertTrue(meta.contains("\nartist=Au\\=thor \\#1\n"), meta);
        // The album joins the series name, the sequence padded to two digits and the title: Foo,
        // 03, Bar.
        assertTrue(meta.contains("\nalbum=Foo 03 - Bar\n"), meta);
        assertTrue(meta.contains("\nSERIES-PART=3\n"), meta);
        // No language or brand was set on the book, and neither key is written.
        assertFalse(meta.contains("language="), meta);
        assertFalse(meta.contains("major_brand"), meta);
        // END is start plus length (1000 + 2000 = 3000). An empty title becomes "Chapter" with its
        // one-based number, and ";" is escaped.
        assertTrue(meta.endsWith("[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=1000\nTITLE=Chapter 1\n"
                + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=1000\nEND=3000\nTITLE=Two\\;Three\n"), meta);
    }

    /**
     * One ffprobe chapter with a millisecond time base, so start and end are already in
     * milliseconds.
     */
    static JSONObject chapter(String title, long start, long end) {
        return new JSONObject().put("time_base", "1/1000").put("start", start).put("end", end)
                .put("tags", new JSONObject().put("title", title));
    }

    @Test
    void splitPartKeepsTheChapterAtItsStartClipped(@TempDir Path tmp) {
        System.setProperty("jallavex.dir", tmp.toString());
        JSONObject probe = new JSONObject().put("chapters", new JSONArray()
                .put(chapter("A", 0, 60000)).put(chapter("B", 60000, 90000)).put(chapter("C", 90000, 150000)));
        Chapters parts = new Chapters();
        parts.add(new Chapter("Part 1", 0, 70000));
        parts.add(new Chapter("Part 2", 70000, 80000));
        File in = new File(tmp.toFile(), "in.m4b");

        // Part 2 runs from 70000 for 80000 ms. B (60000 to 90000) is under way at its start and is
        // the only chapter kept. It is cut to begin at 70000, so its length is 90000 - 70000 =
        // 20000, and C is not listed.
        SplitChapterJob second = new SplitChapterJob(null, parts, 2, in, new File(tmp.toFile(), "2.m4b"), new File(tmp.toFile(), "none.jpg"),
                probe, new ProgressTask("split"));
        assertEquals(1, second.partChapters.size());
        assertEquals(new Chapter("B", 70000, 20000), second.partChapters.get(0));

        SplitChapterJob first = new SplitChapterJob(null, parts, 1, in, new File(tmp.toFile(), "1.m4b"), new File(tmp.toFile(), "none.jpg"),
                probe, new ProgressTask("split"));
        assertEquals(1, first.partChapters.size());
        // Part 1 starts at 0 where A begins, so A stays whole at 60000, and B, which starts inside
        // the part, is not added.
        assertEquals(new Chapter("A", 0, 60000), first.partChapters.get(0));
    }

    @Test
    void probeChaptersAndDuration() {
        JSONArray arr = new JSONArray().put(chapter("A", 0, 1500))
                .put(new JSONObject().put("time_base", "1/44100").put("start", 66150).put("end", 132300).put("start_time", "1.5"));
        Chapters c = FFProbeToBook.getChapters(arr);
        assertEquals(new Chapter("A", 0, 1500), c.get(0));
        assertEquals(new Chapter("", 1500, 1500), c.get(1));
        // A null array gives an empty Chapters rather than an exception.
        assertEquals(0, FFProbeToBook.getChapters(null).size());
        // Duration comes from format.duration in seconds: "2.500000" gives 2500 ms, and a probe
        // with no format gives 0.
        assertEquals(2500, FFProbeToBook.durationMilliseconds(new JSONObject().put("format", new JSONObject().put("duration", "2.500000"))));
        assertEquals(0, FFProbeToBook.durationMilliseconds(new JSONObject()));
    }

    @Test
    void splitByTimeGivesPartsOfTheDurationAndAShorterLast() throws Exception {
        // 150 minutes in 60-minute parts gives 60, 60 and a last part of 150 - 120 = 30 minutes,
        // named Part 1 to Part 3.
        Chapters parts = SplitAudio.timeParts(Duration.ofMinutes(60), 150 * 60000L);
        assertEquals(3, parts.size());
        assertEquals(new Chapter("Part 2", 60 * 60000L, 60 * 60000L), parts.get(1));
        assertEquals(new Chapter("Part 3", 120 * 60000L, 30 * 60000L), parts.get(2));
        // A null part duration is rejected with an exception.
        assertThrows(Exception.class, () -> SplitAudio.timeParts(null, 1000));
    }
}
