/*
 * Loads named color themes from a JSON resource or file, turns the chosen one into a palette of
 * SWT colors indexed by Style, and pushes it onto shells and their control trees. init creates the
 * single instance, and loadThemes must run before setTheme or getPalettes can find any named
 * theme, since the constructor starts with an empty theme map and the system palette. applyTheme
 * first tags each control with the Style it should use for background and foreground, then
 * setColors reads those tags to set actual colors. Later theme switches recolor every open shell
 * from the same tags. setTheme rebuilds the palette, refreshes the dark flag, recolors shells and
 * then notifies registered listeners.
 */
package org.jallavex.desktop.swt.layout;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.util.EventNotifier;
import org.jallavex.util.Platform;

/**
 * Manages color themes and applies them to SWT shells and controls.
 */
public class Theme extends EventNotifier<IThemeListener> {
    /**
     * Single instance created by init and reached statically by callers.
     */
    public static Theme instance;
    private static final Log log = LogFactory.getLog(Theme.class);

    /**
     * Name used for the system entry in pickers and prefs; the field theme usually holds ""
     * instead once system mode is active.
     */
    final static String systemThemeName = "system";

    /**
     * SWT system property written by preInit and setTheme, "true" only for the system theme.
     */
    public static final String useSystemTheme = "org.eclipse.swt.display.useSystemTheme";

    /**
     * Reported verbatim by inspect as dark_debug.
     */
    static String debug = "";

    /**
     * Cache of created colors under "r,g,b" keys from newColor and RGB-text-plus-factor keys from
     * getContrastingColor, so each distinct color is allocated once and shared by every palette
     * that uses it.
     */
    HashMap<String, Color> colorMap = new HashMap<>();
    /**
     * Field initializers run before the constructor body, so createSystemPalette already sees the
     * OS dark setting through getSystemColor.
     */
    boolean isDark = Display.isSystemDarkTheme();
    /**
     * Latch set by the first real setColors(Shell) pass.
     */
    boolean needClear = false;
    /**
     * Active theme name; "" means system mode.
     */
    String theme = "";
    /**
     * Maps a theme name to an object of Style name to "#RRGGBB" strings.
     */
    JSONObject themes = new JSONObject();

