/*
 * Color roles a palette holds; none makes setColors leave a control's colors alone.
 */
package org.jallavex.desktop.swt.layout;

public enum Style {
    background, background2, foreground, interactive, error, success, none;

}
