/*
 * Keeps library records in a map keyed by LibraryRecord.key(), where one record is expected to be
 * current. add and remove first check that a record has a non-empty library path. setActive clears
 * the current flag on every record before setting it on one. libraryRecords returns a sorted copy
 * and checks that exactly one record is current and that it sorts first. Saving goes through
 * LibraryPrefs.
 */
package org.jallavex.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Libraries {
    private static final Log log = LogFactory.getLog(Libraries.class);

    final HashMap<String, LibraryRecord> libraries = new HashMap<>();


    public LibraryRecord get(String path) {
        assert path != null && !path.isEmpty();
        return libraries.get(path);
    }

    /**
     * Looks up by absolute path, which finds a record only if key() uses that same form.
     */
    public LibraryRecord get(File f) {
        return libraries.get(f.getAbsolutePath());
    }


    public void add(LibraryRecord r) throws Exception {
        validate(r);
        libraries.put(r.key(), r);
    }

    void save() throws Exception {
        LibraryPrefs.instance.save(this);
    }


    /**
     * Returns the first current record in HashMap iteration order, or null if there is none.
     */
    public LibraryRecord getCurrent() {
        for (LibraryRecord r : libraries.values()) {
            if (r.isCurrent()) {
                return r;
            }
        }
        log.warn("getCurrent library is null");
        return null;
    }

    protected void validate(LibraryRecord r) throws Exception {

        String err = _validate(r);
        if (!err.isEmpty()) {
            throw new Exception(err + " for " + r);
        }
    }

    protected String _validate(LibraryRecord r) {
        if (r == null)
            return "record null";
        if (r.getLibrary_path() == null)
            return "library path null";
        if (r.getLibrary_path().isEmpty()) {
            return "library path empty";
        }

        return "";
    }


    // get all library records, sorted.
    public List<LibraryRecord> libraryRecords() {
        ArrayList<LibraryRecord> records = new ArrayList<>();
        synchronized (libraries) {
            records.addAll(libraries.values());
        }
        Collections.sort(records);

        // validation
        int active = 0;
        for (LibraryRecord r : records) {
            if (r.isCurrent())
                active++;
        }
        // Expects the current library to sort first. A failed check is logged, trips the assertion
        // when assertions are on, and still returns the list.
        if (records.size() == 0 || active != 1 || !records.get(0).isCurrent()) {
            log.error("Error with library records" + records);
            assert (false);
        }

        return records;
    }

    /**
     * r must not be current. The removal is saved right away, and the return value says whether a
     * record existed under r.key().
     */
    public boolean remove(LibraryRecord r) throws Exception {
        assert (r.isCurrent() == false);
        LibraryRecord o = null;
        validate(r);
        synchronized (libraries) {
            o = libraries.remove(r.key());
            assert (o != null);
        }

        LibraryPrefs.instance.save(this);
        return o != null;
    }

    public void setActive(LibraryRecord l) {
        assert (l != null);
        if (l != null) {

            for (LibraryRecord r : libraries.values()) {
                r.setCurrent(false);
            }
            l.setCurrent(true);
            libraries.put(l.key(), l);
        }

    }


}
