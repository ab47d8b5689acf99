package org.jallavex.desktop.swt.manager.editor;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * Image tab of the info dialog: shows the book's cover and lets the user pick another image file,
 * which the dialog then uses to retag the book.
 */
public class ImageEditorView extends GridComposite implements ITagView {

    final Book book;
    /**
     * null unless the user picked a replacement image.
     */
    File newImage = null;
    Image image;
    final Canvas canvas;
    final Label path;

    public ImageEditorView(Composite parent, Book b) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);
        book = b;

        canvas = new Canvas(this, SWT.DOUBLE_BUFFERED);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 400;
        gd.heightHint = 400;
        canvas.setLayoutData(gd);
        canvas.addPaintListener(e -> {
            if (image == null || image.isDisposed()) return;
            // Scaled to fit the canvas with its proportions kept.
            Rectangle ca = canvas.getClientArea();
            Rectangle ib = image.getBounds();
            double scale = Math.min(ca.width / (double) ib.width, ca.height / (double) ib.height);
            int w = (int) (ib.width * scale);
            int h = (int) (ib.height * scale);
            if (w > 0 && h > 0)
                e.gc.drawImage(image, 0, 0, ib.width, ib.height, (ca.width - w) / 2, (ca.height - h) / 2, w, h);
        });

        path = newLabel("");
        path.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        newButton("Choose Image", this::chooseImage);

        addDisposeListener(e -> {
            if (image != null) image.dispose();
        });
    }

    /**
     * Shows f, or nothing when f is null. Returns false when f does not load as an image.
     */
    boolean show(File f) {
        Image img = f == null ? null : PaintShop.loadImage(f);
        if (f != null && img == null) return false;
        if (image != null) image.dispose();
        image = img;
        path.setText(f == null ? "" : f.getAbsolutePath());
        canvas.redraw();
        return true;
    }

    void chooseImage() {
        FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
        fd.setFilterExtensions(new String[]{"*.jpg;*.jpeg;*.png", "*.*"});
        String name = fd.open();
        if (name == null) return;
        File f = new File(name);
        if (show(f)) {
            newImage = f;
        } else {
            MessageBoxFactory.showError(getShell(), "Unable to load image " + f.getAbsolutePath());
        }
    }

    @Override
    public void populate() {
        show(newImage != null ? newImage : Audible.instance.getImageFileOrNull(book));
    }

    @Override
    public String isChanged() {
        return newImage != null ? "image" : "";
    }

    /**
     * The book holds no image; the dialog reads newImage itself.
     */
    @Override
    public void fetch(Book updatedBook) {
    }

    /**
     * The API book carries no image, so there is nothing to fill.
     */
    @Override
    public void autoFill(Book apiBook) {
    }

    @Override
    public boolean enabled(GetInfoCmd c) {
        return c == GetInfoCmd.PLAY ? ITagView.playable(book) != null : false;
    }

    /**
     * Plays the book from its start.
     */
    @Override
    public void play() {
        ITagView.playFromStart(book);
    }
}
