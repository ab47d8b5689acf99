package org.jallavex.bookfiles;

/**
 * The coarse kind of a scanned file, decided by ExtensionMap from the extension.
 */
public enum Kind {
    dir, audio, image, json, txt, other
}
