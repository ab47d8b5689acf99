/*
 * Holds one library's settings: paths for the library, HTML, AAX files, credentials, books and
 * podcasts, plus feature flags, account selection, naming and file-split options. Records sort
 * with the current library first and then by library path. Equality and hashing use the library
 * path alone, so two records with the same path count as one library in sets and maps.
 */
package org.jallavex.library;

import java.io.File;
import java.time.Duration;

public final class LibraryRecord implements Comparable<LibraryRecord> {
	public LibraryRecord() {
	}

	String naming_format = "";

	String library_path = "";
	String html_path = "";
	String aax_path = "";
	boolean enable_html = false;
	String credentials_path = "";

	public boolean split_automatically = false;
	public boolean split_by_chapter = true;
	public boolean split_by_time = false;
	public String split_duration = "60";  // in minutes or ISO format   PT60M.

	public static String NO_ACCOUNTS = "_NONE_";
	public static String ALL_ACCOUNTS = ""; // "" to sync all.

	public String naming_strategy = "";
	public String books_path = "";

	public String podcasts_path = "";
	/**
	 * Starts as ALL_ACCOUNTS; setAccount replaces it with any non-null string, such as
	 * NO_ACCOUNTS.
	 */
	String accounts = ALL_ACCOUNTS;

	boolean enable_subdirectories = true;
	boolean enable_web_page = false;
	boolean enable_podcasts = false;
	boolean enable_periodicals = false;
	boolean enable_rescan_meta_updates = true;
	boolean enable_annotations = false;

	public void setAccount(String accountOrNone) {
		assert accountOrNone != null;
		accounts = accountOrNone;
	}

	public boolean getEnableDirectories() {
		return enable_subdirectories;
	}

	public void setEnableDirectories(Boolean b) {
		enable_subdirectories = b;
	}


	/**
	 * Points at books.json directly inside the library path; the file need not exist.
	 */
	public File getBooksJson() {
		return new File(getLibrary_path(), "books.json");
	}

	public boolean enablePodcasts() {
		return enable_podcasts;
	}

	public boolean enableAnnotations() {
		return enable_annotations;
	}

	public boolean enablePeriodicals() {
		return enable_periodicals;
	}

	public boolean enableWebPage() {
		return enable_web_page;
	}

	public String toString() {
		return library_path;
	}

	private boolean current;// Library is current, we are working in this library.

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public String getLibrary_path() {
		return library_path;
	}

	public void setLibrary_path(String library_path) {
		this.library_path = library_path;
	}

	public String getHtml_path() {
		return html_path;
	}

	public void setHtml_path(String html_path) {
		this.html_path = html_path;
	}

	public String getAax_path() {
		return aax_path;
	}

	public void setAax_path(String aax_path) {
		this.aax_path = aax_path;
	}

	public boolean isEnable_html() {
		return enable_html;
	}

	public void setEnable_html(boolean enable_html) {
		this.enable_html = enable_html;
	}

	public String getCredentials_path() {
		return credentials_path;
	}

	public void setCredentials_path(String credentials_path) {
		this.credentials_path = credentials_path;
	}

	static String _valid(String s) {
		if (s != null) return s;
		return "";
	}

	@Override
	public int compareTo(LibraryRecord o) {
		// Arguments are swapped so a current record sorts before a non-current one: for this
		// current and o not, Boolean.compare(false, true) is -1.
		int i = Boolean.compare(o.current, current);
		if (i != 0) return i;
		// Ties on the current flag fall back to the library path's natural string order.
		i = key().compareTo(o.key());
		return i;
	}

	/**
	 * Identity key for compareTo, equals and hashCode, so the path must be set before records go
	 * into sorted or hashed collections; the assert checks this only when assertions are enabled.
	 */
	String key() {
		String k = getLibrary_path();
		assert (!k.isEmpty());
		return k;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		LibraryRecord that = (LibraryRecord) o;
		return key().equals(that.key());
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}

	public void setEnablePodcasts(boolean enablePodcasts) {
		enable_podcasts = enablePodcasts;
	}

	public void setEnablePeriodicals(boolean e) {
		enable_periodicals = e;
	}

	public boolean enableRescanUpdates() {
		return enable_rescan_meta_updates;
	}

	public void setEnableMetaUpdates(boolean selection) {
		enable_rescan_meta_updates = selection;
	}

	public void setEnableAnnotations(boolean selection) {
		enable_annotations = selection;
	}

	public String getAccounts() {
		return accounts;
	}

	public String getBooksPath() {
		return books_path;
	}

	public void setBooksPath(String text) {
		books_path = text;
	}

	public void setPodcastsPath(String text) {
		podcasts_path = text;
	}

	/**
	 * Tries ISO-8601 text first, then a plain integer count of minutes: "PT90M" parses directly,
	 * while "60" fails Duration.parse and becomes 60 minutes. Null or empty text returns null, and
	 * text in neither form lets parseInt's NumberFormatException escape.
	 */
	public Duration getSplitDuration() {
		if (split_duration != null && !split_duration.isEmpty()) {
			try {
				return Duration.parse(split_duration);
			} catch (Exception e) {
				// assume minutes
				int m = Integer.parseInt(split_duration);
				return Duration.ofMinutes(m);
			}
		}
		return null;
	}

	/**
	 * Always writes the ISO form, so 90 minutes is stored as PT1H30M and reads back through
	 * Duration.parse; null stores an empty string, which getSplitDuration turns back into null.
	 */
	public void setSplitDuration(Duration d) {
		if (d != null)
			split_duration = d.toString();
		else
			split_duration = "";
	}

	/**
	 * Custom naming is on whenever naming_strategy holds any text.
	 */
	public boolean isCustomNaming() {
		return !naming_strategy.isEmpty();
	}
}
