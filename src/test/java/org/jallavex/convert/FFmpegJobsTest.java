/*
 * Runs retag and split jobs end to end with the ffmpeg and ffprobe programs on the PATH. Helpers
 * make short sine-tone audio files and a small red cover image, and check a file for an attached
 * picture stream. The retag test writes tags, chapters and a cover into one file, then reads them
 * back through FFProbe and FFProbeToBook. The split tests build a library folder on disk, load it,
 * and queue split jobs through SplitAudio. They wait for the library's queues to go idle before
 * checking the part files, and all tests share one temporary folder.
 */
package org.jallavex.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.SimpleProcess;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J7 retag and J8 split, run with Debian's ffmpeg.
 */
class FFmpegJobsTest {
    @TempDir
    static Path tmp;

    @BeforeAll
    static void dataDir() {
        // The data folder is set once before any test runs, inside the shared temporary folder but
        // apart from the audio the tests write.
        System.setProperty("jallavex.dir", tmp.resolve("data").toString());
    }

    static File ffmpeg(File out, String... args) throws Exception {
        // ffmpeg does not create missing folders, so the parent is made first.
        out.getParentFile().mkdirs();
        // "-v error" limits output to errors, and "-y" overwrites an existing output instead of
        // stopping at a prompt. The output path is added last, after all options.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        SimpleProcess.Results r = SimpleProcess.run(cmd, new NullProgressTask());
        // A non-zero exit fails the test, with the process's inspect() text as the message.
        assertEquals(0, r.result, r.inspect());
        return out;
    }

    // an AAC file of the given seconds with the given ffmetadata text (may be null)
    static File audio(File out, int seconds, String meta) throws Exception {
        if (meta == null)
            return ffmpeg(out, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac");
        // The metadata text goes to a side file named after the output. It is read as a second
        // input whose global tags and chapters are copied with -map_metadata 1 and -map_chapters
        // 1.
        File m = new File(tmp.toFile(), out.getName() + ".txt");
        FileUtils.writeStringToFile(m, meta, StandardCharsets.UTF_8);
        return ffmpeg(out, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-i", m.getAbsolutePath(),
                "-map_metadata", "1", "-map_chapters", "1", "-c:a", "aac");
    }

    static File cover(File out) throws Exception {
        return ffmpeg(out, "-f", "lavfi", "-i", "color=c=red:s=32x32", "-frames:v", "1");
    }

    /**
     * ffprobe lists the streams as JSON; an embedded cover is a video stream whose attached_pic
     * disposition is 1.
     */
    static boolean hasCover(File f) throws Exception {
        SimpleProcess.Results r = SimpleProcess.run(Arrays.asList("ffprobe", "-v", "quiet", "-print_format", "json", "-show_streams",
                f.getAbsolutePath()), new NullProgressTask());
        JSONArray streams = new JSONObject(r.out).getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            if ("video".equals(s.optString("codec_type")) && s.getJSONObject("disposition").optInt("attached_pic") == 1)
                return true;
        }
        return false;
    }

    @Test
    void retagWritesTagsChaptersAndCover() throws Exception {
        // A plain three-second tone with no tags, so every tag read back comes from the retag.
        File f = audio(new File(tmp.toFile(), "retag/book.m4b"), 3, null);
        File image = cover(new File(tmp.toFile(), "retag/cover.jpg"));

        Book b = new Book();
        b.setFilename("Some Author/A Title");
        // The title holds ":" and "=", which must come back unchanged after retagging.
        b.set(BookElement.title, "A Title: the = sign");
        b.set(BookElement.author, "Some Author");
        b.set(BookElement.narrated_by, "A Reader");
        b.set(BookElement.genre, "Fiction");
        Chapters chapters = new Chapters();
        chapters.add(new Chapter("First", 0, 1000));
        // ";" in a chapter title is another character that ffmetadata escapes.
        chapters.add(new Chapter("Second; part", 1000, 2000));
        b.setChapters(chapters);

        // as Audible.updateBookAndRetag retags each file
        UpdateMetaData u = new UpdateMetaData(b, f, image, null, new NullProgressTask());
        // The input's probe data is handed to the job before retagAudioFile writes the new file.
        u.takeProbeData(FFProbe.probe(f));
        File out = u.retagAudioFile();

        JSONObject probe = FFProbe.probe(out);
        JSONObject tags = probe.getJSONObject("format").getJSONObject("tags");
        assertEquals("A Title: the = sign", tags.getString("title"));
        assertEquals("Some Author", tags.getString("artist"));
        // The narrator ends up in the composer tag.
        assertEquals("A Reader", tags.getString("composer"));
        // The chapters read back must match the book's; an empty diff means no count, title or
        // length differs.
        assertEquals("", ChaptersUtils.instance.compareChapters(chapters, FFProbeToBook.getChapters(probe.getJSONArray("chapters"))));
        assertTrue(hasCover(out));

        Book back = FFProbeToBook.probeToBook(probe, new Book());
        assertEquals("Some Author", back.getAuthor());
        assertEquals("A Reader", back.getNarratedBy());
        assertEquals("Fiction", back.getGenre());
        // The tolerance of 100 ms around the 3000 ms tone allows for the small offset that AAC
        // encoding can add.
        assertEquals(3000, FFProbeToBook.durationMilliseconds(probe), 100);
    }

