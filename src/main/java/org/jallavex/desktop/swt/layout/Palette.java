package org.jallavex.desktop.swt.layout;

import org.eclipse.swt.graphics.Color;

/**
 * The colors of a theme (name), indexed by Style ordinal. Slots may be null; the system palette
 * leaves background and foreground empty.
 */
public class Palette {
    private final Color[] colors;

    public Palette(String name, Color[] colors) {
        this.colors = colors;
    }

    public Color getColor(Style s) {
        return colors[s.ordinal()];
    }
}
