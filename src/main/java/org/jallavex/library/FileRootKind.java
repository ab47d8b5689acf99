/*
 * Kinds of top-level folders under a library base. Only MP3, M4B, M4A and PDF are legacy, and only
 * those map back to a FileType; FileDestination uses that mapping to keep files in per-format
 * folders that already exist.
 */
package org.jallavex.library;

import org.jallavex.bookfiles.FileType;

public enum FileRootKind {
    BOOKS,
    PODCASTS,
    AAX,
    ART,
    M4A,
    M4B,
    MP3,
    PDF,
    THUMB;

    public boolean isLegacy() {
        switch (this) {
            case MP3:
            case M4B:
            case M4A:
            case PDF:
                return true;
            default:
                return false;
        }
    }

    public FileType getLegacyFileType() {
        switch (this) {
            case MP3:
                return FileType.MP3;
            case M4B:
                return FileType.M4B;
            case M4A:
                return FileType.M4A;
            case PDF:
                return FileType.PDF;
            default:
                return null;
        }
    }
}
