/*
 * Checks how DirectoryEntries gives each folder under a temporary root a DirectoryType. The helper
 * types() scans the root, asserts that the root itself is a plain subdirectory, and maps each
 * directory's relative path to its type. The first test builds a small tree and reads it three
 * ways: a books root with subdirectories, a books root without them, and a podcasts root. The
 * second test checks relativePath when the root is the filesystem root.
 */
package org.jallavex.bookfiles;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryEntriesTest {
    @TempDir
    File root;

    /**
     * Scans the root afresh on each call, so one tree can be typed under different root kinds and
     * settings. Files are skipped because only directories are compared.
     */
    Map<String, DirectoryType> types(FileRootKind kind, boolean subdirectories) {
        DirectoryEntries d = new DirectoryEntries(new FileRoot(root, kind), subdirectories, null, new NullProgressTask());
        assertEquals(DirectoryType.subdirectory, d.getRoot().getDirectoryType());
        Map<String, DirectoryType> out = new HashMap<>();
        for (FileEntry e : d.getAll()) {
            if (e.isDir())
                out.put(e.relativePath(), e.getDirectoryType());
        }
        return out;
    }

    @Test
    void directoriesAreTypedByTheirChildren() throws Exception {
        // Audio holds only an m4b. Marked holds a .podcast marker beside an mp3. Images holds only
        // a picture. Series holds a text file plus a Book folder with an mp3. touch creates any
        // missing parent folders.
        for (String f : new String[]{"Audio/a.m4b", "Marked/.podcast", "Marked/a.mp3", "Images/cover.jpg",
                "Series/Book/01.mp3", "Series/notes.txt"})
            FileUtils.touch(new File(root, f));
        // Empty has no file to touch, so mkdirs is needed to make a folder with no children.
        new File(root, "Empty").mkdirs();

        Map<String, DirectoryType> t = types(FileRootKind.BOOKS, true);
        assertEquals(DirectoryType.audiobook, t.get("Audio"));
        assertEquals(DirectoryType.podcast, t.get("Marked"));
        assertEquals(DirectoryType.subdirectory, t.get("Images"));
        assertEquals(DirectoryType.subdirectory, t.get("Empty"));
        // Series stays a plain subdirectory even though a child folder holds audio; only the
        // nested Book folder is an audiobook.
        assertEquals(DirectoryType.subdirectory, t.get("Series"));
        assertEquals(DirectoryType.audiobook, t.get("Series/Book"));

        // Without subdirectories the folders are listed but not entered.
        t = types(FileRootKind.BOOKS, false);
        // Audio's own m4b no longer makes it an audiobook when folders are listed without being
        // entered.
        assertEquals(DirectoryType.subdirectory, t.get("Audio"));
        assertFalse(t.containsKey("Series/Book"));

        // Under a podcasts root every folder is a podcast folder.
        t = types(FileRootKind.PODCASTS, true);
        assertEquals(DirectoryType.podcast, t.get("Images"));
        assertEquals(DirectoryType.podcast, t.get("Series/Book"));
    }

    @Test
    void relativePathsUnderAFilesystemRootKeepTheirFirstCharacter() {
        // With root "/", the root's path already ends in the separator, so the expected "lib/..."
        // shows that no extra character is cut after it.
        assertEquals("lib/a/b.m4b", FileEntry.relativePath(new File("/"), new File("/lib/a/b.m4b")));
    }
}
