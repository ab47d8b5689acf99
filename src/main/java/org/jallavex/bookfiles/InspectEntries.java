package org.jallavex.bookfiles;

import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * Readable listings of scanned entries.
 */
public class InspectEntries {

    /**
     * Prints the entry and, when recursive, the tree below it, indented by depth.
     */
    public static void inspect(FileEntry root, boolean recursive, int depth) {
        System.out.println("  ".repeat(depth) + root.inspect());
        if (root.isDir() && recursive) {
            for (FileEntry e : root.getChildren())
                inspect(e, true, depth + 1);
        }
    }

    /**
     * One line per entry (path, type or kind, size), then the file count and total size.
     */
    public static String inspect(Collection<FileEntry> entries) {
        StringBuilder out = new StringBuilder();
        long total = 0;
        int files = 0;
        for (FileEntry e : entries) {
            out.append(e.getAbsolutePath());
            if (e.isDir()) {
                out.append("  ").append(e.getDirectoryType() != null ? e.getDirectoryType().displayName() : "Directory");
            } else {
                files++;
                total += e.length();
                out.append("  ").append(e.getFileType() != null ? e.getFileType().displayName() : e.getKind().name());
                out.append("  ").append(FileUtils.byteCountToDisplaySize(e.length()));
            }
            if (!e.exists())
                out.append("  (missing)");
            out.append("\n");
        }
        out.append(files).append(" files, ").append(FileUtils.byteCountToDisplaySize(total));
        return out.toString();
    }
}
