/*
 * Edits a library's book and podcast paths. A preset combo picks a sample naming pattern and the
 * books field holds that pattern. A macro combo inserts placeholders into the books field, and a
 * label shows the outcome of verify, which runs on every edit of that field. verify and preview
 * build a BookFileNameStrategy through fetch on a throwaway LibraryRecord, so neither changes the
 * record being edited.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Audible;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.filenaming.BookFileNameStrategy;
import org.jallavex.filenaming.PathParser;
import org.jallavex.filenaming.PreviewFileNames;
import org.jallavex.filenaming.SampleStrategies;
import org.jallavex.filenaming.SampleStrategy;
import org.jallavex.library.LibraryRecord;

public class PathSettingsView extends GridComposite {
	private static final Log log = LogFactory.getLog(PathSettingsView.class);

	Text books;
	Text podcasts;

	public Combo strategyPresetCombo;
	Button previewButton;

	final List<PathParser> strategies = SampleStrategies.instance.getSamples();

	PathMacroCombo pathMacroCombo;

	Label error;

	public PathSettingsView(Composite parent) {
		super(parent, SWT.NONE);

		initLayout(1, false, GridData.FILL_HORIZONTAL);
		gd().minimumWidth = 500;

		strategyPresetCombo = GridComposite.newCombo(this, "File Naming Presets",
				SampleStrategies.instance.displayNames(), null, (e) -> {
					// Relies on the sample list and the display names sharing one order, so the
					// selected index picks the matching sample.
					PathParser m = strategies.get(strategyPresetCombo.getSelectionIndex());
					changed(m);
				});

		GridComposite row = new GridComposite(this, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);

		books = row.newTextPair("Audiobooks");
		books.setText("books/");
		pathMacroCombo = new PathMacroCombo(row, books);

		books.addModifyListener(e -> verify());

		podcasts = row.newTextPair("Podcasts");
		podcasts.setText(SampleStrategies.instance.defaultPodcastPath());

		error = newLabel();
		error.setForeground(Theme.instance.getColor(Style.error));

		GridData gd = (GridData) error.getLayoutData();

		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		// The label fills the row and is at least 50 characters wide, so error messages have room.
		GridComposite.setMinCharWidth(error, 50);

		error.setLayoutData(gd);

		previewButton = newButton("PREVIEW", () -> {
			preview();
		});

	}

	/**
	 * Builds a preview for the current book list. A non-empty error goes to the label, while an
	 * empty one leaves the label's old text. The output is only logged and returned.
	 */
	public String preview() {
		BookFileNameStrategy strategy = fetchStrategy();
		PreviewFileNames preview = new PreviewFileNames(strategy, Audible.instance.getBooks());

		String err = preview.getError();
		String out = preview.getOut();
		if (!err.isEmpty())
			error.setText(err);

		log.info(out);

		return out;
	}

	private BookFileNameStrategy fetchStrategy() {
		LibraryRecord r = new LibraryRecord();
		fetch(r); // set path from edit fields
		return new BookFileNameStrategy(r);
	}

	private void setEnabled() {
	}

	/**
	 * A preset overwrites the books field with its pattern and disables both that field and the
	 * macro combo. Only the custom entry enables them. Setting the text also fires the modify
	 * listener, so verify can run twice.
	 */
	private void changed(PathParser p) {
		log.info("Changed to " + p);

		SampleStrategy s = SampleStrategies.instance.findStrategy(p);
		strategyPresetCombo.setText(SampleStrategies.instance.displayName(s));

		boolean custom = s == SampleStrategy.custom;

		if (!custom)
			books.setText(p.toString());

		books.setEnabled(custom);
		pathMacroCombo.setEnabled(custom);

		verify();
	}

	public void populate(LibraryRecord library) {

		// Empty stored paths fall back to the sample defaults. The preset is then looked up from
		// the stored books path, not from the default shown.
		if (library.getBooksPath().isEmpty())
			books.setText(SampleStrategies.instance.defaultBooksPath());
		else
			books.setText(library.getBooksPath());

		if (library.podcasts_path.isEmpty())
			podcasts.setText(SampleStrategies.instance.defaultPodcastPath());
		else
			podcasts.setText(library.podcasts_path);

		SampleStrategy s = SampleStrategies.instance.findStrategy(library.getBooksPath());
		strategyPresetCombo.setText(SampleStrategies.instance.displayName(s));
		setEnabled();
	}

	// return empty string or error text

	public String verify() {
		// An empty result means the path is valid and colours the label with the success style.
		// Any other text is the error and gets the error style.
		String err = "";

		BookFileNameStrategy s = fetchStrategy();
		if (s != null) {
			err = s.verify();
		}
		error.setText(err);
		if (err.isEmpty())
			Theme.instance.setForeground(error, Style.success);
		else
			Theme.instance.setForeground(error, Style.error);

		return err;
	}

	/**
	 * Both paths are always copied. naming_strategy is written only while a preset is selected
	 * (index 0 or higher), as the enum name of the matching sample.
	 */
	public LibraryRecord fetch(LibraryRecord library) {
		library.setBooksPath(books.getText());
		library.setPodcastsPath(podcasts.getText());

		int i = strategyPresetCombo.getSelectionIndex();
		if (i >= 0) {
			PathParser p = strategies.get(i);
			SampleStrategy s = SampleStrategies.instance.findStrategy(p);
			strategyPresetCombo.setText(SampleStrategies.instance.displayName(s));
			library.naming_strategy = s.name();
		}

		return library;
	}

}
