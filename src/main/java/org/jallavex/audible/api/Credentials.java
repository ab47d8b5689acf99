/*
 * Wraps one account's credential JSON: tokens, device_info, customer_info and fields the program
 * adds, such as active, nick_name, error, expires and last_scan. Getters read with opt* defaults,
 * and setters change the JSON in place. get() returns that same object, which AccountManager
 * writes to disk. Identity is region, user id and device name: compareTo, equals and hashCode all
 * use these, so AccountManager replaces and sorts accounts by them.
 */
package org.jallavex.audible.api;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.util.Util;

public class Credentials implements Comparable<Credentials> {
    public static final Log logger = LogFactory.getLog(Credentials.class);

    /**
     * get() hands this object out, so changes made through it change this instance as well.
     */
    final JSONObject creds;
    private final String user_name;
    /**
     * user_id and user_name are set once in the constructor; later changes to customer_info do not
     * update them.
     */
    private final String user_id;


    public Credentials(JSONObject in) {
        // A copy made by a string round trip, so later changes to the caller's object do not reach
        // this one.
        creds = new JSONObject(in.toString());

        // check creds
        {
            // These calls only assert the token prefixes when assertions are enabled; their
            // results are discarded.
            refresh_token();
            access_token();
        }
        {
            JSONObject c = customer_info();
            if (c != null) {
                user_id = c.optString("user_id");
                user_name = c.optString("name");
            } else {
                user_id = "";
                user_name = "";
            }
        }
    }

    public String toString() {
        return "creds: " + getNickName() + " " + getUserIdTruncated() + " " + getRegion() + " " + getDeviceName() + " active=" + isActive();
    }

    public JSONObject get() {
        return creds;
    }

    public String getADPToken() {
        String r = creds.optString("adp_token");
        assert (r != null);
        return r;
    }

    public String getPrivateKey() {
        // getString throws when the key is absent; the Client constructor wraps that as a
        // RuntimeException.
        return creds.getString("device_private_key");
    }

    public String locale() {
        return creds.optString("locale", "us");
    }

    public String refresh_token() {
        String r = creds.optString("refresh_token", "");
        assert (r.startsWith("Atnr"));
        return r;
    }

    public String access_token() {
        String r = creds.optString("access_token", "");
        assert (r.startsWith("Atna"));
        return r;
    }

    public boolean setAccessTokens(JSONObject j) {
        String t = j.optString("access_token", "");
        String r = j.optString("refresh_token", "");
        assert (t.startsWith("Atna"));
        assert (r.startsWith("Atnr"));
        // Both tokens are stored only if both have the expected prefixes; otherwise nothing
        // changes and false is returned.
        if (t.startsWith("Atna") && r.startsWith("Atnr")) {
            creds.put("access_token", t);
            creds.put("refresh_token", r);
            return true;
        } else {
            return false;
        }
    }

    public String name() {
        return creds.optString("name", "");
    }

    public void setName(String n) {
        creds.put("name", n);
    }

    public boolean isExpired() {
        long l = creds.optLong("expires", 0);
        // A missing or zero expires counts as expired.
        if (l == 0) return true;
        return (l < System.currentTimeMillis());
    }

    public String inspectExpire() {
        long l = creds.optLong("expires", 0);
        long now = System.currentTimeMillis();
        // The absolute difference shows the same magnitude whether expiry is past or future.
        long delta = Math.abs(l - now);
        String tm = Util.instance.timeStringLong(delta);

        return "exp=" + new Date(l) + " now=" + new Date(now) + " delta=" + tm;
    }

    public void setLastScanDate(long tm) {
        creds.put("last_scan", tm);
    }

    public long getLastScanDate() {
        return creds.optLong("last_scan", 0);
    }

    public Date expireDate() {
        long l = creds.optLong("expires", 0);
        return new Date(l);
    }

    public JSONObject device_info() {
        return creds.optJSONObject("device_info");
    }

    public JSONObject customer_info() {
        return creds.optJSONObject("customer_info");
    }

    public String getUserId() {
        return user_id;
    }

    public String getUserIdTruncated() {
        int len = user_id.length();
        // Keeps the last 8 characters, so a 12-character id loses its first 4; shorter ids are
        // returned whole.
        if (len < 8) return user_id;
        return user_id.substring(len - 8);
    }

    public String getUserName() {
        return user_name;
    }


    public JSONObject login_cookies() {
        return creds.optJSONObject("login_cookies");
    }

