package org.jallavex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A directory and a listing of the files added under it, with their total size.
 */
public class DirectoryInfo {
    public final File dir;
    /**
     * Every added file and directory, the added directories themselves included.
     */
    public final List<File> files = new ArrayList<>();
    public long totalSize = 0;

    public DirectoryInfo(File dir) {
        this.dir = dir;
    }

    /**
     * Adds f and, for a directory, everything below it.
     */
    public void add(File f) {
        files.add(f);
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children)
                    add(c);
            }
        } else {
            totalSize += f.length();
        }
    }

    /**
     * True when the listing holds at most the directory itself.
     */
    public boolean isEmpty() {
        return files.size() <= 1;
    }

    @Override
    public String toString() {
        return dir.getAbsolutePath() + ", " + files.size() + " files (" + FileUtils.byteCountToDisplaySize(totalSize) + ")";
    }
}
