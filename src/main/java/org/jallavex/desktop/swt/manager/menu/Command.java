package org.jallavex.desktop.swt.manager.menu;

import org.jallavex.desktop.swt.i8n.Translate;

/**
 * The commands of the main window's menu. The dialogs that offer some of them hand the chosen one
 * back to the main window, which runs it.
 */
public enum Command {
    New_Library, Open_Library, Migrate_Library, Manage_Libraries, Book_Info, Split, Create_Poster, Connect, Logout,
    Enter_License, Purchase, Upgrade, Request_Refund, Delete_License, Theme, Status_Window, Quit,
    Test_File_Naming, Test_Retag, Test_Usage_Dialogs;

    /**
     * The label: the name with spaces for underscores, e.g. "New Library", translated when a
     * translation exists.
     */
    @Override
    public String toString() {
        return Translate.instance.getTranslation(name().replace('_', ' '));
    }
}
