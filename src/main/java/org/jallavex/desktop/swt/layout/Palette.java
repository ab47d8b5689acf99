package org.jallavex.desktop.swt.layout;

import org.eclipse.swt.graphics.Color;

/**
 * A named set of colors, indexed by Style ordinal. Slots may be null; the system palette leaves
 * background and foreground empty.
 */
public class Palette {
    private final String name;
    private final Color[] colors;

    public Palette(String name, Color[] colors) {
        this.name = name;
        this.colors = colors;
    }

    public Color getColor(Style s) {
        return colors[s.ordinal()];
    }
}