    /**
     * The property is true when prefs are missing, unreadable, or name the system theme, and false
     * only when prefs name another theme.
     */
    public static void preInit() {
        boolean set = true;
        try {
            Prefs p = Directories.loadPrefs();
            if (p != null) {
                if (!systemThemeName.equals(p.theme)) {
                    set = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.setProperty(Theme.useSystemTheme, set ? "true" : "false");
    }

    /**
     * Meant to run once; a second call trips the assert when assertions are enabled, otherwise it
     * replaces the instance.
     */
    public static void init() {
        assert instance == null;
        instance = new Theme();

        if (Platform.isMac() && Platform.majorVersion() < 14) {
            // on older macOS, combo colors are left to the system.
            combosBroken = true;
        }


    }

    /**
     * When true, applyTheme tags every Combo with Style.none so setColors leaves its colors
     * untouched.
     */
    private static boolean combosBroken = false;
    /**
     * Palette that getColor reads; replaced as a whole on every theme switch.
     */
    Palette currentColors;

    /**
     * Starts with no named themes and the system palette; loadThemes fills the map afterwards.
     */
    private Theme() {
        themes = new JSONObject();
        currentColors = createSystemPalette();
    }

    public void loadThemes() {
        // Any failure, including a missing resource, empties the map, leaving only the fixed
        // entries that getThemes adds.
        try (InputStream str = getClass().getResourceAsStream("/org/jallavex/themes.json")) {
            themes = new JSONObject(IOUtils.toString(str, StandardCharsets.UTF_8));
            if (Version.isDev) {
                // debugging support.
                String debug = """
                        {
                            "background": "#FAFA00",
                            "background2": "#00F0F0",
                            "foreground": "#005000",
                            "interactive": "#0000A0",
                            "error": "#FF0000",
                            "success": "#00FF00"
                          }""";

                // Dev builds add a "debug" theme with loud colors; getThemes lists it, but
                // getPalettes leaves it out.
                themes.put("debug", new JSONObject(debug));
            }
        } catch (Throwable th) {
            themes = new JSONObject();
            log.error("Theme error", th);
        }
    }

    /**
     * A custom file wins only if it exists, parses, and holds at least one theme; an empty object
     * is thrown and caught here, so it also falls back to the bundled resource.
     */
    public void loadThemes(File f) {
        if (f != null && f.exists()) {
            try {
                themes = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
                if (themes.keySet().isEmpty()) throw new Exception("Expected themes");
                return;
            } catch (Throwable th) {
                log.error(th);
            }
        }

        // didn't find user / custom themes. Use defaults.
        loadThemes();
    }

    /**
     * Example: keys {ocean, light, dark, debug} give [system, light, dark, debug, ocean]. The
     * three fixed names lead even when absent from the JSON, because they are inserted at index 0
     * in reverse order.
     */
    public List<String> getThemes() {
        ArrayList<String> l = new ArrayList<>();
        for (String k : themes.keySet()) {
            if (!(k.equals("dark") || k.equals("light")))
                l.add(k);
        }
        Collections.sort(l);

        // Move all special ones to the front of the list.
        l.add(0, "dark");
        l.add(0, "light");
        l.add(0, systemThemeName);
        return l;
    }

    /**
     * Names without a JSON entry, such as system when the file lacks it, yield null from
     * createPalette and are skipped, so there may be fewer palettes than getThemes entries.
     */
    public List<Palette> getPalettes() {
        // returns all possible palettes.  Called for UI view.

        ArrayList<Palette> paletteList = new ArrayList<>();
        for (String s : getThemes()) {
            if (s.equals("debug")) continue;
            Palette p = createPalette(s);
            if (p == null) continue;

            paletteList.add(p);
        }


        return paletteList;
    }

    public String getTheme() {return theme;}

    public List<String> getThemeNames() {
        return getThemes();
    }

    /**
     * Index into getThemes for a picker, with "" mapping to 0, the system entry. With [system,
     * light, dark, ocean], theme ocean returns 3; a name not in the list returns 0 after the
     * assert.
     */
    public int getThemeIndex() {
        if (theme.equals("")) return 0;

        List<String> list = getThemes();
        for (int x = 0; x < list.size(); x++) {
            if (theme.equals(list.get(x))) return x;
        }

        assert (false);
        return 0;
    }

    /**
     * Inline CSS for Browser content. Example: a white background and black foreground give
     * "...background-color: #ffffff; color: #000000; ", lowercase because toHex uses
     * Integer.toHexString. In light system mode, or in system mode on macOS, only the font part is
     * returned.
     */
    public String getHTMLCSS(boolean useBG2) {
        String style = "font-size: 12px;font-family: Roboto, Arial, sans-serif;";

        if (isSystem()) {
            if (isDark() && !Platform.isMac()) {
                // Dark system mode outside macOS: use black background and white text.
                style += "background-color: black; color: white; ";
            }
        } else {
            // Use the provided theme
            style += String.format("background-color: %s; color: %s; ",
                    rgbString(getColor(useBG2 ? Style.background2 : Style.background)),
                    rgbString(getColor(Style.foreground)));
        }
        return style;


    }

    public static String rgbString(Color c) {
        RGB rgb = c.getRGB();
        return "#" + toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue);
    }

    public static String rgbString(RGB rgb) {
        return "#" + toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue);
    }

    /**
     * Appends alpha without "#": (255,0,0) with alpha 128 gives "ff000080".
     */
    public static String debugRGB(RGB rgb, int alpha) {
        return toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue) + toHex(alpha);
    }

