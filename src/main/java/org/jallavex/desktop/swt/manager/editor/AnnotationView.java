/*
 * Shows a book's annotations in a table above a text area and plugs into the info dialog through
 * ITagView. Clicking a row puts that annotation's text in the area and asks the enclosing
 * GetInfoDialog to refresh its buttons. play() hands the first selected annotation to AudibleGUI.
 * The table is filled by populate(), which the constructor queues with SWTAsync.runLater and which
 * runs again after autoFill() fetches the book's annotations through APIManager.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.books.Annotation;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;

public class AnnotationView extends GridComposite implements ITagView, SelectionListener {

    final Book book;
    private static final Log log = LogFactory.getLog(AnnotationView.class);
    final AnnotationTable table;
    StyledText text;

    public AnnotationView(Composite parent, Book b) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        book = b;
        GridData gd = getGridData();
        gd.heightHint = 550;
        table = new AnnotationTable(this);
        table.init();
        gd = (GridData) table.getTable().getLayoutData();
        gd.heightHint = 550;
        table.addRowListener((evt, annotation) -> rowClicked(annotation));
        text = newTextArea(false, SWT.MULTI | SWT.V_SCROLL, "");
        gd = (GridData) text.getLayoutData();
        gd.heightHint = 200;

        SWTAsync.runLater(() -> {
            populate();
        });
    }

    @Override
    public void play() {
        Annotation a = table.getFirstSelected();
        if (a != null) {
            AudibleGUI.instance.playAnnotation(book, a);
        }
    }

    private void rowClicked(Annotation a) {
        text.setText(a.text);

        refreshButtons();
    }

    @Override
    public void refreshButtons() {
        // The dialog is found through the parent's data; if the parent carries anything else,
        // nothing is refreshed.
        if (getParent().getData() instanceof GetInfoDialog) {
            GetInfoDialog d = (GetInfoDialog) getParent().getData();
            d.refreshButtons();
        }
    }

    @Override
    public boolean enabled(GetInfoCmd c) {

        switch (c) {
            case AUTO_FILL:
                return true;
            // PLAY needs exactly one selected row and a playable file on disk. Any other selection
            // falls through to false, as do other commands.
            case PLAY:
                List<Annotation> sel = table.getSelectedItems();
                if (sel.size() == 1) {
                    File f = Audible.instance.getPlayableFile(book);
                    return f != null && f.exists();
                }
        }
        return false;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent selectionEvent) {

    }

    @Override
    public void populate() {
        List<Annotation> annotations = book.getAnnotationList();
        table.setItems(annotations);
        // An empty list leaves the table blank and shows the translated NO_ANNOTATIONS message
        // instead.
        if (annotations.isEmpty())
            text.setText(Translate.instance.getTranslation("NO_ANNOTATIONS"));

    }

    @Override
    public String isChanged() {
        // An empty string tells the caller that nothing here has changed.
        return "";
    }

    @Override
    public void fetch(Book updatedBook) {

    }

    @Override
    public void autoFill(Book apiBook) {
        // Annotations are fetched for this view's book, not for apiBook. Any failure is only
        // logged, and the table stays as it was.
        try {
            APIManager.instance.getAnnotations(book);
            populate();
        } catch (Exception e) {
            log.error(e);
        }
    }
}
