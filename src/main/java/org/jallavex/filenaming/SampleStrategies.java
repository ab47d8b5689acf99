/*
 * Maps each SampleStrategy constant to a display label and a path template with braced fields,
 * then turns those templates into PathParser or BookFileNameStrategy objects. findStrategy turns
 * text back into a constant. getSamples and getPathParser parse the templates and log any that
 * PathParser.verify rejects. getStrategy wraps a template in a new LibraryRecord together with the
 * default podcast template. The single constant instance holds no state, so the methods can be
 * called in any order.
 */
package org.jallavex.filenaming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.library.LibraryRecord;

public enum SampleStrategies {
    instance;
    private static final Log log = LogFactory.getLog(SampleStrategies.class);

    public SampleStrategy getDefault() {
        return SampleStrategy.title;
    }

    /**
     * Tests obj.toString() against the constant name, then the label, then the template, going
     * through the constants in declaration order. Both title and custom use the default template,
     * so "books/{title_unique}.{ext}" resolves to title, which is declared first. Text that
     * matches nothing gives custom, and obj must not be null.
     */
    public SampleStrategy findStrategy(Object obj) {
        String text = obj.toString();
        for (SampleStrategy s : SampleStrategy.values()) {
            if (s.name().equals(text)) return s;
            if (displayName(s).equals(text)) return s;
            if (getPath(s).equals(text)) return s;
        }
        return SampleStrategy.custom;
    }

    public List<String> displayNames() {
        return Arrays.stream(SampleStrategy.values()).map(this::displayName).collect(Collectors.toList());
    }

    /*
    get strategy for specific file name.
     */
    public BookFileNameStrategy getStrategy(SampleStrategy s) {
        // The record only carries the two templates: the books template depends on s, while the
        // podcast template is always defaultPodcastPath().
        LibraryRecord r = new LibraryRecord();
        r.setBooksPath(getPath(s));
        r.setPodcastsPath(defaultPodcastPath());
        return new BookFileNameStrategy(r);
    }

    /*
   comprehensive list of available file strategies
    */
    public List<PathParser> getSamples() {
        ArrayList<PathParser> list = new ArrayList<>();
        for (SampleStrategy s : SampleStrategy.values()) {
            PathParser parser = getPathParser(s);
            list.add(parser);
        }
        return list;
    }

    public String displayName(SampleStrategy s) {
        switch (s) {
            case asin:
                return "ASIN" ;
            case author_series_title:
                return "Author/Series" ;
            case author_title:
                return "Author" ;
            case custom:
                return "Custom";
            case genre_author_series_title:
                return "Genre/Author/Series";
            case title:
                return "Title - JallaVex Default";
        }
        // Reached only if SampleStrategy gains a constant that this switch does not list.
        throw new IncompatibleClassChangeError();
    }

    public String getPath(SampleStrategy s) {
        switch (s) {
            case asin:
                return  "books/{title} [{id}]/{title}.{ext}";
            case author_series_title:
                return "books/{author_first}/{series_name}/{title_unique}.{ext}";
            case author_title:
                return "books/{author_first}/{title_unique}.{ext}";
            case custom:
                return defaultBooksPath();
            case genre_author_series_title:
                return "books/{genre}/{author_first}/{series_name}/{title_unique}.{ext}";
            case title:
                return defaultBooksPath();
        }
        throw new IncompatibleClassChangeError();
    }


    public PathParser getPathParser(SampleStrategy s) {
        String path = getPath(s);

        PathParser out = new PathParser(path);
        String error = out.verify();
        if (!error.isEmpty()) {
            log.error("Invalid path: " + path + " " + error);
        }

        return out;
    }

    public String defaultPodcastPath() {
        return "podcasts/{series_name}/{title}.{ext}";
    }

    public String defaultBooksPath() {
        return "books/{title_unique}.{ext}";
    }

}