    /**
     * Two-digit lowercase hex, zero-padded: 10 gives "0a" and 255 gives "ff". Values over 255
     * yield three digits, which only the asserts catch.
     */
    public static String toHex(int b) {
        assert (b >= 0 && b <= 255);
        String s = Integer.toHexString(b);
        if (s.length() == 1) s = "0" + s;
        if (s.length() != 2) {
            System.currentTimeMillis();
        }
        assert (s.length() == 2);
        return s;
    }


    /**
     * Fallback used by createPalette when a theme omits a role; none returns null, so that slot
     * stays without a color.
     */
    String defaultColor(Style style) {
        switch (style) {
            case background -> {return "#FFFFFF";}
            case background2 -> {return "#E0E0E0";}
            case foreground -> {return "#000000";}
            case interactive -> {return "#0000F0";}
            case error -> {return "#FF0000";}
            case success -> {return "#00FF00";}
            case none -> {return null;}
            default -> {
                assert false;
                return "#FFFFFF"; // illegal.
            }
        }
    }

    /**
     * Builds one color per Style ordinal from the theme JSON and returns null for unknown names. A
     * value that isn't "#RRGGBB" hex makes newColor throw NumberFormatException.
     */
    public Palette createPalette(String name) {
        JSONObject j = themes.optJSONObject(name);
        if (j == null) return null;
        Color colors[] = new Color[Style.values().length];

        for( Style c : Style.values()) {
            colors[c.ordinal()] = newColor(j.optString(c.name(), defaultColor(c)));
        }
        return new Palette(name, colors);
    }


    /**
     * Accepts both "" and the system name in any case, since setTheme can leave either one stored.
     */
    public boolean isSystem() {
        return theme.equals("") || theme.equalsIgnoreCase(systemThemeName);
    }

    /**
     * Only interactive, error and success get colors, dark-adjusted through getSystemColor. The
     * other slots stay null, and setColors passes those nulls on to reset controls to SWT
     * defaults.
     */
    private Palette createSystemPalette() {
        Color[] colors = new Color[Style.values().length];

        colors[Style.interactive.ordinal()]  = getSystemColor(SWT.COLOR_BLUE);
        colors[Style.error.ordinal()]  = getSystemColor(SWT.COLOR_RED);
        colors[Style.success.ordinal()]  = getSystemColor(SWT.COLOR_GREEN);
        return new Palette("", colors);
    }

    /**
     * Returns false only when a non-system name equals the current theme. For "system", theme is
     * blanked first, so the comparison fails and the switch always runs. An unknown name also ends
     * in system mode with the system palette, while the property is set to false.
     */
    public boolean setTheme(String t) {
        boolean system = systemThemeName.equals(t);
        if (system) theme = "";

        if (t.equals(theme)) return false;

        log.info("Setting color theme to " + t);
        theme = t;
        System.setProperty(Theme.useSystemTheme, system ? "true" : "false");

        JSONObject j = themes.optJSONObject(t);
        if (j == null) {
            theme = "";
            currentColors = createSystemPalette();
        } else {
            currentColors = createPalette(t);
        }

        // The dark flag must be current before shells are recolored, since getSystemColor reads
        // it. Listeners run last, so they see the finished palette and the recolored widgets.
        _updateDark();
        updateKnownShells();
        broadcastChange();
        return true;
    }

    /**
     * Skipped until the main GUI exists. Otherwise every shell of the current display is
     * recolored; a null display throws, and the error is caught and logged.
     */
    private void updateKnownShells() {
        if (AudibleGUI.instance == null)
            return;
        try {
            Display d = Display.getCurrent();
            for (Shell s : d.getShells()) {
                setColors(s);
            }
        } catch (Throwable th) {
            log.error(th);
        }

    }

    private void broadcastChange() {
        for (IThemeListener l : this.getListeners())
            l.themeChanged();
    }

    private Color newGray(int i) {
        return newColor(i, i, i);
    }

