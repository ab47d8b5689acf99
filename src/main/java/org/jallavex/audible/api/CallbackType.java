/*
 * Names the kinds of input a Callback can be asked for.
 */
package org.jallavex.audible.api;

public enum CallbackType {
    captcha, otp, user_pass
}
