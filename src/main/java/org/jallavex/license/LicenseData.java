/*
 * Gives typed access to license fields kept in a JSON object keyed by Field names, with dates
 * stored as epoch milliseconds. validate checks the required fields, the account list and each
 * present value, then the license code format through Code.validate. It returns an empty string
 * when everything passes.
 */
package org.jallavex.license;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseData {
	final JSONObject j;
	/**
	 * Default returned by accountMax when account_max is absent.
	 */
	int ACCOUNT_MAX = 10;

	public LicenseData() {
		this(new JSONObject());
	}

	public LicenseData(JSONObject in) {
		j = in;
	}

	public LicenseData(String in) {
		this(new JSONObject(in));
	}

	boolean locked = false;

	public String getString(Field f) {
		return j.optString(f.name());
	}

	public void setDate(Field f, Date d) {
		assert (!locked);
		if (d != null)
			j.put(f.name(), d.getTime());
	}

	public void setDate(Field f) {
		setDate(f, new Date());
	}

	/**
	 * A missing key and a stored zero both read as 0 and give null.
	 */
	public Date getDate(Field f) {
		long l = j.optLong(f.name());
		if (l != 0)
			return new Date(l);
		return null;
	}

	public boolean has(Field f) {
		return j.has(f.name());
	}

	/**
	 * Collects every problem into one space-separated message instead of stopping at the first.
	 * account_list must hold a JSON array even though it is not a required field. The license code
	 * is checked only when all fields pass, and a non-empty result is also printed with the full
	 * JSON.
	 */
	public String validate() {
		String out = "";

		for (Field f : Field.values()) {
			if (!has(f) && f.required()) {
				out += " Missing required field:" + f;

			}
			if (f == Field.account_list) {
				JSONArray arr = j.optJSONArray(f.name());
				if (arr == null) {
					out += " no has_list";
				}
			} else if (has(f)) {

				if (f.isDate()) {
					Date d = getDate(f);
					if (d == null)
						out += " date failed:" + f;
				} else {
					String x = getString(f);
					if (x == null || x.isEmpty())
						out += f + " failed, ";

				}

			}
		}

		out = out.trim();
		if (out.isEmpty()) {
			out = Code.validate(getString(Field.license));
		}

		if (!out.isEmpty()) new Exception("license validate failed:" + out + " " + j.toString(1)).printStackTrace();
		return out;
	}

	public String getLicenseCode() {
		return getString(Field.license);
	}

	public JSONArray getAccountArray() {
		JSONArray arr = j.optJSONArray(Field.account_list.name());
		if (arr == null) {
			arr = new JSONArray();
		}
		return arr;
	}

	public HashSet<String> getHashSet(JSONArray arr) {
		HashSet set = new HashSet();
		if (arr != null) {
			for (int x = 0; x < arr.length(); x++) {
				set.add(arr.get(x));
			}
		}
		return set;
	}

	public HashSet<String> getHashSet() {
		return getHashSet(getAccountArray());
	}

	/**
	 * Null is stored as an empty string, which validate then reports as failed for that field; the
	 * assert on locked runs only when assertions are enabled.
	 */
	public void set(Field f, Object value) {
		assert (!locked);

		if (value == null)
			value = "";
		if (f == Field.account_list && !(value instanceof JSONArray)) {
		}

		j.put(f.name(), value);
	}

	public JSONObject getJson() {
		return j;
	}

	public String toString() {
		return j.toString(1);
	}

	public void setSource(Source s) {
		set(Field.source, s.name());
	}

	public Source getSource() {
		return Source.fromString(getString(Field.source));
	}

	public void setState(State k) {
		set(Field.state, k.name());
	}

	private State getState() {
		String str = getString(Field.state);
		return State.fromString(str);
	}

	public int accountMax() {
		return getJson().optInt(Field.account_max.name(), ACCOUNT_MAX);
	}

	/**
	 * Returns def when the field is empty or not an integer; a parse failure is printed, not
	 * thrown.
	 */
	public int getInt(Field f, int def) {
		String s = getString(f);
		if (!s.isEmpty()) {
			try {
				return Integer.parseInt(s);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
		return def;
	}

	public String getName() {
		return getString(Field.name);
	}
}