    //  use our own memory manager
    private Color newColor(int r, int g, int b) {
        // Example key: "30,144,255".
        String key = r + "," + g + "," + b;
        Color c = colorMap.get(key);
        if (c == null) {
            // Requires the UI thread, because Display.getCurrent() is null elsewhere.
            c = new Color(Display.getCurrent(), r, g, b);
            colorMap.put(key, c);
        }
        return c;
    }

    public boolean isDark() {
        return isDark;
    }


    public Color getColor(Style style) {
        return currentColors.getColor(style);
    }

    /**
     * Falls back to the raw SWT system color for null roles, without the dark-mode lightening that
     * getSystemColor applies; for example, foreground in system mode returns the display's black.
     */
    public Color getColorNotNull(Style style) {
        Color c = getColor(style);
        if (c == null) {
            int systemColor = SWT.COLOR_WHITE;
            switch (style) {
                case background -> {
                    systemColor = SWT.COLOR_WHITE;
                }
                case background2 -> {
                    systemColor = SWT.COLOR_WIDGET_BACKGROUND;
                }
                case foreground -> {
                    systemColor = SWT.COLOR_BLACK;
                }
                case interactive -> {
                    systemColor = SWT.COLOR_BLUE;
                }
                case error -> {
                    systemColor = SWT.COLOR_RED;
                }
                case success -> {
                    systemColor = SWT.COLOR_GREEN;
                }
                case none -> {
                    assert false;
                    systemColor = SWT.COLOR_WHITE; // none means can't call.
                }
            }
            c = Display.getCurrent().getSystemColor(systemColor);
            assert c != null;
        }
        return c;
    }

    /**
     * Creates a fresh Color on each call, not stored in colorMap.
     */
    public Color getForegroundForBackgrounds(Color bg1, Color bg2) {
        RGB f = getForegroundForBackgrounds(bg1.getRGB(), bg2.getRGB());
        return new Color(Display.getCurrent(), f);
    }

    /**
     * Example: black and white backgrounds average 127.5, which is below 128, so white is chosen.
     */
    public RGB getForegroundForBackgroundsOld(RGB bg1, RGB bg2) {
        double luminance1 = luminance(bg1);
        double luminance2 = luminance(bg2);
        double avgLuminance = (luminance1 + luminance2) / 2;
        RGB out;
        if (avgLuminance < 128) {
            out = new RGB(0xFF, 0xFF, 0xFF);
        } else {
            out = new RGB(0, 0, 0);
        }

        log.info("Foreground for " + rgbString(bg1) + " and " + rgbString(bg2) + " is " + rgbString(out));
        return out;

    }

    /**
     * Picks the candidate whose weaker contrast against the two backgrounds is highest, and a tie
     * keeps the earlier candidate. Example among the fixed candidates: for backgrounds white and
     * (200,200,200), black scores min(5101, 4001) = 4001 while white scores only 1.27, so black
     * wins.
     */
    public RGB getForegroundForBackgrounds(RGB bg1, RGB bg2) {
        // Define black, white, and some gray colors
        RGB white = new RGB(255, 255, 255);
        RGB black = new RGB(0, 0, 0);
        RGB darkGray = new RGB(85, 85, 85);
        RGB lightGray = new RGB(170, 170, 170);

        ArrayList<RGB> potentialColors = new ArrayList<>();
        potentialColors.add(white);
        potentialColors.add(black);
        potentialColors.add(darkGray);
        potentialColors.add(lightGray);

        // Palette roles join the candidates, so a themed color can win when it contrasts well
        // enough; null roles in system mode are skipped.
        for (Style s : Style.values()) {
            Color c = getColor(s);
            if (c != null)
                potentialColors.add(c.getRGB());
        }

        // Check each potential color for contrast
        double bestContrast = 0;
        RGB bestColor = black; // Default to black in case none meet criteria

        for (RGB color : potentialColors) {
            double contrastWithBg1 = contrastRatio(color, bg1);
            double contrastWithBg2 = contrastRatio(color, bg2);
            double minContrast = Math.min(contrastWithBg1, contrastWithBg2);

            if (minContrast > bestContrast) {
                bestContrast = minContrast;
                bestColor = color;
            }
        }

        return bestColor;

    }

