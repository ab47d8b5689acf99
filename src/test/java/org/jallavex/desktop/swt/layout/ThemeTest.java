/*
 * Loads the bundled themes through the Theme singleton and checks their palettes, switching
 * between them, the fallback for an unknown name, and restoring native colours on an open window.
 * All tests share Theme.instance, so each sets the theme it needs, and the class ends on "system".
 */
package org.jallavex.desktop.swt.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThemeTest {

    @BeforeAll
    static void init() {
        new FontShop(Display.getDefault());
        // Theme.init runs only when no instance exists yet, so a class run earlier may already
        // have made it.
        if (Theme.instance == null)
            Theme.init();
        Theme.instance.loadThemes();
    }

    @AfterAll
    static void backToSystem() {
        // Leaves the shared theme on "system" for whatever runs next.
        Theme.instance.setTheme("system");
    }

    @Test
    void bundledThemesGiveLightAndDarkPalettes() {
        List<String> names = Theme.instance.getThemeNames();
        // "system" is first, so light has index 1 and dark index 2.
        assertEquals(List.of("system", "light", "dark"), names);

        List<Palette> palettes = Theme.instance.getPalettes();
        // Only light and dark have palettes; "system" has none of its own.
        assertEquals(2, palettes.size());
        for (Palette p : palettes) {
            for (Style s : Style.values()) {
                // Style.none has no colour in any palette; every other style has one.
                if (s == Style.none)
                    assertNull(p.getColor(s));
                else
                    assertNotNull(p.getColor(s), s.name());
            }
        }
        RGB light = Theme.instance.createPalette("light").getColor(Style.background).getRGB();
        RGB dark = Theme.instance.createPalette("dark").getColor(Style.background).getRGB();
        // The light background has the larger RGB sum; white, for example, sums to 765.
        assertTrue(light.red + light.green + light.blue > dark.red + dark.green + dark.blue);
    }

    @Test
    void setThemeSwitchesPaletteAndUnknownFallsBackToSystem() {
        assertTrue(Theme.instance.setTheme("dark"));
        assertEquals("dark", Theme.instance.getTheme());
        assertEquals(2, Theme.instance.getThemeIndex());
        assertTrue(Theme.instance.isDark());
        assertEquals(Theme.instance.createPalette("dark").getColor(Style.foreground), Theme.instance.getForeground());
        // Setting the theme already in use returns false, so the result reports a change.
        assertFalse(Theme.instance.setTheme("dark"));

        assertTrue(Theme.instance.setTheme("light"));
        assertEquals(new RGB(255, 255, 255), Theme.instance.getColor(Style.background).getRGB());

        // An unknown name leaves the theme name empty and acts as system: no background colour,
        // but interactive still has one.
        Theme.instance.setTheme("no-such-theme");
        assertEquals("", Theme.instance.getTheme());
        assertTrue(Theme.instance.isSystem());
        assertNull(Theme.instance.getColor(Style.background));
        assertNotNull(Theme.instance.getColor(Style.interactive));
    }

    @Test
    void backToSystemResetsTheControlsOfAnOpenWindow() {
        Shell shell = new Shell();
        Label label = new Label(new Composite(shell, SWT.NONE), SWT.NONE);
        // Taken before any theme is applied, so it is the native colour to return to.
        Color nativeBackground = label.getBackground();
        Theme.instance.setTheme("dark");
        Theme.instance.applyTheme(shell);
        assertEquals(Theme.instance.getColor(Style.background), label.getBackground());

        Theme.instance.setTheme("system");
        Theme.instance.applyTheme(shell);
        // Applying "system" again restores the exact native background on the label.
        assertEquals(nativeBackground, label.getBackground());
        shell.dispose();
    }
}
