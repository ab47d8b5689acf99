package org.jallavex.desktop.swt.i8n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up the UI strings in the messages bundle of this package. Callers pass keys and plain text
 * through the same methods, so a string that is not a key comes back unchanged.
 */
public enum Translate {
    instance;

    private final ResourceBundle bundle = ResourceBundle.getBundle("org.jallavex.desktop.swt.i8n.messages", Locale.getDefault());

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * The translation, or the key itself when it is not in the bundle.
     */
    public String getTranslation(String key) {
        return getTranslation(key, key);
    }

    /**
     * The translation, or defaultValue when the key is not in the bundle.
     */
    public String getTranslation(String key, String defaultValue) {
        if (key != null && bundle.containsKey(key))
            return bundle.getString(key);
        return defaultValue;
    }

    public String getString(String key) {
        return getTranslation(key);
    }

    /**
     * Looks up the key and fills its {0}, {1}... placeholders with args (MessageFormat). A key not
     * in the bundle comes back unchanged and unformatted.
     */
    public String format(String key, Object... args) {
        if (key == null || !bundle.containsKey(key))
            return key;
        return new MessageFormat(bundle.getString(key), getLocale()).format(args);
    }
}
