package org.jallavex.desktop.swt.manager.login;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Callback;
import org.jallavex.audible.api.CallbackType;
import org.jallavex.audible.api.Credentials;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.dialogs.TextInputDialog;
import org.jallavex.util.HTTPUtil;

/**
 * Signs in to Audible and registers this program as a new device of the account. The sign-in is
 * served from the API host (jallavex.api when set).
 */
public class LoginGUI {
    private static final Log log = LogFactory.getLog(LoginGUI.class);
    static final String TITLE = "Connect to Audible";

    /**
     * Asks for the sign-in in dialogs and saves the new account. Errors are shown.
     */
    public static void connectToAudibleAPI() {
        try {
            Credentials c = signIn(LoginGUI::ask);
            if (c != null) {
                AccountManager.instance.save(c);
                MessageBoxFactory.showInformation(null, TITLE, "Connected: " + c.getUserName() + " (" + c.getRegion() + ")");
            }
        } catch (Exception e) {
            log.error("Unable to sign in", e);
            MessageBoxFactory.showError(null, e);
        }
    }

    /**
     * Asks cb for the user name and the password (input "user", then "password"), posts them to
     * the sign-in, and asks for a captcha or one-time code each time the sign-in answers with a
     * "challenge" ("captcha" or "otp", the "prompt" passed to cb). The answer is the new
     * device's credentials JSON. Returns null when cb returns null (cancelled); a refusal
     * ({"error": ...}) throws.
     */
    public static Credentials signIn(Callback cb) throws Exception {
        String user = cb.callback(CallbackType.user_pass, "user");
        if (user == null || user.isEmpty())
            return null;
        String password = cb.callback(CallbackType.user_pass, "password");
        if (password == null)
            return null;

        JSONObject req = new JSONObject();
        req.put("user", user);
        req.put("password", password);
        String url = AudibleRegion.US.getAudibleAPI() + "/auth/register";
        while (true) {
            JSONObject r = HTTPUtil.postJSON(url, req);
            if (r.has("error"))
                throw new Exception(r.optString("error"));
            String challenge = r.optString("challenge");
            if (challenge.isEmpty())
                return new Credentials(r);

            String answer = cb.callback(CallbackType.valueOf(challenge), r.optString("prompt"));
            if (answer == null)
                return null;
            req.put(challenge, answer);
        }
    }

    /**
     * Null when the dialog is cancelled. A captcha given as a link is shown in the browser
     * window.
     */
    private static String ask(CallbackType type, String input) {
        String body;
        switch (type) {
            case user_pass:
                body = input.equals("password") ? "Password:" : "Email address or user name:";
                break;
            case captcha:
                if (input.startsWith("http"))
                    BrowserFactory.instance.browse(input);
                body = "Enter the characters of the picture:\n" + input;
                break;
            default:
                body = "Enter the one-time code:\n" + input;
                break;
        }
        if (input.equals("password")) {
            // The password is typed hidden and kept as typed.
            InputDialog d = new InputDialog(null, TITLE, body, "", null) {
                @Override
                protected int getInputTextStyle() {
                    return super.getInputTextStyle() | SWT.PASSWORD;
                }
            };
            return d.open() == Window.OK ? d.getValue() : null;
        }
        String s = TextInputDialog.getTextInput(null, TITLE, body, "", 256, 250);
        return s == null ? null : s.trim();
    }
}
