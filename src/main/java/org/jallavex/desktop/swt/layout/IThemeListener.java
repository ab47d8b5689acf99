/*
 * Callback invoked after a theme switch or a recoloring pass.
 */
package org.jallavex.desktop.swt.layout;

public interface IThemeListener {
    void themeChanged();
}
