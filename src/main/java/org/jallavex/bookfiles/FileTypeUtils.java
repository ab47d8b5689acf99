package org.jallavex.bookfiles;

import java.io.File;

/**
 * File type lookups. FileType.getExtensionWithDot and FileType.isConverted delegate here, so
 * nothing here may call them.
 */
public class FileTypeUtils {

    /**
     * The type from the extension, or null for directories and unknown extensions.
     */
    public static FileType getFileType(File f) {
        return ExtensionMap.instance.determineFileType(f);
    }

    /**
     * The playable formats a conversion writes: M4B, M4A and MP3. False for null.
     */
    public static boolean isOutputFormat(FileType t) {
        return t == FileType.M4B || t == FileType.M4A || t == FileType.MP3;
    }

    /**
     * The lower-case extension with its dot, for example ".m4b". ART is ".jpg".
     */
    public static String getExtensionWithDot(FileType t) {
        switch (t) {
            case AAX:
                return ".aax";
            case M4B:
                return ".m4b";
            case M4A:
                return ".m4a";
            case MP3:
                return ".mp3";
            case PDF:
                return ".pdf";
            case ZIP:
                return ".zip";
            case ART:
                return ".jpg";
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * Strips the extension of the last path component: "a/b.m4b" gives "a/b", while "a.b/c" is
     * returned unchanged.
     */
    public static String removeExtension(String path) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        if (dot > slash + 1)
            return path.substring(0, dot);
        return path;
    }

    /**
     * Maps an extension with its dot, for example ".mp3", to its type; null when unknown.
     */
    public static FileType fromExtension(String extWithDot) {
        return ExtensionMap.extensionMediaTypeMap.get(extWithDot.toLowerCase());
    }
}
