/*
 * Draws a real poster with SWT from four cover entries and checks its pixels. Helpers make solid
 * 20x20 images, save them as PNG, and read a pixel's colour through the image palette. A 300x240
 * layout for 4 covers gives a 2x2 grid. Red, a null entry, a missing file and blue fill the cells
 * in that order, and the null and missing entries show the white logo image.
 */
package org.jallavex.desktop.coverposter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J9, under Xvfb: a poster of the chosen size from a few small images.
 */
class CreatePosterTest {

    static Image filled(Display d, int color) {
        Image img = new Image(d, 20, 20);
        GC gc = new GC(img);
        // The GC holds a native resource and is disposed at once; the image stays alive for the
        // caller to dispose.
        gc.setBackground(d.getSystemColor(color));
        gc.fillRectangle(0, 0, 20, 20);
        gc.dispose();
        return img;
    }

    static File png(Display d, int color, File f) {
        Image img = filled(d, color);
        ImageLoader l = new ImageLoader();
        l.data = new ImageData[]{img.getImageData()};
        l.save(f.getAbsolutePath(), SWT.IMAGE_PNG);
        img.dispose();
        return f;
    }

    static RGB rgb(ImageData d, int x, int y) {
        // getPixel returns a pixel value, which the palette turns into RGB whether the palette is
        // direct or indexed.
        return d.palette.getRGB(d.getPixel(x, y));
    }

    @Test
    void posterOfTheChosenSize(@TempDir Path tmp) throws Exception {
        System.setProperty("jallavex.dir", tmp.toString());
        Display display = Display.getDefault();
        File red = png(display, SWT.COLOR_RED, tmp.resolve("red.png").toFile());
        File blue = png(display, SWT.COLOR_BLUE, tmp.resolve("blue.png").toFile());
        Image logo = filled(display, SWT.COLOR_WHITE);

        CoverPosterOptions o = new CoverPosterOptions(4, 200);
        // 300x240 with 4 covers gives 2 columns and 2 rows.
        assertEquals("", o.changeWidthHeight(300, 240));
        assertEquals(2, o.cols);
        assertEquals(2, o.rows);

        File dest = tmp.resolve("posters/poster.png").toFile();
        CreatePoster p = new CreatePoster(o);
        // a missing file is drawn as the logo, like the null entry
        p.create(dest, Arrays.asList(red, null, new File(tmp.toFile(), "missing.png"), blue), logo, new NullProgressTask());
        // create is done with the logo, so the test that made it disposes it.
        logo.dispose();

        // output holds the file that create wrote.
        assertEquals(dest, p.output);
        ImageData d = new ImageData(dest.getAbsolutePath());
        assertEquals(300, d.width);
        assertEquals(240, d.height);
        // Each sample point lies inside one cell: x 70 and 220 fall in the left and right halves
        // of 300, and y 60 and 180 in the top and bottom halves of 240. Cells fill row by row: red
        // top-left, null top-right, missing file bottom-left, blue bottom-right.
        assertEquals(new RGB(255, 0, 0), rgb(d, 70, 60));
        assertEquals(new RGB(255, 255, 255), rgb(d, 220, 60));
        assertEquals(new RGB(255, 255, 255), rgb(d, 70, 180));
        assertEquals(new RGB(0, 0, 255), rgb(d, 220, 180));
    }
}
