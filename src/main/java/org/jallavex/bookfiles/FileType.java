/*
 * Lists the file formats tracked for each entry, with a display label for each. Conversion status
 * and extension lookup are handed to FileTypeUtils.
 */
package org.jallavex.bookfiles;

/**
 * Categories of files we know about.
 */

public enum FileType {
    AAX, M4B, M4A, MP3, PDF, ZIP, ART;


    /**
     * Every current constant has a case. The default branch falls back to the lower-cased name and
     * trips the assertion.
     */
    public String displayName() {
        String out;
        switch (this) {
            case AAX:
                out = "Audible (AAX)";
                break;
            case ART:
                out = "Image";
                break;
            case MP3:
                out = "MP3";
                break;
            case M4B:
                out = "M4B";
                break;
            case PDF:
                out = "PDF";
                break;
            case ZIP:
                out = "ZIP";
                break;
            case M4A:
                out = "M4A";
                break;

            default:
                out = name().toLowerCase();
                assert(false);
                break;
        }
        return out;

    }

    public boolean isConverted() {
        return FileTypeUtils.isOutputFormat(this);
    }

    public String getExtensionWithDot() {
        return FileTypeUtils.getExtensionWithDot(this);
    }

}