    /**
     * The larger luminance is always on top, so the ratio is at least 1; the 0.05 keeps pure black
     * from dividing by zero.
     */
    private static double contrastRatio(RGB color, RGB other) {
        double l1 = Math.max(luminance(color), luminance(other));
        double l2 = Math.min(luminance(color), luminance(other));
        return (l1 + 0.05) / (l2 + 0.05);
    }

    /**
     * Weighted sum of the raw 0-255 channels; the weights sum to 1, so the result also ranges from
     * 0 to 255.
     */
    private static double luminance(RGB rgb) {
        return 0.2126 * rgb.red + 0.7152 * rgb.green + 0.0722 * rgb.blue;
    }


    /**
     * The theme_applied marker is set only outside prod builds. It stores an Exception whose stack
     * shows where the shell was first configured, and a second call logs it and returns before
     * touching the font.
     */
    public void configureShell(Shell shell, boolean setColors) {
        if ( shell.getData("theme_applied") instanceof Exception e) {
            log.error("Theme already applied", e);
            return;
        }
        if (!Version.isProd)
            shell.setData("theme_applied", new Exception("created"));

        shell.setFont(FontShop.instance.dialogFont());
        if (setColors && !isSystem()) {
            shell.setForeground(getColor(Style.foreground));
            shell.setBackground(getColor(Style.background));
        }
    }

    /**
     * Tags must be written by applyTheme(Control, boolean) before setColors reads them. Otherwise
     * every control, including those inside Groups, would get the plain background and foreground
     * roles.
     */
    public void applyTheme(Shell shell) {
        FontShop.instance.applyFonts(shell);
        _updateDark();
        for (Control c : shell.getChildren()) {
            applyTheme(c, false);
        }
        setColors(shell);

        if (Version.isDev) {
            GridComposite.getAllControls(shell); // scan all layouts.
        }
    }

    /**
     * A light named theme still counts as dark when the OS is dark.
     */
    private void _updateDark() {
        isDark = theme.equals("dark") || Display.isSystemDarkTheme();
    }


    /**
     * Same tag-then-color order as the shell version, applied to one subtree.
     */
    public void applyTheme(Control c) {
        applyTheme(c, false);
        setColors(c);
    }

    /**
     * Inside a Group the whole subtree defaults to background2. Tags are written only when absent,
     * so choices from setBackground and setForeground survive re-theming, because those use the
     * same "background" and "foreground" keys as the Style names.
     */
    private void applyTheme(Control c, boolean inBackground2) {
        if (c instanceof Group)
            inBackground2 = true;

        Font font = c.getFont();
        if (font != null) {
            // Diagnostic only: prints fonts that FontShop did not cache.
            boolean cached = FontShop.instance.isCachedFont(font);
            if (!cached) System.out.println("uncached font:" + font + " for " + c);
        }

        // Both tags are set to none, but setColors checks only the foreground tag, which is enough
        // to skip every color call for the combo.
        if (combosBroken && c instanceof Combo) {
            c.setData(Style.foreground.name(), Style.none);
            c.setData(Style.background.name(), Style.none);
        }

        if (c.getData(Style.background.name()) == null)
            c.setData(Style.background.name(), inBackground2 ? Style.background2 : Style.background);

        if (c.getData(Style.foreground.name()) == null)
            c.setData(Style.foreground.name(), Style.foreground);

        if (c instanceof Composite) {
            for (Control ch : ((Composite) c).getChildren()) {
                applyTheme(ch, inBackground2);
            }
        }
        if (c instanceof Button button) {
            Object data = button.getData();
            // JFace dialog buttons carry their id as data. Only the default English labels are replaced.
            if (data instanceof Integer i) {
                switch (i) {
                    case IDialogConstants.OK_ID -> {
                        if (IDialogConstants.OK_LABEL.equals(button.getText()))
                            button.setText(Translate.instance.getTranslation("BUTTON_OK"));
                    }
                    case IDialogConstants.CANCEL_ID -> {
                        if (IDialogConstants.CANCEL_LABEL.equals(button.getText()))
                            button.setText(Translate.instance.getTranslation("BUTTON_CANCEL"));

                    }
                    default -> {

                    }
                }
            }
        }
    }

