/*
 * Splits text on newline characters into a list, reading one character at a time until substring
 * runs past the end of the string.
 */
package xzr.La.systemtoolbox.helpers.parsers;

import java.util.ArrayList;

public class LineSplitter {
    public static ArrayList<String> splitLines(String lines) {
        ArrayList<String> result = new ArrayList<>();
        String last = "";
        int count = 0;
        while (true) {
            count++;
            try {
                String c = lines.substring(count-1, count);
                if (c.equals("\n")) {
                    result.add(last);
                    last = "";
                } else {
                    last += c;
                }
            } catch (Exception e) {
                result.add(last);
                return result;
            }
        }
    }
}
