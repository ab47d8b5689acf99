/*
 * Names the annotation table columns and turns each one into its translated header text.
 */
package org.jallavex.desktop.swt.manager.editor;

import org.jallavex.desktop.swt.i8n.Translate;

public enum AnnotationColumn {
    date, startPosition, type, text, creationTime, endPosition, lastModificationTime, annotationId;

    /**
     * Four constants use fixed keys, and the rest use their upper-cased name, so endPosition looks
     * up ENDPOSITION. A missing translation throws a RuntimeException carrying the key.
     */
    public String displayName() {
        String k = null;
        switch (this) {
            case creationTime:
                k = "CREATED_DATE";
                break;
            case lastModificationTime:
                k = "LAST_MODIFIED";
                break;
            case type:
                k = "TYPE";
                break;
            case startPosition:
                k = "START_POSITION";
                break;
            default:
                k = name().toUpperCase();
                break;
        }
        String out = Translate.instance.getTranslation(k);
        if (out == null) throw new RuntimeException(k);

        assert out != null;
        return out;
    }
}
