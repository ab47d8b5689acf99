package org.jallavex.desktop.swt.manager.editor;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.convert.TagEditor;
import org.jallavex.desktop.swt.layout.GridComposite;

/**
 * Tags tab of the info dialog: one labelled field per editable element of TagEditor. Only fields
 * whose text differs from the book are written back.
 */
public class TagEditorView extends GridComposite implements ITagView {

    final Book book;
    final Map<BookElement, Text> fields = new EnumMap<>(BookElement.class);

    public TagEditorView(Composite parent, int style, Book b) {
        super(parent, style);
        initLayout(2, false, GridData.FILL_BOTH);
        book = b;

        for (BookElement e : TagEditor.instance.getEditableElements()) {
            Text t = newTextPair(label(e));
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = GridComposite.stringWidth(t, 60);
            t.setLayoutData(gd);
            fields.put(e, t);
        }
    }

    /**
     * A readable label from the element name, e.g. narrated_by gives "Narrated By".
     */
    static String label(BookElement e) {
        String[] words = e.name().split("_");
        for (int i = 0; i < words.length; i++)
            words[i] = StringUtils.capitalize(words[i]);
        return String.join(" ", words);
    }

    /**
     * The field's current, possibly edited, text.
     */
    public String fetch(BookElement e) {
        return fields.get(e).getText();
    }

    public void setText(BookElement e, String value) {
        fields.get(e).setText(value);
    }

    @Override
    public void populate() {
        for (Map.Entry<BookElement, Text> f : fields.entrySet())
            f.getValue().setText(book.get(f.getKey()));
    }

    @Override
    public String isChanged() {
        String changes = "";
        for (Map.Entry<BookElement, Text> f : fields.entrySet()) {
            if (!f.getValue().getText().equals(book.get(f.getKey())))
                changes += f.getKey().name() + " ";
        }
        return changes.trim();
    }

    @Override
    public void fetch(Book updatedBook) {
        for (Map.Entry<BookElement, Text> f : fields.entrySet()) {
            String v = f.getValue().getText();
            if (!v.equals(book.get(f.getKey())))
                updatedBook.set(f.getKey(), v);
        }
    }

    /**
     * Only values the API book has replace field text; the others are left as they are.
     */
    @Override
    public void autoFill(Book apiBook) {
        for (Map.Entry<BookElement, Text> f : fields.entrySet()) {
            String v = apiBook.get(f.getKey());
            if (!v.isEmpty())
                f.getValue().setText(v);
        }
    }

    @Override
    public boolean enabled(GetInfoCmd c) {
        return c == GetInfoCmd.PLAY ? ITagView.playable(book) != null : true;
    }

    /**
     * Plays the book from its start.
     */
    @Override
    public void play() {
        ITagView.playFromStart(book);
    }
}
