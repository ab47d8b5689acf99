package org.jallavex;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.convert.MetaTags;
import org.jallavex.progress.IProgressTask;

/**
 * Logs a book's state, chapters and files.
 */
public enum BookReport {
    instance;
    private static final Log log = LogFactory.getLog(BookReport.class);

    /**
     * With probeTags, the tags of every existing file of the book are read back and listed too.
     */
    public void bookReport(Book b, boolean probeTags, IProgressTask task) throws Exception {
        task.setTask("Book report: " + b);
        Audible a = Audible.instance;
        StringBuilder out = new StringBuilder();
        out.append("Book: ").append(b).append('\n');
        out.append("State: ").append(a.getBookState(b)).append('\n');
        out.append("Filename: ").append(b.getFilename()).append('\n');
        out.append("Chapters: ").append(ChaptersUtils.instance.inspect(b.getChapters()));

        FileEntry dir = a.getDirectory(b);
        if (dir != null)
            out.append("Directory: ").append(dir.getAbsolutePath()).append('\n');
        out.append("Image: ").append(a.getImageFileOrNull(b)).append('\n');
        out.append("Playable: ").append(a.getPlayableFile(b)).append('\n');
        out.append("Converted: ").append(a.getConvertDestination(b)).append('\n');

        out.append("Media files:\n");
        for (FileEntry f : a.getMediaFiles(b)) {
            task.throwCanceled();
            task.setSubTask(f.getName());
            out.append("  ").append(f.getAbsolutePath()).append(" ").append(f.length()).append(" bytes\n");
            if (probeTags && f.isAudio())
                out.append("  ").append(MetaTags.inspect(f).replace("\n", "\n    ")).append('\n');
        }
        log.info(out.toString());
    }
}
