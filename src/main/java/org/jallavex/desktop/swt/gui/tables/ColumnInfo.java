package org.jallavex.desktop.swt.gui.tables;

/**
 * One EnumTable column: header text, starting pixel width, whether it is shown, and a stable id.
 */
public class ColumnInfo {
    public String displayName = "";
    public int width = 100;
    public boolean visible = true;
    public String id = "";
}
