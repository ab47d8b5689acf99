package org.jallavex.audible.api;

/**
 * Asks the caller for input during login.
 */
public interface Callback {
    // Returns the value requested for the given input type.
    String callback(CallbackType type, String input);
}
