package org.jallavex.desktop.swt.manager.editor;

/**
 * Command buttons of the book info dialog, in button order. Each has the keys BUTTON_name and
 * TIP_name.
 */
public enum GetInfoCmd {
    AUTO_FILL, PLAY
}