    public String getDomain() {
        return creds.optString("domain", "com");
    }

    public void setRegion(AudibleRegion r) {
        creds.put("audible_region", r.name());
    }


    public AudibleRegion getRegion() {
        return AudibleRegion.fromText(creds.optString("audible_region", null));
    }

    public String login_cookiesAggregated() {
        String out = "";
        JSONObject c = login_cookies();
        if (c != null) {
            // Builds a Cookie-style string "k1=v1; k2=v2" in the JSON key order.
            for (String k : c.keySet()) {
                if (!out.isEmpty()) out += "; ";
                String v = c.optString(k, "");
                out += k + "=" + v;
            }
        }
        return out;
    }


    public int getRenewCount() {
        return creds.optInt("renew_count", 0);
    }

    public void incrementRenewCount() {
        creds.put("renew_count", getRenewCount() + 1);
        creds.put("renew_date", (new Date()).toString());
    }

    // expiresIn in seconds
    public void refreshed(String t, long l) {
        creds.put("access_token", t);
        incrementRenewCount();
        // Converts seconds into an absolute time in milliseconds: 3600 becomes now plus 3,600,000.
        // A value of zero or less is stored unchanged, and zero then makes isExpired() true.
        if (l > 0) {
            l = (System.currentTimeMillis()) + l * 1000L;
        }
        creds.put("expires", l);
    }

    public String getDeviceSerialNumber() {
        JSONObject device_info = creds.optJSONObject("device_info");
        if (device_info != null) {
            return device_info.optString("device_serial_number");
        }
        return "";
    }

    public boolean isLegacyUser() {
        return creds.optBoolean("legacy_user", false);
    }

    public void setLegacyUser(boolean b) {
        creds.put("legacy_user", b);
    }

    public String getDeviceName() {
        JSONObject device_info = creds.optJSONObject("device_info");
        if (device_info != null) {
            return device_info.optString("device_name");
        }
        return "";
    }

    // Return true if changed.
    public boolean setActive(boolean selection) {
        if (isActive() == selection) return false;
        creds.put("active", selection);
        return true;
    }

    public boolean isActive() {
        // An account without the key counts as active.
        return creds.optBoolean("active", true);
    }

    public String getNickName() {
        String nn = creds.optString("nick_name", "");
        // Falls back to the device name, then drops " for iPhone" from whichever is used.
        if (nn.isEmpty()) nn = getDeviceName();
        nn = nn.replace(" for iPhone", "");
        return nn;
    }
    // Return true if changed

    public boolean setNickName(String n) {
        assert (!n.isEmpty());

        // Empty names are rejected even when assertions are off.
        if (n.isEmpty() || n.equals(getNickName())) return false;

        creds.put("nick_name", n);
        return true;
    }

    public String details() {
        String out = "";
        out += "Device: " + getDeviceName() + "\n";
        out += "User ID: " + getUserId() + "\n";
        out += "User Name: " + getUserName() + "\n";
        out += "Nickname: " + getNickName() + "\n";
        out += "Region: " + getRegion() + "\n";
        out += "Active: " + isActive() + "\n";
        out += "Last Scan: " + new Date(getLastScanDate()) + "\n";
        out += "Expires: " + inspectExpire() + "\n";
        out += "Error: " + getError() + "\n";
        // trim drops the trailing newline.
        return out.trim();
    }

    public void setError(String msg) {
        creds.put("error", msg);
    }

    public String getError() {
        return creds.optString("error", "");
    }

    public boolean isError() {
        String err = getError();
        // Any non-empty message marks an error, so setError("") clears it.
        return !err.isEmpty();
    }

    // tie breaker between duplicates.
    public long getExpirationTime() {
        return creds.optLong("expires", 0);
    }

    @Override
    public int compareTo(Credentials o) {
        // Orders by region enum order, then user id, then device name. equals() is compareTo() ==
        // 0 and hashCode() sums the same three hashes, so equal credentials hash alike.
        int i = this.getRegion().compareTo(o.getRegion());
        if (i == 0) i = this.getUserId().compareTo(o.getUserId());
        if (i == 0) i = this.getDeviceName().compareTo(o.getDeviceName());
        return i;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Credentials) {
            Credentials c = (Credentials) o;
            return compareTo(c) == 0;
        }
        return false;
    }

    public int hashCode() {
        return this.getRegion().hashCode() + this.getUserId().hashCode() + this.getDeviceName().hashCode();
    }
}
