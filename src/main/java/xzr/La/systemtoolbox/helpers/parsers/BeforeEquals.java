/*
 * Returns the text before the first equals sign, or null when absent.
 */
package xzr.La.systemtoolbox.helpers.parsers;

public class BeforeEquals {
    public static String beforeEquals(String i) {
        if (!i.contains("=")) {return null;}
        return i.substring(0, i.indexOf("="));
    }
}
