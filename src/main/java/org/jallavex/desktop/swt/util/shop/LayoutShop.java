package org.jallavex.desktop.swt.util.shop;

import org.eclipse.swt.layout.GridLayout;

/**
 * Layout helpers.
 */
public class LayoutShop {

    /**
     * A GridLayout of unequal columns with the given margins and the same spacing both ways.
     */
    public static GridLayout createGridLayout(int numColumns, int marginWidth, int marginHeight, int spacing) {
        GridLayout l = new GridLayout(numColumns, false);
        l.marginWidth = marginWidth;
        l.marginHeight = marginHeight;
        l.horizontalSpacing = spacing;
        l.verticalSpacing = spacing;
        return l;
    }
}
