/*
 * Tests the layout arithmetic of CoverPosterOptions, which ties poster width and height, cover
 * size, padding, columns and rows to a given cover count. Each change method returns an empty
 * string on success, or else a message, and re-derives the other fields. validate() gives the same
 * kind of message for the current state. assertGridFits checks that the grid fits within the
 * poster, with padding between covers but none after the last one.
 */
package org.jallavex.desktop.coverposter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoverPosterOptionsTest {

    static void assertGridFits(CoverPosterOptions o) {
        // For n columns there are n sizes and n - 1 gaps: n * (size + xpadding) - xpadding.
        assertTrue(o.cols * (o.size + o.xpadding) - o.xpadding <= o.width, o.inspect());
        assertTrue(o.rows * (o.size + o.ypadding) - o.ypadding <= o.height, o.inspect());
    }

    @Test
    void startingLayoutIsValidAndGrowsForManyCovers() {
        CoverPosterOptions o = new CoverPosterOptions(526, 600);
        assertEquals("", o.validate());
        // The starting grid has a cell for each of the 526 covers.
        assertTrue(o.cols * o.rows >= 526);
        assertEquals(600, o.width);

        // 600 pixels cannot hold 10000 covers of the minimum size, so the poster grows
        CoverPosterOptions big = new CoverPosterOptions(10000, 600);
        assertEquals("", big.validate());
        assertTrue(big.width > 600);
        assertTrue(big.cols * big.rows >= 10000);
    }

    @Test
    void changesReDeriveTheOtherFields() {
        CoverPosterOptions o = new CoverPosterOptions(526, 600);

        assertEquals("", o.changeWidthHeight(1920, 1080));
        assertTrue(o.cols * o.rows >= 526, o.inspect());
        // the largest covers that fit: one pixel more and 526 no longer fit
        assertTrue((1920 / (o.size + 1)) * (1080 / (o.size + 1)) < 526, o.inspect());
        assertGridFits(o);

        assertEquals("", o.changeCols(10));
        assertEquals(10, o.cols);
        // With 10 columns, 1920 / 10 = 192 per cover, and 1080 / 192 rounded down gives 5 rows.
        assertEquals(192, o.size);
        assertEquals(5, o.rows);

        assertEquals("", o.changeRows(4));
        // With 4 rows, 1080 / 4 = 270, and 1920 / 270 rounded down gives 7 columns.
        assertEquals(270, o.size);
        assertEquals(7, o.cols);

        assertEquals("", o.changeSize(100));
        // At size 100, 1920 / 100 rounds down to 19 columns and 1080 / 100 rounds down to 10 rows.
        assertEquals(19, o.cols);
        assertEquals(10, o.rows);
        assertGridFits(o);

        // a wide poster with one row: the cover is no wider than the poster
        assertEquals("", o.changeWidthHeight(300, 2000));
        assertEquals("", o.changeRows(1));
        // With one row, the 2000-pixel height would allow far larger covers, but the size is held
        // to the 300-pixel width, leaving room for one column.
        assertEquals(300, o.size);
        assertEquals(1, o.cols);
    }

    @Test
    void badValuesAreReported() {
        CoverPosterOptions o = new CoverPosterOptions(20, 600);
        // Size 5 is refused and leaves the options in a state that validate() also rejects.
        assertNotEquals("", o.changeSize(5));
        assertFalse(o.validate().isEmpty());

        o = new CoverPosterOptions(20, 600);
        // Each refusal uses a fresh object, so one failed change cannot affect the next check.
        assertNotEquals("", o.changeRows(0));
        o = new CoverPosterOptions(20, 600);
        assertNotEquals("", o.changeCols(1000));
        o = new CoverPosterOptions(20, 600);
        assertNotEquals("", o.changeWidthHeight(600, -1));

        // fields the dialog could not parse hold -1
        o = new CoverPosterOptions(20, 600);
        o.size = -1;
        assertFalse(o.validate().isEmpty());

        // a grid larger than the poster
        o = new CoverPosterOptions(20, 600);
        o.cols++;
        assertFalse(o.validate().isEmpty());
    }

    @Test
    void presetsAreValidUniqueAndNamed() {
        CoverPosterOptions base = new CoverPosterOptions(526, 600);
        List<CoverPosterOptions> presets = CoverPosterOptions.getPresets(base);
        assertTrue(presets.size() > 2);
        HashSet<String> sizes = new HashSet<>();
        for (CoverPosterOptions p : presets) {
            assertEquals("", p.validate(), p.inspect());
            assertFalse(p.name.isEmpty());
            // add returns false on a repeated "width x height", so each preset has its own poster
            // size.
            assertTrue(sizes.add(p.width + "x" + p.height));
            assertTrue(p.cols * p.rows >= 526, p.inspect());
        }

        // a copy is independent of its source
        CoverPosterOptions copy = new CoverPosterOptions(presets.get(1));
        copy.changeSize(50);
        // Changing the copy's size changes its toString but not the preset's, and copy() brings
        // every printed field back to the preset's values.
        assertNotEquals(copy.toString(), presets.get(1).toString());
        copy.copy(presets.get(1));
        assertEquals(copy.toString(), presets.get(1).toString());
    }
}
