package org.jallavex.desktop.swt.manager.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * Modal choice among options, shown as radios in a group titled by body. result holds the chosen
 * option; it stays null when the dialog is cancelled. Subclasses add content above the options
 * through createTop, or replace the options through createRadioGroup.
 */
public class RadioOptionDialog extends JFaceDialog implements SelectionListener {

    final String title;
    final String body;
    final int min_width;
    Object[] options;
    final int initialRadio;
    Button[] radios;

    Object result = null;

    public RadioOptionDialog(Shell parentShell, String title, String body, int min_width, Object[] options, int initialRadio) {
        super(parentShell);
        this.title = title;
        this.body = body;
        this.min_width = min_width;
        this.options = options;
        this.initialRadio = initialRadio;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getTranslation(title));
        shell.setImages(PaintShop.getAppIconList());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite c = GridComposite.newFillBoth(parent);
        createTop(c);
        createRadioGroup(c);
        return c;
    }

    /**
     * Content above the options; none by default.
     */
    protected void createTop(GridComposite c) {
    }

    /**
     * One radio per option, labelled by its toString. The initial radio starts selected and is the
     * result until another is picked.
     */
    protected void createRadioGroup(GridComposite c) {
        Group group = c.newGroup(body, 1);
        radios = new Button[options.length];
        for (int i = 0; i < options.length; i++) {
            radios[i] = GridComposite.newButton(group, SWT.RADIO, options[i].toString());
            radios[i].setData(options[i]);
            radios[i].addSelectionListener(this);
        }
        if (initialRadio >= 0 && initialRadio < options.length) {
            radios[initialRadio].setSelection(true);
            result = options[initialRadio];
        }
    }

    /**
     * min_width is in dialog units; the dialog is never narrower.
     */
    @Override
    protected Point getInitialSize() {
        Point p = super.getInitialSize();
        p.x = Math.max(p.x, convertHorizontalDLUsToPixels(min_width));
        return p;
    }

    /**
     * Records the option of a radio that became selected. Push buttons never report a selection,
     * so subclasses that use them set result themselves.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.widget instanceof Button b && (b.getStyle() & SWT.RADIO) != 0 && b.getSelection())
            result = b.getData();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
    }

    @Override
    protected void cancelPressed() {
        result = null;
        super.cancelPressed();
    }
}
