/*
 * Asks the user for one line of text in a modal dialog, with a wrapped, translated message above a
 * length-limited input field. getTextInput() builds the dialog inside an SWTAsync task, opens it
 * and hands back the result field. That field is set only when OK is pressed, so cancelling yields
 * null. createDialogArea() builds the message first and then the input, and initializeBounds()
 * sizes the shell from the requested minimum width.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.util.StringTools;

public class TextInputDialog extends JFaceDialog {

	final String title;
	final String body;
	final String initialText;
	final int width;
	final int maxTextLength;
	StyledText msgText;
	Text input;

	String result = null;
	private static final Log LOG = LogFactory.getLog(TextInputDialog.class);

	public TextInputDialog(Shell parentShell, String title, String body, String initialText, int maxTextLength, int min_width) {
		super(parentShell);
		int style = SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | getDefaultOrientation();
		// SWT.CLOSE is cleared again, so the shell keeps its title bar but gets no close box, and
		// the user leaves through the dialog buttons.
		style&= ~SWT.CLOSE;
		setShellStyle(style);
		this.title = title;
		this.body = body;
		this.initialText = initialText;
		this.width = min_width;
		this.maxTextLength = maxTextLength;
	}

	public static String getTextInput(final Shell parentShell, final String title, final String body, final String initalText, int maxTextLength, int min_width) {
		// Opens the dialog on the UI thread and waits for the entered text.
		final AtomicReference<String> choice = new AtomicReference<>();

		SWTAsync.block(new SWTAsync("getTextInput") {

			@Override
			public void task() {
				TextInputDialog ld = new TextInputDialog(parentShell, title, body, initalText, maxTextLength, min_width);

				ld.open();
				choice.set(ld.result);

				// Hides the shell if it still exists and is not disposed once open() has returned.
				Shell lds = ld.getShell();
				if (lds != null && !lds.isDisposed()) {
					lds.setVisible(false);
				}
			}
		});

		return choice.get();
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(Translate.instance.getString(title));
		shell.setImages(PaintShop.getAppIconList());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		GridComposite composite = GridComposite.newFillBoth(parent);
		GridData gd = composite.gd();
		gd.horizontalIndent = 5;
		gd.verticalIndent = 5;

		createInfoText(composite);
		createTextInput(composite);

		return composite;
	}

	protected void createInfoText(GridComposite composite) {

		int style = SWT.MULTI | SWT.READ_ONLY | SWT.WRAP;
		// The body key is translated, then wrapped with a width of 100 before it fills the
		// read-only area.
		String t = StringTools.wrap(Translate.instance.getTranslation(body), 100);
		msgText = composite.newTextArea(false, style, t);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.minimumWidth = 200;
		gd.minimumHeight = 70 + 20;
		msgText.setLayoutData(gd);
		msgText.setFont(FontShop.instance.dialogFont());

		// Giving the read-only area the shell's background makes it look like a label rather than
		// an input.
		Color bg = composite.getShell().getBackground();
		if (bg != null)
			msgText.setBackground(bg);
	}


	protected void createTextInput(final GridComposite c) {

		GridComposite composite = new GridComposite(c, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);

		input = composite.newTextInput();
		input.setTextLimit(maxTextLength);
		input.setText(initialText);

		// Selecting the initial text before focusing means the first keystroke replaces it.
		input.selectAll();
		input.forceFocus();
	}


	@Override
	protected void initializeBounds () {

		super.initializeBounds();

		// Width is the larger of two values: the width laid out at min_width dialog units, and the
		// shell's unconstrained width. Height comes from the first layout. For example, if
		// min_width converts to 400 pixels but the content wants 520, the shell is 520 wide.
		Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(width), SWT.DEFAULT);
		int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if (bestSizeWidth > bestSize.x) bestSize.x = bestSizeWidth;
		getShell().setSize(bestSize.x, bestSize.y);
	}

	@Override
	protected void okPressed() {
		this.result = input.getText();
		super.okPressed();
	}
}
