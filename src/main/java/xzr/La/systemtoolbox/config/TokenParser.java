/*
 * Cuts shell output into space-separated tokens for spinner entries and finds the bracketed token
 * that marks a current selection. Each method walks the input one character at a time and ends
 * when substring runs past the end and throws. The catch block is therefore the normal exit, and
 * what it does decides whether the final token, which has no trailing space, is kept. Brackets are
 * removed by deleting every '[' and ']' in a token, not only the outer pair.
 */
package xzr.La.systemtoolbox.config;

import android.util.Log;

import java.util.ArrayList;

public class TokenParser {
    /**
     * Only text followed by a space becomes a token. "a b c" yields a and b, a trailing space
     * keeps the last word, and two spaces in a row produce an empty token.
     */
    public static ArrayList<String> splitSpaces(String input) {
        ArrayList<String> tokens = new ArrayList<>();
        int i = 0;
        String current = "";
        while (true) {
            int next = i + 1;
            try {
                String c = input.substring(i, next);
                if (c.equals(" ")) {
                    tokens.add(current);
                    current = "";
                } else {
                    current += c;
                }
                i = next;
            } catch (Exception e) {
                return tokens;
            }
        }
    }

    /**
     * Trailing spaces are stripped first so the result does not end with an empty token: "a b  "
     * gives a and b.
     */
    public static ArrayList<String> splitTrimmed(String input) {
        while (input.endsWith(" ")) {
            input = input.substring(0, input.length() - 1);
        }
        return splitSpacesKeepLast(input);
    }

    /**
     * Returns the first token that is followed by a space and starts with '[' and ends with ']',
     * with its brackets removed. "a [b] c" gives b; "a [b]" gives null, because the final token is
     * never tested.
     */
    public static String findBracketToken(String input) {
        ArrayList<String> tokens = new ArrayList<>();
        int i = 0;
        String current = "";
        while (true) {
            int next = i + 1;
            try {
                String c = input.substring(i, next);
                if (c.equals(" ")) {
                    if (current.startsWith("[") && current.endsWith("]")) {
                        return current.replace("[", "").replace("]", "");
                    }
                    tokens.add(current);
                    current = "";
                } else {
                    current += c;
                }
                i = next;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Does the same search as findBracketToken, but the catch block also tests the final token. As
     * a result, "a [b]" gives b, and a match found there is logged.
     */
    public static String findBracketTokenLogged(String input) {
        ArrayList<String> tokens = new ArrayList<>();
        int i = 0;
        String current = "";
        while (true) {
            int next = i + 1;
            try {
                String c = input.substring(i, next);
                if (c.equals(" ")) {
                    if (current.startsWith("[") && current.endsWith("]")) {
                        current = current.replace("[", "");
                        return current.replace("]", "");
                    }
                    tokens.add(current);
                    current = "";
                } else {
                    current += c;
                }
                i = next;
            } catch (Exception e) {
                if (current.startsWith("[") && current.endsWith("]")) {
                    String stripped = current.replace("[", "").replace("]", "");
                    Log.e("eee", stripped);
                    return stripped;
                }
                return null;
            }
        }
    }

    /**
     * Like splitSpaces, the text after the last space is not added. Each kept token has its
     * brackets removed, so "[a] b c" gives a and b.
     */
    public static ArrayList<String> splitUnbracketed(String input) {
        ArrayList<String> tokens = new ArrayList<>();
        int i = 0;
        String current = "";
        while (true) {
            int next = i + 1;
            try {
                String c = input.substring(i, next);
                if (c.equals(" ")) {
                    tokens.add(current.replace("[", "").replace("]", ""));
                    current = "";
                } else {
                    current += c;
                }
                i = next;
            } catch (Exception e) {
                return tokens;
            }
        }
    }

    /**
     * Keeps the final token: "a b" gives a and b, and empty input gives a single empty string.
     */
    public static ArrayList<String> splitSpacesKeepLast(String input) {
        ArrayList<String> tokens = new ArrayList<>();
        int i = 0;
        String current = "";
        while (true) {
            int next = i + 1;
            try {
                String c = input.substring(i, next);
                if (c.equals(" ")) {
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

    /**
     * Keeps the final token and strips brackets from every token: "a [b]" gives a and b.
     */
    public static ArrayList<String> splitBracketed(String input) {
        ArrayList<String> tokens = new ArrayList<>();
        int i = 0;
        String current = "";
        while (true) {
            int next = i + 1;
            try {
                String c = input.substring(i, next);
                if (c.equals(" ")) {
                    current = current.replace("[", "");
                    tokens.add(current.replace("]", ""));
                    current = "";
                } else {
                    current += c;
                }
                i = next;
            } catch (Exception e) {
                tokens.add(current.replace("[", "").replace("]", ""));
                return tokens;
            }
        }
    }
}
