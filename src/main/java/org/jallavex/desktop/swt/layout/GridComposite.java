package org.jallavex.desktop.swt.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.util.shop.FontShop;

/**
 * A Composite with a GridLayout and helpers that add widgets to it. Every widget a helper makes
 * gets GridData, and every label is a key or plain text (translated with pass-through).
 */
public class GridComposite extends Composite {
    private static final Log log = LogFactory.getLog(GridComposite.class);

    /**
     * This composite's own layout data, once a layout is set up.
     */
    public GridData gridData;

    /**
     * No layout yet; call initLayout or initLayoutFillMax.
     */
    public GridComposite(Composite parent, int style) {
        super(parent, style);
    }

    public GridComposite(Composite parent, int style, int numColumns, boolean equalWidth, int gridDataStyle) {
        super(parent, style);
        initLayout(numColumns, equalWidth, gridDataStyle);
    }

    /**
     * A one-column composite that fills its parent.
     */
    public static GridComposite newFillBoth(Composite parent) {
        GridComposite c = new GridComposite(parent, SWT.NONE);
        c.initLayoutFillMax();
        return c;
    }

    public void initLayout(int numColumns, boolean equalWidth, int gridDataStyle) {
        setLayout(new GridLayout(numColumns, equalWidth));
        gridData = new GridData(gridDataStyle);
        setLayoutData(gridData);
    }

    /**
     * One column, filling and grabbing space both ways.
     */
    public void initLayoutFillMax() {
        initLayout(1, false, GridData.FILL_BOTH);
    }

    public GridData getGridData() {
        return gridData;
    }

    public GridData gd() {
        return gridData;
    }

    private static String tr(String s) {
        return Translate.instance.getTranslation(s);
    }

    private int numColumns() {
        Layout l = getLayout();
        return l instanceof GridLayout g ? g.numColumns : 1;
    }

    private Button newButton(int style, String label) {
        Button b = new Button(this, style);
        b.setText(tr(label));
        b.setLayoutData(new GridData());
        return b;
    }

    public Button newCheck(String label) {
        return newButton(SWT.CHECK, label);
    }

    public Button newRadio(String label) {
        return newButton(SWT.RADIO, label);
    }

    public Button newButton(String label) {
        return newButton(SWT.PUSH, label);
    }

    public Button newButton(String label, Runnable onClick) {
        Button b = newButton(SWT.PUSH, label);
        b.addListener(SWT.Selection, e -> onClick.run());
        return b;
    }

    public static Button newButton(Composite parent, int style, String text) {
        Button b = new Button(parent, style);
        b.setText(tr(text));
        b.setLayoutData(new GridData());
        return b;
    }

    public Label newLabel(String textOrKey) {
        Label l = new Label(this, SWT.NONE);
        l.setText(tr(textOrKey));
        l.setLayoutData(new GridData());
        return l;
    }

    public Label newLabel() {
        return newLabel("");
    }

    /**
     * A bold caption.
     */
    public Label newHeaderLabel(String key) {
        Label l = newLabel(key);
        l.setFont(FontShop.instance.headerFont());
        return l;
    }

    /**
     * A caption and an empty value label, which is returned for setText.
     */
    public Label newLabelPair(String label) {
        newLabel(label);
        Label value = new Label(this, SWT.NONE);
        value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return value;
    }

    /**
     * A caption and a single-line text field, which is returned.
     */
    public Text newTextPair(String label) {
        newLabel(label);
        return newTextInput();
    }

    public Text newTextInput() {
        Text t = new Text(this, SWT.SINGLE | SWT.BORDER);
        t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return t;
    }

    public StyledText newTextArea(boolean editable, int style, String text) {
        StyledText t = new StyledText(this, style);
        t.setEditable(editable);
        t.setText(text);
        t.setLayoutData(new GridData(GridData.FILL_BOTH));
        return t;
    }

    /**
     * A multi-line scrolling text in parent; the caller sets its layout data.
     */
    public static StyledText createStyledText(Composite parent) {
        return new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    }

    /**
     * A caption and a read-only drop-down list.
     */
    public Combo newCombo(String label) {
        return newCombo(this, label, new ArrayList<>(), null, null);
    }

    /**
     * No caption when labelOrNull is null. onSelect gets the chosen item's text.
     */
    public Combo newCombo(String labelOrNull, List<String> items, String initialOrNull, Consumer<String> onSelect) {
        return newCombo(this, labelOrNull, items, initialOrNull, onSelect);
    }

    public static Combo newCombo(Composite parent, String labelOrNull, List<String> items, String initialOrNull, Consumer<String> onSelect) {
        if (labelOrNull != null) {
            Label l = new Label(parent, SWT.NONE);
            l.setText(tr(labelOrNull));
            l.setLayoutData(new GridData());
        }
        Combo c = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        for (String s : items)
            c.add(s);
        if (initialOrNull != null)
            c.setText(initialOrNull);
        if (onSelect != null)
            c.addListener(SWT.Selection, e -> onSelect.accept(c.getText()));
        return c;
    }

