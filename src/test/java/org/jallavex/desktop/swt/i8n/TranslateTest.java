/*
 * Checks the shared Translate instance: a miss returns its input, keys map to English text, format
 * fills arguments by position, and enum headers of three editor classes show words rather than
 * keys.
 */
package org.jallavex.desktop.swt.i8n;

import static org.junit.jupiter.api.Assertions.*;

import org.jallavex.desktop.swt.manager.editor.AnnotationColumn;
import org.jallavex.desktop.swt.manager.editor.ChapterColumn;
import org.jallavex.desktop.swt.manager.editor.GetInfoDialog;
import org.junit.jupiter.api.Test;

class TranslateTest {
    final Translate t = Translate.instance;

    @Test
    void missesComeBackUnchangedAndKeysTranslate() {
        assertEquals("Copying Library", t.getTranslation("Copying Library"));
        assertEquals("NO_SUCH_KEY", t.getString("NO_SUCH_KEY"));
        // The two-argument form returns the given default on a miss, here "", instead of the key.
        assertEquals("", t.getTranslation("NO_SUCH_KEY", ""));
        assertEquals("Cancel", t.getTranslation("BUTTON_CANCEL"));
        assertEquals("Cancel", t.getString("BUTTON_CANCEL"));

        // Translated text passed back in stays as it is.
        String body = t.getTranslation("UNSAVED_CHANGES_BODY");
        assertNotEquals("UNSAVED_CHANGES_BODY", body);
        // Translated text looked up as a key is a miss, so it comes back unchanged.
        assertEquals(body, t.getTranslation(body));
        // A miss with placeholders or quotes is not mangled by format either.
        assertEquals("Deleted {x} don't", t.format("Deleted {x} don't"));
    }

    @Test
    void headersOfTheFirstCommitEnumsAreWords() {
        // A header must hold no underscore and must not equal the constant's name in upper case; a
        // constant x showing "X" would fail.
        for (AnnotationColumn c : AnnotationColumn.values())
            assertFalse(c.displayName().contains("_") || c.displayName().equals(c.name().toUpperCase()), c.displayName());
        for (ChapterColumn c : ChapterColumn.values())
            assertFalse(c.displayName().startsWith("CHAPTER_"), c.displayName());
        // Each editor tab must show something other than its constant name.
        for (GetInfoDialog.EditorTabs e : GetInfoDialog.EditorTabs.values())
            assertNotEquals(e.name(), e.displayName());
    }

    @Test
    void formatsTakeTheirArgumentsInOrder() {
        // Titles get (count, max), bodies (max, count).
        assertEquals("Audible Accounts: 6 of 10", t.format("USAGE_WARN_TITLE", 6, 10));
        assertEquals("Too Many Audible Accounts: 12 of 10", t.format("USAGE_EXCEED_TITLE", 12, 10));
        // Bodies take the maximum first: (10, 6) gives "up to 10 Audible" and "6 accounts have
        // been used".
        String warn = t.format("USAGE_WARN_BODY", 10, 6);
        assertTrue(warn.contains("up to 10 Audible") && warn.contains("6 accounts have been used"), warn);
        String exceed = t.format("USAGE_EXCEED_BODY", 10, 12);
        assertTrue(exceed.contains("up to 10 Audible") && exceed.contains("and 12 have been used"), exceed);
        assertTrue(t.format("USAGE_NOTICE_BODY", 5).contains("more than 5 Audible"));
        // The argument goes in after the blank line exactly as given, its newline included.
        assertEquals("Delete these files?\n\n/a/b.mp3\n/a/c.mp3", t.format("CONFIRM_DELETE_FILE_BODY", "/a/b.mp3\n/a/c.mp3"));
        assertEquals("Make /lib/x the current library?", t.format("CONFIRM_LIB", "/lib/x"));
        assertEquals("Make a poster from 12 cover images.", t.format("HEADER_LABEL", 12));
        assertEquals("Lifetime updates", t.format("LICENSE_LIFETIME_UPDATES"));
    }
}
