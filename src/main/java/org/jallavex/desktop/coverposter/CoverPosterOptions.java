package org.jallavex.desktop.coverposter;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout of a cover poster: a grid of cols x rows square covers of size pixels, drawn at its natural
 * size and scaled once to width x height. width, height and size are chosen; cols and rows follow
 * from them (as many cells as fit).
 */
public class CoverPosterOptions {
    static final int MIN_SIZE = 16;
    static final int MAX_SIDE = 20000;

    public String name = "";
    public int width, height;
    public int size;
    public int cols, rows;
    public int xpadding = 0, ypadding = 0;
    public int left_margin = 0, top_margin = 0;
    // number of covers the layout should hold
    int images;

    // standard poster sizes offered besides the dialog's monitor presets
    static final Object[][] standard = {
            {"HD 1920x1080", 1920, 1080},
            {"4K 3840x2160", 3840, 2160},
            {"Square 3000x3000", 3000, 3000},
            {"Portrait 2160x3840", 2160, 3840},
            {"Print 18x24 in at 150 dpi", 2700, 3600},
            {"Print 24x36 in at 150 dpi", 3600, 5400},
    };

    /**
     * A square grid for the covers, width pixels wide; a width too small for covers of MIN_SIZE grows.
     */
    public CoverPosterOptions(int images, int width) {
        this.images = Math.max(1, images);
        cols = (int) Math.ceil(Math.sqrt(this.images));
        rows = (this.images + cols - 1) / cols;
        size = Math.max(MIN_SIZE, (width + xpadding) / cols - xpadding);
        this.width = Math.max(width, gridWidth());
        height = gridHeight();
        name = "Current";
    }

    public CoverPosterOptions(CoverPosterOptions other) {
        copy(other);
    }

    /**
     * base first, then the standard sizes re-laid for base's number of covers. Unique by size, all valid.
     */
    public static List<CoverPosterOptions> getPresets(CoverPosterOptions base) {
        ArrayList<CoverPosterOptions> list = new ArrayList<>();
        list.add(new CoverPosterOptions(base));
        for (Object[] s : standard) {
            CoverPosterOptions p = new CoverPosterOptions(base);
            p.changeWidthHeight((Integer) s[1], (Integer) s[2]);
            p.name = (String) s[0];
            boolean dup = list.stream().anyMatch(c -> c.width == p.width && c.height == p.height);
            if (!dup && p.validate().isEmpty())
                list.add(p);
        }
        return list;
    }

    int gridWidth() {
        return cols * (size + xpadding) - xpadding;
    }

    int gridHeight() {
        return rows * (size + ypadding) - ypadding;
    }

    // cols and rows: as many cells of size as fit in width x height.
    private void fitGrid() {
        cols = (width + xpadding) / (size + xpadding);
        rows = (height + ypadding) / (size + ypadding);
    }

    private static boolean inRange(int v) {
        return v >= MIN_SIZE && v <= MAX_SIDE;
    }

    /**
     * New poster size; the cover size becomes the largest that still fits all covers (at least
     * MIN_SIZE). Returns "" when the result is valid, else the error.
     */
    public String changeWidthHeight(int w, int h) {
        width = w;
        height = h;
        if (inRange(w) && inRange(h)) {
            int s = Math.min(w, h);
            while (s > MIN_SIZE && (long) ((w + xpadding) / (s + xpadding)) * ((h + ypadding) / (s + ypadding)) < images)
                s--;
            size = s;
            fitGrid();
        }
        return validate();
    }

    /**
     * rows covers high: the size fills the height (no wider than the poster), cols as fit.
     */
    public String changeRows(int r) {
        rows = r;
        if (r > 0 && inRange(height) && inRange(width)) {
            size = Math.min(width, (height + ypadding) / r - ypadding);
            if (size > 0)
                cols = (width + xpadding) / (size + xpadding);
        }
        return validate();
    }

    /**
     * c covers wide: the size fills the width (no taller than the poster), rows as fit.
     */
    public String changeCols(int c) {
        cols = c;
        if (c > 0 && inRange(height) && inRange(width)) {
            size = Math.min(height, (width + xpadding) / c - xpadding);
            if (size > 0)
                rows = (height + ypadding) / (size + ypadding);
        }
        return validate();
    }

    public String changeSize(int s) {
        size = s;
        if (s > 0)
            fitGrid();
        return validate();
    }

    /**
     * "" when usable, else the reason. Unparsable fields hold -1 and fail here.
     */
    public String validate() {
        if (!inRange(width) || !inRange(height))
            return "Width and height must be from " + MIN_SIZE + " to " + MAX_SIDE + " pixels";
        if (size < MIN_SIZE)
            return "Cover size must be at least " + MIN_SIZE + " pixels";
        if (size > Math.min(width, height))
            return "Cover size is larger than the poster";
        if (cols < 1 || rows < 1)
            return "At least one column and one row are needed";
        if (gridWidth() > width || gridHeight() > height)
            return "The covers (" + gridWidth() + "x" + gridHeight() + ") do not fit in " + width + "x" + height;
        return "";
    }

    public void copy(CoverPosterOptions from) {
        name = from.name;
        width = from.width;
        height = from.height;
        size = from.size;
        cols = from.cols;
        rows = from.rows;
        xpadding = from.xpadding;
        ypadding = from.ypadding;
        left_margin = from.left_margin;
        top_margin = from.top_margin;
        images = from.images;
    }

    public String inspect() {
        return "name=" + name + "\nwidth=" + width + "\nheight=" + height + "\nsize=" + size + "\ncols=" + cols + "\nrows=" + rows
                + "\nxpadding=" + xpadding + "\nypadding=" + ypadding + "\nleft_margin=" + left_margin + "\ntop_margin=" + top_margin
                + "\nimages=" + images;
    }

    @Override
    public String toString() {
        return name + ": " + width + "x" + height + " pixels, " + cols + " x " + rows + " = " + (cols * rows) + " covers of "
                + size + "x" + size + " for " + images + " images";
    }
}
