/*
 * Singleton enum that classifies files by their lower-cased extension. A static initializer fills
 * two tables, one from extension to Kind and one from extension to FileType, with keys that
 * include the dot. Both lookups take the text from the last dot of the lower-cased name.
 * determineKind always yields a value, falling back to other, while determineFileType may yield
 * null. DirectoryEntries and FileEntry call these when they create entries.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.HashMap;

public enum ExtensionMap {
    instance;


    static final HashMap<String, Kind> extensionKindMap = new HashMap<>();
    /**
     * This table covers a different set from the Kind table: ".png" is an image kind but has no
     * FileType, and ".pdf" has FileType PDF but Kind other.
     */
    static final HashMap<String, FileType> extensionMediaTypeMap = new HashMap<>();

    static {

        extensionKindMap.put(".m4a", Kind.audio);
        extensionKindMap.put(".m4b", Kind.audio);
        extensionKindMap.put(".mp3", Kind.audio);
        extensionKindMap.put(".aax", Kind.audio);
        extensionKindMap.put(".aaxc", Kind.audio);
        extensionKindMap.put(".aa", Kind.audio);

        extensionKindMap.put(".png", Kind.image);
        extensionKindMap.put(".jpg", Kind.image);
        extensionKindMap.put(".jpeg", Kind.image);
        extensionKindMap.put(".gif", Kind.image);


        extensionKindMap.put(".json", Kind.json);
        extensionKindMap.put(".txt", Kind.txt);
        extensionKindMap.put(".info", Kind.txt);

        extensionMediaTypeMap.put(".m4a", FileType.M4A);
        extensionMediaTypeMap.put(".m4b", FileType.M4B);

        extensionMediaTypeMap.put(".aax", FileType.AAX);

        extensionMediaTypeMap.put(".mp3", FileType.MP3);

        extensionMediaTypeMap.put(".jpg", FileType.ART);
        extensionMediaTypeMap.put(".pdf", FileType.PDF);

    }


    /**
     * Determines the kind of a file from whether it is a directory and from its extension.
     *
     * @param f the file to classify
     * @return the kind; never null
     */
    public Kind determineKind(File f) {
        Kind kind;

        // Decided by the disk through isDirectory, not by the name.
        if (f.isDirectory()) {
            kind = Kind.dir;
        } else {
            String ext = f.getName().toLowerCase();
            int ch = ext.lastIndexOf('.');

            // Example: "Book.Part1.M4B" becomes ".m4b", which maps to audio. A dot-less name that
            // exists on disk is looked up whole and normally falls to other.
            if (ch != -1) ext = ext.substring(ch);
            else {
                if (!f.exists()) { // no extension and not on disk: treat as a directory
                    return Kind.dir;
                }
            }
            kind = extensionKindMap.get(ext);
            if (kind == null) kind = Kind.other;
        }
        return kind;
    }

    /**
     * Returns null for a directory and for any extension missing from the table. Example:
     * "cover.JPG" gives ART, but "cover.jpeg" gives null.
     */
    FileType determineFileType(File f) {
        FileType type = null;

        if (!f.isDirectory()) {
            String ext = f.getName().toLowerCase();
            int ch = ext.lastIndexOf('.');

            if (ch != -1) ext = ext.substring(ch);
            type = extensionMediaTypeMap.get(ext);
        }
        return type;
    }


}
