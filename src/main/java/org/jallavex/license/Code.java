/*
 * Generates and checks 12-character license codes written as three dash-separated groups of four.
 * A code packs the date into three characters and adds seven random ones. It ends with two hex
 * characters taken from the hash of those ten, and validate recomputes that hash to check the
 * ending.
 */
package org.jallavex.license;

import java.util.Calendar;
import java.util.Date;

public class Code {
	static final int rndLen = 7;
	static final int expectedLen = rndLen + 4 + 3;
	static final int bodyLen = rndLen + 4;
	static final int checkSumLen = 2;
	/**
	 * Alphabet of 36 symbols; the index of a character encodes year, month or day.
	 */
	static String charArray = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	public static String createCode() {
		Date dt = new Date();
		return createCode(dt);
	}

	public static String randomString(int len) {
		String rnd = "";
		for (int x = 0; x < len; x++) {
			int i = (int) (charArray.length() * Math.random());
			rnd += charArray.charAt(i);
		}
		return rnd;
	}

	public static String createCode(Date dt) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);
		int yy = calendar.get(Calendar.YEAR) - 2000;
		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DATE);
		return createCode(yy, m, d);
	}

	/**
	 * Example: 2018-11-05 gives yy 18, mm 11, dd 5, encoded as S, K and E, the characters at
	 * indexes 18, 10 and 4. Out-of-range values are clamped (year modulo 26, month and day to 1),
	 * and the asserts flag them only when assertions are enabled.
	 */
	public static String createCode(int yy, int mm, int dd) {
		String f = "";

		if (yy > 26) {
			yy = yy % 26;
			assert (false); // good to detect as error
		}
		if ((mm < 1 || mm > 12)) {
			mm = 1;
			assert (false);
		}
		if ((dd < 1 || dd > 31)) {
			dd = 1;
			assert (false);
		}

		f += charArray.charAt(yy % charArray.length());
		f += charArray.charAt(mm - 1);
		f += charArray.charAt(dd - 1);

		String rnd = "";
		for (int x = 0; x < rndLen; x++) {
			int i = (int) (charArray.length() * Math.random());
			rnd += charArray.charAt(i);
		}
		f += rnd;

		// The checksum is the uppercased hex of String.hashCode over the ten body characters;
		// validate repeats this on the uppercased, undashed text, so both sides must stay
		// uppercase.
		String chk = Integer.toHexString(f.hashCode()).toUpperCase();

		f += chk.substring(0, checkSumLen);

		// now in nice dashed format:
		int i = 0;
		String dashed = "";
		for (char c : f.toCharArray()) {
			dashed += c;
			i++;
			// A dash follows every fourth character, so 12 characters leave a trailing dash that
			// the next step strips.
			if (i == 4) {
				i = 0;
				dashed += "-";
			}
		}

		// remove trailing -
		if (dashed.endsWith("-"))
			dashed = dashed.substring(0, dashed.length() - 1);

		String err = validate(dashed);
		if (!err.isEmpty()) {
			System.out.println("error:" + err);
			assert (err.isEmpty());
		}

		return dashed;
	}

	/**
	 * Returns an empty string when valid, otherwise a reason. Input must split into exactly three
	 * groups. Dashes are then removed and the text uppercased, and the last two characters must be
	 * a prefix of the hex hash of the rest.
	 */
	public static String validate(String s) {
		String[] groups = s.split("-");
		String code;
		if (groups != null) {
			if (groups.length != 3) {
				return "expected 2 dashes";
			}
			code = s.replace("-", "").toUpperCase();
		} else {
			if (s.length() != bodyLen)
				return "incorrect length";
			code = s.toUpperCase();
		}

		String body = code.substring(0, code.length() - checkSumLen);
		String shortChecksum = code.substring(code.length() - checkSumLen, code.length());

		assert (code.endsWith(shortChecksum));

		if (shortChecksum.length() != checkSumLen) {
			return "bad checksum!?";
		}

		String fullChecksum = Integer.toHexString(body.hashCode()).toUpperCase();

		if (!fullChecksum.startsWith(shortChecksum)) {
			return "Invalid license";
		}
		return "";
	}

	public static void main(String[] args) {
		for (int x = 1; x < 31; x++) {
			System.out.println(Code.createCode(18, 11, x));
		}
		System.out.println(Code.createCode());
	}

}
