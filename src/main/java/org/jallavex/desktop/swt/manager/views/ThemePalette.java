/*
 * Draws one colour swatch for each theme style except none, showing the current theme's colours.
 * The constructor lays the squares out once and sizes the widget to fit them. It is its own paint
 * listener and a theme listener until disposed, so every theme change repaints it. A change to a
 * theme other than the one active at construction also makes it visible.
 */
package org.jallavex.desktop.swt.manager.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.IThemeListener;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;

public class ThemePalette extends GridComposite implements IThemeListener, PaintListener {

	/**
	 * Indexed by style ordinal. The slot for Style.none stays null because that style is removed
	 * before the squares are laid out.
	 */
	final Rectangle[] rects = new Rectangle[Style.values().length];
	List<Style> styles = new ArrayList<Style>();
	final Rectangle bounds;
	final String initialTheme;

	public ThemePalette(Composite parent, int style, int squareSize, int padding) {
		super(parent, style);
		initialTheme = Theme.instance.getTheme();

		styles.addAll(List.of(Style.values()));
		styles.remove(Style.none);

		// Each square starts squareSize + padding after the previous one, so the width keeps a
		// trailing padding: three styles with size 10 and padding 2 give 36.
		int x = 0;
		for (Style s : styles) {
			rects[s.ordinal()] = new Rectangle(x, 0, squareSize, squareSize);
			x += squareSize + padding;
		}
		bounds = new Rectangle(0, 0, x, squareSize);

		addPaintListener(this);
		Theme.instance.addListener(this);
		addDisposeListener((e) -> {
			Theme.instance.removeListener(this);
		});

		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.widthHint = bounds.width;
		gd.heightHint = bounds.height;
		setLayoutData(gd);
	}

	@Override
	public Point computeSize(int wHint, int hHint) {
		return new Point(bounds.width, bounds.height);
	}

	@Override
	public void themeChanged() {
		if (!initialTheme.equals(Theme.instance.getTheme()))
			this.setVisible(true);
		redraw();
	}

	@Override
	public void paintControl(PaintEvent e) {
		// Nothing is painted while the system theme is active.
		if (Theme.instance.isSystem())
			return;

		e.gc.setBackground(Theme.instance.getColorNotNull(Style.background));
		e.gc.fillRectangle(0, 0, getBounds().width, getBounds().height);

		for (Style style : styles) {
			Color c = Theme.instance.getColorNotNull(style);
			e.gc.setBackground(c);
			e.gc.fillRectangle(rects[style.ordinal()]);
		}
	}

}
