/*
 * License states with display labels; parsing never throws and falls back to demo.
 */
package org.jallavex.license;

public enum State {
	demo,
	valid,
	expired_ok,
	expired_bad,
	invalid,

	;

	/**
	 * Null or unknown text, including an empty string, prints the exception and returns demo.
	 */
	public static State fromString(String s) {
		try {
			return State.valueOf(s);
		} catch (Throwable th) {
			th.printStackTrace();
			return State.demo;
		}
	}

	public String displayNameShort() {
		String out = displayName();
		return out;
	}

	public String displayName() {
		String out = name();

		switch (this) {
			case demo:
				out = "Demo";
				break;
			case valid:
				out = "Valid";
				break;
			case expired_ok:
				out = "Due";
				break;
			case expired_bad:
				out = "Expired";
				break;
			case invalid:
				out = "Invalid";
				break;
		}
		return out;
	}
}
