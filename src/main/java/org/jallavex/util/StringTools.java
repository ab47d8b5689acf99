package org.jallavex.util;

/**
 * String helpers.
 */
public class StringTools {

    /**
     * Word-wraps each line of text at spaces so no line is longer than width. Existing line
     * breaks are kept, and a word longer than width is cut.
     */
    public static String wrap(String text, int width) {
        if (text == null)
            return "";
        StringBuilder out = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            if (n > 0)
                out.append('\n');
            StringBuilder line = new StringBuilder();
            for (String word : lines[n].split(" ")) {
                while (word.length() > width) {
                    if (line.length() > 0) {
                        out.append(line).append('\n');
                        line.setLength(0);
                    }
                    out.append(word, 0, width).append('\n');
                    word = word.substring(width);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    out.append(line).append('\n');
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            out.append(line);
        }
        return out.toString();
    }
}
