package org.jallavex.desktop.coverposter;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;

/**
 * Draws a poster of covers for the options and saves it as PNG. Runs on the SWT UI thread.
 */
public class CreatePoster {
    private static final Log log = LogFactory.getLog(CreatePoster.class);

    final CoverPosterOptions option;
    // the written poster, null until create succeeds
    public File output;

    public CreatePoster(CoverPosterOptions option) {
        this.option = option;
    }

    /**
     * Cells are filled row by row from files; a null entry, or a file that fails to load, is drawn
     * as the logo. The grid is scaled once to option.width x option.height and written to dest.
     */
    public void create(File dest, List<File> files, Image logo, IProgressTask task) throws Exception {
        Display display = Display.getCurrent();
        int width = option.cols * (option.size + option.xpadding) - option.xpadding;
        int height = option.rows * (option.size + option.ypadding) - option.ypadding;
        // entries beyond the grid would be drawn outside the image
        int cells = Math.min(files.size(), option.cols * option.rows);

        task.setTask("Creating Poster");
        Image posterImage = new Image(display, width, height);
        GC gc = new GC(posterImage);
        try {
            gc.setAntialias(SWT.ON);
            gc.setInterpolation(SWT.HIGH);

            for (int i = 0; i < cells; i++) {
                task.throwCanceled();
                File f = files.get(i);
                Image image = f != null ? PaintShop.loadImage(f) : null;

                int x0 = option.left_margin + (i % option.cols) * (option.size + option.xpadding);
                int y0 = option.top_margin + (i / option.cols) * (option.size + option.ypadding);
                Image src = image != null ? image : logo;
                gc.drawImage(src, 0, 0, src.getBounds().width, src.getBounds().height, x0, y0, option.size, option.size);
                if (image != null) image.dispose();
                task.setSubTask("Adding image " + (i + 1) + " of " + cells);
            }
            gc.dispose();
            gc = null;

            if (width != option.width || height != option.height) {
                task.setSubTask("Resizing poster from " + width + "x" + height + " to " + option.width + "x" + option.height);
                Image img = new Image(display, option.width, option.height);
                gc = new GC(img);
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
                gc.drawImage(posterImage, 0, 0, width, height, 0, 0, option.width, option.height);
                gc.dispose();
                gc = null;
                posterImage.dispose();
                posterImage = img;
            }
            task.throwCanceled();

            task.setSubTask("Saving to " + dest.getAbsolutePath());
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[]{posterImage.getImageData()};
            dest.getParentFile().mkdirs();
            loader.save(dest.getAbsolutePath(), SWT.IMAGE_PNG);
            output = dest;
            log.info("Wrote " + dest.getAbsolutePath() + " bytes= " + dest.length());
        } finally {
            if (gc != null) gc.dispose();
            posterImage.dispose();
        }
    }
}