    /**
     * In system mode, shells keep native colors until some theme has been applied. After that,
     * null palette colors are written too, which resets SWT to its defaults, and the shell's
     * children no longer inherit its background.
     */
    private void setColors(Shell shell) {
        if (shell != null) {
            // Shell style every time even if system so that Dark mode that needs to be applied later is applied.
            if (isSystem() && !needClear)
                return;

            needClear = true; // we've applied styles. So deviate from system theme.

            shell.setForeground(getColor(Style.foreground));
            shell.setBackground(getColor(Style.background));
            // In theme mode INHERIT_FORCE makes children draw over the shell's background; system
            // mode switches this off.
            shell.setBackgroundMode(isSystem() ? SWT.INHERIT_NONE : SWT.INHERIT_FORCE); // this seems to be inherited by new controls, awesomely.

            // Apply to all children widgets recursively
            Control[] children = shell.getChildren();
            for (Control c : children) {
                setColors(c);
            }
        }
    }


    public Color newColor(String colorStr) {
        if (colorStr == null)
            return null;

        assert (colorStr.startsWith("#"));
        assert (colorStr.length() == 7);
        Color c = newColor(Integer.valueOf(colorStr.substring(1, 3), 16),
                Integer.valueOf(colorStr.substring(3, 5), 16),
                Integer.valueOf(colorStr.substring(5, 7), 16));

        assert (colorStr.equalsIgnoreCase(rgbString(c)));
        return c;
    }

    /**
     * Stores the role as a tag before applying it, so later setColors passes and theme switches
     * keep this choice, and applyTheme won't overwrite the existing tag.
     */
    public void setBackground(Control c, Style b) {
        c.setData("background",b);
        Color bg = getColor(b);
        c.setBackground(bg);
    }

