/*
 * Offers a drop-down of path macros and inserts the chosen one into a text field. The combo's
 * items come from getDisplayNames, and this object is passed to the combo as its Consumer, so
 * accept receives each choice.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;

public class PathMacroCombo implements Consumer<String> {

	public final Combo combo;
	final Text text;
	final ArrayList<String> items = new ArrayList<String>();

	public PathMacroCombo(GridComposite c, Text text) {
		this.text = text;
		combo = c.newCombo(null, getDisplayNames(), null, this);
	}

	/**
	 * Wraps the enum name and suffix in braces and records the result as an item; author with
	 * "_first" gives "{author_first}".
	 */
	String add(BookElement e, String suffix) {
		String out = "{";

		out += e.name();
		out += suffix;
		out += "}";

		items.add(out);
		return out;
	}

	void add(BookElement e) {
		add(e, "");
	}

	void addBoth(BookElement e) {
		add(e, "_first");
		add(e);
	}

	List<String> getDisplayNames() {
		// Cleared first so repeated calls don't pile up items. The list starts with an empty entry
		// and ends with a plain "/".
		items.clear();
		items.add("");
		add(BookElement.title);
		add(BookElement.title, "_unique");

		add(BookElement.series_name);

		addBoth(BookElement.author);
		add(BookElement.genre, "_first");
		add(BookElement.language);

		add(BookElement.asin);
		items.add("/");
		return items;
	}

	@Override
	public void accept(String s) {
		// Inserts at the text field's caret. After 500 ms the combo is emptied so it shows no
		// choice.
		text.insert(s);
		SWTAsync.runLater(() -> {
			combo.setText("");
			combo.clearSelection();
		}, 500);

	}

	public void setEnabled(boolean e) {
		combo.setEnabled(e);
	}
}
