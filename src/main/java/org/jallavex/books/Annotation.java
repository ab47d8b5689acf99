package org.jallavex.books;

import org.json.JSONObject;

/**
 * A bookmark, note or clip of a book. Positions are in milliseconds.
 */
public class Annotation {
    public String date = "";
    public long startPosition;
    public String type = "";
    public String text = "";
    public String creationTime = "";
    public long endPosition;
    public String lastModificationTime = "";
    public String annotationId = "";

    /**
     * Reads the fields from JSON keyed by the field names. Positions may be numbers or numeric
     * strings.
     */
    public Annotation(JSONObject j) {
        date = j.optString("date", "");
        startPosition = j.optLong("startPosition", 0);
        type = j.optString("type", "");
        text = j.optString("text", "");
        creationTime = j.optString("creationTime", "");
        endPosition = j.optLong("endPosition", 0);
        lastModificationTime = j.optString("lastModificationTime", "");
        annotationId = j.optString("annotationId", "");
    }

    public JSONObject toJSON() {
        JSONObject j = new JSONObject();
        j.put("date", date);
        j.put("startPosition", startPosition);
        j.put("type", type);
        j.put("text", text);
        j.put("creationTime", creationTime);
        j.put("endPosition", endPosition);
        j.put("lastModificationTime", lastModificationTime);
        j.put("annotationId", annotationId);
        return j;
    }

    @Override
    public String toString() {
        return type + " " + startPosition + " " + text;
    }
}
