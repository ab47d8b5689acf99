/*
 * Edits how audiobooks are split: a check box for always splitting, radio buttons for splitting by
 * chapter or by time, and a duration field in minutes. populate loads a LibraryRecord into the
 * controls and, outside production builds, checks that fetch gives the same values back. fetch
 * parses the minutes and writes them with the three flags. verify turns bad input into a message.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import java.time.Duration;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.library.LibraryRecord;

public class SplitSettingsView extends GridComposite {
	private static final Log log = LogFactory.getLog(SplitSettingsView.class);

	Button split;
	Button byChapter;
	Button byTime;

	Button onChapter;

	Text durationAmt;

	public SplitSettingsView(Composite parent) {
		super(parent, SWT.NONE);

		// Three columns: the check box and the chapter radio span all three, while the time radio
		// shares a row with the minutes field and its label.
		initLayout(3, false, 0);
		int INDENT1 = 50;

		split = newCheck("Always Split Audiobooks");
		GridData gd = (GridData) split.getLayoutData();
		gd.horizontalSpan = 3;

		byChapter = newRadio("SPLIT_BY_CHAPTER");
		gd = (GridData) byChapter.getLayoutData();
		gd.horizontalIndent = INDENT1;
		gd.horizontalSpan = 3;

		byTime = newRadio("SPLIT_BY_TIME");

		gd = (GridData) byTime.getLayoutData();
		gd.horizontalIndent = INDENT1;

		durationAmt = newTextInput();

		GridComposite.setMinCharWidth(durationAmt, 5);

		gd = (GridData) durationAmt.getLayoutData();
		gd.widthHint = 50;

		durationAmt.setText("60");
		Label l = newLabel("MINUTES");
		l.setFont(FontShop.instance.textFont());

		update();
	}

	@Override
	public void update() {
	}

	public void populate(LibraryRecord library) {
		// Changes the passed record itself: when neither mode is set, chapter splitting becomes
		// the default.
		if (!library.split_by_chapter && !library.split_by_time) {
			library.split_by_chapter = true;
		}

		split.setSelection(library.split_automatically);
		byChapter.setSelection(library.split_by_chapter);
		byTime.setSelection(library.split_by_time);

		Duration duration = library.getSplitDuration();
		// Shown as whole minutes. Without a duration, the raw stored text is shown instead.
		if (duration != null) {
			long m = duration.toMinutes();
			durationAmt.setText("" + m);
		} else {
			durationAmt.setText(library.split_duration);
		}

		if (!Version.isProd) {
			// Round-trip check: fetching into a fresh record must give back the same flags.
			// Durations that differ are only logged.
			LibraryRecord r = new LibraryRecord();
			fetch(r);

			assert (r.split_automatically == library.split_automatically);
			assert (r.split_by_chapter == library.split_by_chapter);
			assert (r.split_by_time == library.split_by_time);
			Duration d1 = library.getSplitDuration();
			Duration d2 = r.getSplitDuration();
			if (!Objects.equals(d1, d2)) {
				log.info("d1=" + d1 + " d2=" + d2);
			}
		}
	}

	public boolean fetch(LibraryRecord r) { // library Record
		String s = durationAmt.getText();

		// An empty field leaves the record's duration untouched. parseInt rejects anything that
		// isn't a whole number before the ISO-8601 text is built; "90" becomes PT90M. On failure
		// false is returned before any flag is written.
		if (!s.isEmpty()) {
			try {
				Integer.parseInt(s);
				r.setSplitDuration(Duration.parse("PT" + s + "M"));
			} catch (Exception e) {
				return false;
			}
		}

		r.split_automatically = split.getSelection();
		r.split_by_chapter = byChapter.getSelection();
		r.split_by_time = byTime.getSelection();

		return true;
	}

	/**
	 * Returns null when the input is acceptable, otherwise a message. Splitting by time needs a
	 * whole number of at least 1, so "0" gives "Duration must be greater than 0".
	 */
	String verify() {
		LibraryRecord r = new LibraryRecord();
		if (r.split_by_time) {

		}
		boolean ok = fetch(r);

		if (!ok)
			return "Duration must be a number";

		if (byTime.getSelection()) {

			String s = durationAmt.getText();
			if (s.isEmpty()) {
				return "Please enter a duration";
			}
			try {
				int m = Integer.parseInt(s);
				if (m < 1)
					return "Duration must be greater than 0";
			} catch (Exception e) {
				return "Duration must be a number";
			}

		}

		return null;
	}

}
