/*
 * Saves the library records as a JSON array in libraries.json under the META directory and reads
 * them back. Records are converted by reflection over LibraryRecord's declared non-static fields,
 * so each field name becomes a JSON key. save turns every record of the Libraries map into one
 * array element, and load turns each element back into a record and adds it. fromJSON sets
 * primitive boolean fields with getBoolean and all other fields from getString.
 */
package org.jallavex.library;

import com.google.common.base.Charsets;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Directories;

/**
 * Keeps the library records in META/libraries.json, one JSON object a record keyed by its field
 * names.
 */
enum LibraryPrefs {
    instance;
    private static final Log log = LogFactory.getLog(LibraryPrefs.class);

    File getFile() {
        return Directories.META.getFile("libraries.json");
    }

    /**
     * Writes every record. Nothing is written in read-only mode.
     */
    void save(Libraries libs) throws Exception {
        // In read-only mode it returns before building anything, so any existing file is left as
        // it was.
        if (Directories.getReadOnly())
            return;
        JSONArray a = new JSONArray();
        for (LibraryRecord r : libs.libraries.values())
            a.put(toJSON(r));
        // toString(2) indents by two spaces per level; it is written as UTF-8, the charset load
        // reads with.
        FileUtils.writeStringToFile(getFile(), a.toString(2), Charsets.UTF_8);
    }

    /**
     * Reads the saved records; none when the file does not exist.
     */
    Libraries load() throws Exception {
        Libraries libs = new Libraries();
        File f = getFile();
        // A missing file gives an empty Libraries, which is still logged, with a count of 0.
        if (f.exists()) {
            JSONArray a = new JSONArray(FileUtils.readFileToString(f, Charsets.UTF_8));
            for (int i = 0; i < a.length(); i++)
                libs.add(fromJSON(a.getJSONObject(i)));
        }
        log.info("Loaded " + libs.libraries.size() + " libraries from " + f);
        return libs;
    }

    static JSONObject toJSON(LibraryRecord r) throws IllegalAccessException {
        JSONObject j = new JSONObject();
        // getDeclaredFields includes private fields, hence setAccessible below, but not fields
        // inherited from a superclass.
        for (Field f : LibraryRecord.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            f.setAccessible(true);
            j.put(f.getName(), f.get(r));
        }
        return j;
    }

    static LibraryRecord fromJSON(JSONObject j) throws IllegalAccessException {
        LibraryRecord r = new LibraryRecord();
        for (Field f : LibraryRecord.class.getDeclaredFields()) {
            // A key absent from the JSON leaves the field at the value the no-argument constructor
            // gave it, so a file written without some field still loads.
            if (Modifier.isStatic(f.getModifiers()) || !j.has(f.getName()))
                continue;
            f.setAccessible(true);
            // Only the primitive boolean type takes this branch; a Boolean wrapper field would be
            // read with getString.
            if (f.getType() == boolean.class)
                f.setBoolean(r, j.getBoolean(f.getName()));
            else
                f.set(r, j.getString(f.getName()));
        }
        return r;
    }
}