    public void setForeground(Control c, Style f) {
        c.setData("foreground",f);
        Color fg = getColor(f);
        c.setForeground(fg);
    }
    /**
     * Reads the role tags written by applyTheme or setBackground/setForeground, defaulting to
     * background and foreground for untagged controls, then recurses so every descendant is
     * recolored.
     */
    private void setColors(Control c) {
        if (c != null) {
            // control style every time even if system so that Dark mode that needs to be applied later is applied.
            if (c instanceof Browser || c instanceof Table)
                System.currentTimeMillis();
            Style b = (Style)c.getData("background");
            Style f = (Style)c.getData("foreground");

            if (b == null) b = Style.background;
            if (f == null) f = Style.foreground;
            try {
                Color fc = getColor(f); // may be null in system mode. Check below.
                Color bc = getColor(b);
                Color bc2 = getColor(Style.background2);

                getSystemColor(SWT.COLOR_DARK_GRAY);
                getSystemColor(SWT.COLOR_DARK_YELLOW);

                // INHERIT_DEFAULT lets children without their own background show the composite's
                // background.
                if (c instanceof Composite com) {
                    com.setBackgroundMode(SWT.INHERIT_DEFAULT); // this seems to be inherited by new controls, awesomely.
                }

                if (c instanceof Group group) {
                }

                // When either color is null, as in system mode, the null colors below give the
                // control SWT's defaults back, and the children are still visited.

                // check for special values (none = no color, and probably want to leave the system value in place);
                if (f != Style.none) {
                    c.setForeground(fc);
                    c.setBackground(bc);
                    // Tables and trees draw rows on background2 and headers on background,
                    // regardless of the control's own tag.
                    if (c instanceof Table table) {
                        // Tables have a lot of settings.
                        if (bc != null && bc.equals(bc2)) {
                            System.currentTimeMillis();
                            bc2 = getColor(Style.background);
                        }

                        table.setHeaderBackground(getColor(Style.background));
                        table.setBackground(getColor(Style.background2));
                        table.setHeaderForeground(fc);
                    }


                    if (c instanceof Tree) {
                        // Trees have a lot of settings.
                        Tree t = (Tree) c;
                        t.setHeaderBackground(getColor(Style.background));
                        t.setBackground(getColor(Style.background2));
                        t.setHeaderForeground(fc);
                    }

                    // The selected tab uses the control's own tag colors.
                    if (c instanceof CTabFolder) {
                        CTabFolder tab = (CTabFolder) c;
                        tab.setSelectionBackground(bc);
                        tab.setSelectionForeground(fc);
                    }


                }

                // Controls implementing IThemeListener are notified on every pass, and both
                // applyTheme and setTheme trigger such passes.
                if (c instanceof IThemeListener l) {
                    l.themeChanged();
                }
            } catch (Exception e) {
                // Setting colors may throw on some controls; ignore and continue with children.
            }

            // The recursion sits outside the try, so a failure on one control still lets its
            // children be recolored.
            if (c instanceof Composite) {
                for (Control ch : ((Composite) c).getChildren()) {
                    setColors(ch);
                }
            }
        }
    }

    /**
     * Moves each channel toward 255 by the factor: with 0.5, (0,0,255) becomes (127,127,255) after
     * truncation. The result is cached under the RGB text plus the factor, a key form distinct
     * from newColor's "r,g,b".
     */
    private Color getContrastingColor(Color color, float correctionFactor) {

        float red = (255 - color.getRed()) * correctionFactor + color.getRed();
        float green = (255 - color.getGreen()) * correctionFactor + color.getGreen();
        float blue = (255 - color.getBlue()) * correctionFactor + color.getBlue();

        String rgb = color.getRGB() + "_" + correctionFactor;
        Color out = colorMap.get(rgb);
        if (out == null) {
            out = new Color(Display.getCurrent(), (int) red, (int) green, (int) blue);
            colorMap.put(rgb, out);
        }
        return out;
    }

    /**
     * In dark mode every system color is lightened halfway toward white.
     */
    public Color getSystemColor(int c) {
        Color color = Display.getCurrent().getSystemColor(c);
        if (isDark())
            return getContrastingColor(color, 0.5f);

        return color;
    }

    /**
     * Diagnostic snapshot: theme "" is reported as "system", and an unset property as the string
     * "null".
     */
    public JSONObject inspect() {
        JSONObject o = new JSONObject();
        String ust = System.getProperty("org.eclipse.swt.display.useSystemTheme");
        if (ust == null) ust = "null";

        o.put("theme", theme.isEmpty() ? "system" : theme);
        o.put("org.eclipse.swt.display.useSystemTheme", ust);
        o.put("is_dark", isDark());
        o.put("dark_debug", debug);
        return o;
    }

    /**
     * Unlike isSystem, this also treats null as system, and it checks a given name rather than the
     * active one.
     */
    public boolean isSystemTheme(String n) {
        return n == null || n.isEmpty() || n.equalsIgnoreCase(systemThemeName);
    }


    public Palette getPalette() {
        return currentColors;
    }


    public Color getForeground() {
        return getColor(Style.foreground);
    }

    public Color getError() {
        return getColor(Style.error);
    }

    public Color getSuccess() {
        return getColor(Style.success);
    }

    public Color getInteractive() {
        return getColor(Style.interactive);
    }


}