    @Test
    void splitByChapterMakesOnePartAChapter() throws Exception {
        File lib = new File(tmp.toFile(), "lib");
        File dir = new File(lib, "books/Three Chapters");
        String meta = ";FFMETADATA1\ntitle=Three Chapters\nartist=Some Author\n";
        String[] titles = {"One", "Two", "Three"};
        // Three back-to-back chapters of 3000 ms each, 0-3000, 3000-6000 and 6000-9000, matching
        // the 9-second tone.
        for (int i = 0; i < 3; i++)
            meta += "[CHAPTER]\nTIMEBASE=1/1000\nSTART=" + (i * 3000) + "\nEND=" + (i * 3000 + 3000) + "\ntitle=" + titles[i] + "\n";
        File f = audio(new File(dir, "Three Chapters.m4b"), 9, meta);
        // the book's cover is an image in its own folder
        cover(new File(dir, "cover.jpg"));

        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(lib.getAbsolutePath());
        // Loading the folder as a library finds one book, with its m4b as the playable file.
        Audible a = Audible.load(r, new NullProgressTask());
        assertEquals(1, a.getBooks().size());
        Book b = a.getBooks().get(0);
        assertEquals(f, a.getPlayableFile(b));

        // One job per chapter. The jobs run on the library's queues, so the test waits up to two
        // minutes for them before it looks at any file.
        List<SplitChapterJob> jobs = SplitAudio.instance.split(b);
        assertEquals(3, jobs.size());
        assertTrue(a.queues.waitIdle(120000));

        // Parts go into a folder named after the book beside the source, each named by its
        // one-based number and chapter title, for example "2 Two.m4b".
        File parts = new File(dir, "Three Chapters");
        for (int i = 0; i < 3; i++) {
            assertNull(jobs.get(i).exception);
            File part = new File(parts, (i + 1) + " " + titles[i] + ".m4b");
            assertTrue(part.exists(), part + " in " + Arrays.toString(parts.list()));
            JSONObject probe = FFProbe.probe(part);
            JSONObject tags = probe.getJSONObject("format").getJSONObject("tags");
            assertEquals(titles[i], tags.getString("title"));
            // track holds the part number over the total.
            assertEquals((i + 1) + "/3", tags.getString("track"));
            assertEquals(3000, FFProbeToBook.durationMilliseconds(probe), 150);
            Chapters c = FFProbeToBook.getChapters(probe.getJSONArray("chapters"));
            assertEquals(1, c.size());
            assertEquals(titles[i], c.get(0).getTitle());
            // Each part's single chapter restarts at 0 in its own file.
            assertEquals(0, c.get(0).start_offset_ms, 100);
            assertTrue(hasCover(part));
        }
    }

    @Test
    void splitByTimeSplitsEveryFileOfABook() throws Exception {
        File lib = new File(tmp.toFile(), "lib3");
        File dir = new File(lib, "books/Three Files");
        // Three 2-second tones with no metadata, written as MP3 because of the extension.
        for (int i = 1; i <= 3; i++)
            ffmpeg(new File(dir, "Part " + i + ".mp3"), "-f", "lavfi", "-i", "sine=duration=2");

        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(lib.getAbsolutePath());
        // split_duration is an ISO-8601 duration of 1.5 seconds, so each 2-second file splits into
        // about 1.5 s and 0.5 s.
        r.split_by_time = true;
        r.split_duration = "PT1.5S";
        Audible a = Audible.load(r, new NullProgressTask());
        assertEquals(1, a.getBooks().size());

        // 3 files times 2 parts each gives 6 jobs.
        assertEquals(6, SplitAudio.instance.split(a.getBooks().get(0)).size());
        assertTrue(a.queues.waitIdle(120000));
        for (int i = 1; i <= 3; i++)
            assertEquals(2, new File(dir, "Part " + i).list().length, "Part " + i);
    }
}
