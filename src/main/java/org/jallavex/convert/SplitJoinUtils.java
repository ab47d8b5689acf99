/*
 * Orders file names and chapter titles by the first run of digits they contain, so numbered parts
 * sort by numeric value rather than character by character. extractNumber splits a name into that
 * number and the remaining text. compareFileName compares the numbers and falls back to plain
 * string order. The comparators and sort methods apply this ordering to files and chapters.
 */
package org.jallavex.convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.tuple.Pair;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;

public enum SplitJoinUtils {
    instance;

    static int compareFile(File f1, File f2) {
        return compareFileName(f1.getName(), f2.getName());
    }

    /**
     * Compares names by their first number, and falls back to String.compareTo clamped to -1, 0 or
     * 1. For example, "9.mp3" sorts before "10.mp3" because 9 - 10 is negative, although plain
     * string order would put "10.mp3" first.
     */
    public static int compareFileName(String n1, String n2) {
        Pair<Integer, String> p1 = extractNumber(n1);
        Pair<Integer, String> p2 = extractNumber(n2);

        int i1 = p1.getKey();
        int i2 = p2.getKey();

        // A number of 0 means "no usable number", so names without one sort before names that have
        // one.
        if (i1 != 0 || i2 != 0) {     // at least one has a leading number
            if (i1 == 0 && i2 != 0)
                return -1;
            if (i2 == 0 && i1 != 0)
                return 1;



        int i = i1 - i2;
        if (i != 0) return i;
        }

        int def = n1.compareTo(n2);

        if (def < 0)
            def = -1;
        else if (def > 0)
            def = +1;
        return def;

    }

    /**
     * Takes the first run of digits as the number and every other character as the text. For
     * example, "Part 12 of 3" gives 12 and "Part  of 3", because later digits stay in the text.
     */
    public static Pair<Integer, String> extractNumber(String n1) {
        boolean isNum = false;
        boolean doneNum = false;
        String number = "";
        String word = "";

        for (char c : n1.toCharArray()) {
            boolean d = Character.isDigit(c);

            if (d && !doneNum) {
                isNum = true;
                number += c;
            } else {
                if (!d && isNum) {
                    doneNum = true;
                    isNum = false;
                }

                word += c;
            }
        }

        if (number.isEmpty())
            number = "0";


        double value = 0;
        try {
            value = Double.parseDouble(number);

            // Numbers outside 0 to 1000, including digit runs long enough to overflow, count as no
            // number.
            if (value < 0 || value > 1000)
                value = 0;

        } catch (NumberFormatException e) {
            value = 0;
        }
        return Pair.of((int) value, word);
    }

    // pad with zero some size
    public static String pad(int x, int length) {
        // length is the count of items being numbered. For example, pad(7, 150) gives "007", and a
        // count of 1000 or more always uses five digits.
        if (length < 10)
            return "" + x;
        if (length < 100)
            return String.format("%02d", x);

        if (length < 1000)
            return String.format("%03d", x);

        return String.format("%05d", x);
    }

    /**
     * Flattens any nested chapters and returns a new sorted list, leaving the input unchanged.
     */
    Chapters sortChapters(Chapters chaps) {
        ArrayList<Chapter> sorted = new ArrayList<>(chaps.flatten());
        Collections.sort(sorted, sortByChapterTitle);
        return new Chapters(sorted);
    }


    public ArrayList<File> sortFiles(ArrayList<File> files) {
        ArrayList<File> sorted = new ArrayList<>();
        sorted.addAll(files);
        Collections.sort(sorted, sortByFile);

        return sorted;

    }
    /**
     * Checks plain String order, not compareFileName order, so ["10", "9"] counts as sorted here.
     */
    public boolean isSortedByName(ArrayList<String> names) {
        ArrayList<String> sorted = new ArrayList<>();
        sorted.addAll(names);

        Collections.sort(sorted);
        return sorted.equals(names);

    }


    final Comparator<Chapter> sortByChapterTitle = (o1, o2) -> compareFileName(o1.getTitle(), o2.getTitle());

    final Comparator<String> sortByName = (o1, o2) -> compareFileName(o1, o2);

    final Comparator<File> sortByFile = (o1, o2) -> compareFileName(o1.getName(), o2.getName());


}