    /**
     * A titled Group with a GridLayout of numColumns, filling the width.
     */
    public Group newGroup(String titleOrKey, int numColumns) {
        Group g = new Group(this, SWT.NONE);
        g.setText(tr(titleOrKey));
        g.setLayout(new GridLayout(numColumns, false));
        g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return g;
    }

    /**
     * A horizontal line across all columns.
     */
    public Label newHorizontalSeparator() {
        Label l = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = numColumns();
        l.setLayoutData(gd);
        return l;
    }

    /**
     * A row of push buttons, one per command, labelled with its name. Each button's data is its
     * command, and a click passes the command to onClick.
     */
    public <E extends Enum<E>> List<Button> createButtonBar(int style, E[] commands, Consumer<E> onClick) {
        GridComposite bar = new GridComposite(this, style, commands.length, false, GridData.FILL_HORIZONTAL);
        List<Button> list = new ArrayList<>();
        for (E c : commands) {
            Button b = bar.newButton(c.name());
            b.setData(c);
            b.addListener(SWT.Selection, e -> onClick.accept(c));
            list.add(b);
        }
        return list;
    }

    /**
     * Ctrl (Cmd on macOS) + A selects all the text.
     */
    public static void addKeyListener(StyledText t) {
        t.addListener(SWT.KeyDown, e -> {
            if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'a' || e.keyCode == 'A'))
                t.selectAll();
        });
    }

    /**
     * The pixel width of chars average characters in the control's font.
     */
    public static int stringWidth(Control c, int chars) {
        GC gc = new GC(c);
        try {
            gc.setFont(c.getFont());
            return (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * chars);
        } finally {
            gc.dispose();
        }
    }

    private static GridData gridDataOf(Control c) {
        if (c.getLayoutData() instanceof GridData gd)
            return gd;
        GridData gd = new GridData();
        c.setLayoutData(gd);
        return gd;
    }

    /**
     * Makes the control at least chars characters wide.
     */
    public static void setMinCharWidth(Control c, int chars) {
        int w = stringWidth(c, chars);
        GridData gd = gridDataOf(c);
        gd.minimumWidth = w;
        gd.widthHint = Math.max(gd.widthHint, w);
    }

    /**
     * Gives every control the widest one's preferred width plus extra, then lays the shell out
     * again.
     */
    public static void makeSameWidth(Control[] controls, int extra) {
        int max = 0;
        for (Control c : controls)
            max = Math.max(max, c.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        for (Control c : controls)
            gridDataOf(c).widthHint = max + extra;
        if (controls.length > 0)
            controls[0].getShell().layout(true, true);
    }

    /**
     * Sets the items, in list order, to each element's toString() and selects selected.
     */
    public static <T> void setComboItems(Combo combo, List<T> items, T selected) {
        combo.removeAll();
        for (T t : items)
            combo.add(t.toString());
        combo.select(items.indexOf(selected));
    }

    /**
     * One line: class, bounds, layout data.
     */
    public static String inspect1(Control c) {
        String s = c.getClass().getSimpleName() + " bounds=" + c.getBounds();
        if (c.getLayoutData() instanceof GridData gd) {
            s += " GridData[" + gd + "]";
        } else if (c.getLayoutData() != null) {
            s += " " + c.getLayoutData();
        }
        if (c instanceof Composite comp && comp.getLayout() != null)
            s += " layout=" + comp.getLayout();
        return s;
    }

    /**
     * The control and everything under it, one inspect1 line each, indented by depth.
     */
    public static String inspectControl(Control c) {
        StringBuilder sb = new StringBuilder();
        inspectControl(c, "", sb);
        return sb.toString();
    }

    private static void inspectControl(Control c, String indent, StringBuilder sb) {
        sb.append(indent).append(inspect1(c)).append('\n');
        if (c instanceof Composite comp) {
            for (Control ch : comp.getChildren())
                inspectControl(ch, indent + "  ", sb);
        }
    }

    /**
     * Every control under root. A child of a GridLayout parent whose layout data is not GridData
     * is logged, since laying it out would fail.
     */
    public static List<Control> getAllControls(Composite root) {
        List<Control> list = new ArrayList<>();
        addAll(root, list);
        return list;
    }

    private static void addAll(Composite parent, List<Control> list) {
        boolean grid = parent.getLayout() instanceof GridLayout;
        for (Control c : parent.getChildren()) {
            list.add(c);
            Object d = c.getLayoutData();
            if (grid && d != null && !(d instanceof GridData))
                log.error("Expected GridData in " + inspect1(parent) + " for " + inspect1(c));
            if (c instanceof Composite comp)
                addAll(comp, list);
        }
    }
}
