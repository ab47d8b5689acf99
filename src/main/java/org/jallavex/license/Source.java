/*
 * Where a license came from; only the first constant counts as paid.
 */
package org.jallavex.license;

public enum Source {

	fastspring,
	complimentary,
	other,
	donation,
	media,
	testing,
	manual,
	testimonial,
	;

	/**
	 * Null or empty gives null; an unknown name makes valueOf throw IllegalArgumentException.
	 */
	public static Source fromString(String s) {
		if (s != null && !s.isEmpty())
			return Source.valueOf(s);
		return null;
	}

	public boolean isPaid() {
		return this == fastspring;// others imply not-paid.
	}


}
