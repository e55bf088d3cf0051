/*
 * Splits a string on every '|', reading one character at a time until substring runs past the end
 * and throws. The text after the last pipe is always added, so "a||b" gives a, an empty string and
 * b.
 */
package xzr.La.systemtoolbox.config;

import java.util.ArrayList;

public class PipeParser {
    public static ArrayList<String> splitPipes(String input) {
        ArrayList<String> tokens = new ArrayList<>();
        int i = 0;
        String current = "";
        while (true) {
            int next = i + 1;
            try {
                String c = input.substring(i, next);
                if (c.equals("|")) {
                    tokens.add(current);
                    current = "";
                } else {
                    current += c;
                }
                i = next;
            } catch (Exception e) {
                tokens.add(current);
                return tokens;
            }
        }
    }
}
