/*
 * Keeps a book's file entries in a TreeSet ordered by FileEntry's own ordering, and adds lookups
 * by file, by file type and by playable format. Lookups walk the set in that order, so "first"
 * means first in that ordering.
 */
package org.jallavex.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;

public class SortedFileEntryList extends TreeSet<FileEntry> {
	public SortedFileEntryList() {
	}

	public SortedFileEntryList(Collection<FileEntry> e) {
		addAll(e);
	}

	public SortedFileEntryList copy() {
		return new SortedFileEntryList(this);
	}

	public static final SortedFileEntryList empty = new SortedFileEntryList();

	public boolean containsFile(File f) {
		return get(f) != null;
	}

	/**
	 * Linear scan rather than a TreeSet lookup, because the set is ordered by entries, not by
	 * File; File.compareTo compares path names without touching the disk.
	 */
	public FileEntry get(File f) {
		for (FileEntry fe : this) {
			int i = fe.getFile().compareTo(f);
			if (i == 0) return fe;
		}
		return null;
	}

	@Override
	public String toString() {
		return "FileEntryList: " + size();
	}

	public FileEntry getFirst(FileType fileType) {
		for (FileEntry fe : this) {
			if (fe.getFileType() == fileType) return fe;
		}
		return null;
	}

	public FileEntry getFirst() {
		for (FileEntry fe : this) {
			return fe;
		}
		return null;
	}

	public boolean hasAny(FileType fileType) {
		return getFirst(fileType) != null;
	}

	public boolean hasAAX() {
		return hasAny(FileType.AAX);
	}

	public boolean hasAnyConverted() {
		for (FileEntry fe : this) {
			if (FileTypeUtils.isOutputFormat(fe.getFileType())) return true;
		}
		return false;
	}

	/**
	 * Picks the most preferred type present, in the order M4B, M4A, MP3, and returns every entry
	 * of just that type: a set holding MP3 and M4A entries yields only the M4A ones. With none of
	 * the three, the list is empty.
	 */
	public List<FileEntry> getPlayable() {
		FileType playable = null;
		FileType[] typs = new FileType[]{FileType.M4B, FileType.M4A, FileType.MP3};

		for (FileType t : typs) {
			for (FileEntry f : this) {
				if (f.getFileType() == t)
					playable = f.getFileType();
			}
			if (playable != null)
				break;
		}
		if (playable == null)
			return new ArrayList<>();

		List<FileEntry> out = new ArrayList<>();
		for (FileEntry f : this) {
			if (f.getFileType() == playable)
				out.add(f);
		}
		return out;
	}

	public String inspect() {
		return inspect(",", 10);
	}

	/**
	 * Joins absolute paths, each followed by sep, and stops after max entries with "..." appended;
	 * exactly max entries gives no "...".
	 */
	public String inspect(String sep, int max) {
		String out = "";
		int count = 0;
		for (FileEntry fe : this) {
			if (count++ >= max) {
				out += "...";
				break;
			}
			out += fe.getAbsolutePath() + sep;
		}
		return out;
	}
}
