/*
 * Lists the chapter table columns; each header is the translation of CHAPTER_ plus the upper-cased
 * name, such as CHAPTER_LENGTH_MS.
 */
package org.jallavex.desktop.swt.manager.editor;

import org.jallavex.desktop.swt.i8n.Translate;

public enum ChapterColumn {
        title, start_offset_ms, length_ms, notes;

        public String displayName() {
            return Translate.instance.getString("CHAPTER_" + name().toUpperCase());
        }
}
