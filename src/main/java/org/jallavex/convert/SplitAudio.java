package org.jallavex.convert;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.library.LibraryRecord;
import org.jallavex.util.Util;

/**
 * Splits a book's playable files into parts, one SplitChapterJob a part on Audible's job queue.
 */
public enum SplitAudio {
    instance;
    private static final Log log = LogFactory.getLog(SplitAudio.class);

    /**
     * Splits each playable file of the book, parts by chapter, or by the library's split duration
     * when it splits by time. The parts of a file go into a folder beside it named after it, as
     * "<number> <title><ext>" with the number padded so the names sort in order, and get the book's
     * cover. Returns the queued jobs; a file that can't be split is reported once the others are
     * queued.
     */
    public List<SplitChapterJob> split(Book b) throws Exception {
        List<FileEntry> files = Audible.instance.bookFiles.getMediaFiles(b).getPlayable();
        if (files.isEmpty())
            throw new Exception("No playable file for " + b);
        File imageFile = Audible.instance.getImageFileOrNull(b);
        ArrayList<SplitChapterJob> jobs = new ArrayList<>();
        StringBuilder errors = new StringBuilder();
        for (File audioFile : files) {
            try {
                jobs.addAll(split(b, audioFile, imageFile));
            } catch (Exception e) {
                errors.append(e.getMessage()).append('\n');
            }
        }
        if (errors.length() > 0)
            throw new Exception(errors.toString().trim());
        return jobs;
    }

    private List<SplitChapterJob> split(Book b, File audioFile, File imageFile) throws Exception {
        LibraryRecord r = Audible.instance.libraryRecord();
        JSONObject json = FFProbe.probe(audioFile);
        Chapters parts;
        if (r.split_by_time) {
            parts = timeParts(r.getSplitDuration(), FFProbeToBook.durationMilliseconds(json));
        } else {
            parts = new Chapters(FFProbeToBook.getChapters(json.optJSONArray("chapters")).flatten());
        }
        if (parts.size() == 0)
            throw new Exception("Nothing to split in " + audioFile.getName());

        String ext = Util.getExtensionWithDot(audioFile);
        String name = audioFile.getName();
        File dir = new File(audioFile.getParentFile(), name.substring(0, name.length() - ext.length()));
        dir.mkdirs();

        ArrayList<SplitChapterJob> jobs = new ArrayList<>();
        for (int i = 1; i <= parts.size(); i++) {
            String title = parts.get(i - 1).getTitle();
            String partName = SplitJoinUtils.pad(i, parts.size()) + (title.isEmpty() ? "" : " " + title);
            File chapterFile = new File(dir, partName.replaceAll("[\\\\/:*?\"<>|]", "_") + ext);
            SplitChapterJob job = new SplitChapterJob(b, parts, i, audioFile, chapterFile, imageFile, json,
                    new ProgressTask("Split " + chapterFile.getName()));
            jobs.add(job);
            Audible.instance.queues.add(job);
        }
        log.info("Queued " + jobs.size() + " parts of " + audioFile.getAbsolutePath() + " into " + dir.getAbsolutePath());
        return jobs;
    }

    // parts of the given duration, the last one shorter: "Part 1", "Part 2", ...
    static Chapters timeParts(Duration d, long total) throws Exception {
        if (d == null || d.toMillis() <= 0)
            throw new Exception("No split duration set");
        if (total <= 0)
            throw new Exception("Unknown duration");
        Chapters parts = new Chapters();
        long len = d.toMillis();
        int n = 1;
        for (long start = 0; start < total; start += len)
            parts.add(new Chapter("Part " + n++, start, Math.min(len, total - start)));
        return parts;
    }

    /**
     * A file for log messages: its path and size, or that it is missing.
     */
    public String toString(File f) {
        if (f == null)
            return "null";
        return f.getAbsolutePath() + (f.exists() ? " (" + f.length() + " bytes)" : " (not found)");
    }
}
