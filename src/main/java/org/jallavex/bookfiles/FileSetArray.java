/*
 * Collects file entries keyed by absolute path in a bidirectional map. A per-FileType tally is
 * updated as each entry is inserted. The first entry for a path wins, and later ones are ignored.
 * Nothing removes entries, so the counts only grow. Most public methods lock on the instance, and
 * _add assumes the caller already holds that lock or is in a constructor.
 */
package org.jallavex.bookfiles;

import com.google.common.collect.HashBiMap;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

/**
 * A set of file entries keyed by absolute path, with counts per file type.
 */
class FileSetArray {
    /**
     * Indexed by FileType.ordinal. Entries with a null file type are stored but not counted.
     */
    private final int counts[] = new int[FileType.values().length];
    HashBiMap<String, FileEntry> map = HashBiMap.create();

    FileSetArray() {

    }

    /**
     * Re-adds each entry of in, so the counts are rebuilt rather than copied.
     */
    public FileSetArray(FileSetArray in) {
        for (FileEntry f : in.map.values()) {
            _add(f);
        }
    }

    public FileSetArray(Collection<FileEntry> in) {
        addAll(in);
    }

    /**
     * Adding two entries for /lib/a.mp3 leaves the size at 1 and the MP3 count at 1.
     */
    private void _add(FileEntry e) {
        if (e == null) return;
        String key = e.getAbsolutePath();
        if (map.containsKey(key)) {
            FileEntry dup = map.get(key); // okay.
            return;
        }
        map.put(key, e);

        FileType ft = e.getFileType();
        if (ft != null) {
            counts[e.getFileType().ordinal()]++;
        }

    }

    public void add(FileEntry e) {
        synchronized (this) {
            _add(e);
        }
    }

    public int size() {
        return map.size();
    }

    public int count(FileType d) {
        return counts[d.ordinal()];
    }

    /**
     * Matches by value, which through FileEntry.equals means by absolute path.
     */
    public boolean contains(FileEntry fe) {
        synchronized (this) {
            return map.containsValue(fe);
        }
    }

    public boolean _contains(File f) {
        if (f == null) return false;
        synchronized (this) {
            return map.containsKey(f.getAbsolutePath());
        }
    }

    /**
     * The copy is taken under the lock, so callers can iterate it while others add.
     */
    public HashSet<FileEntry> getAll() {
        HashSet<FileEntry> out = new HashSet<>();
        synchronized (this) {
            out.addAll(map.values());
        }
        return out;
    }

    public void addAll(Collection<FileEntry> all) {
        synchronized (this) {
            for (FileEntry e : all) {
                _add(e);
            }
        }
    }

    public FileEntry findByFile(File f) {
        synchronized (this) {
            return map.get(f.getAbsolutePath());
        }
    }
}
