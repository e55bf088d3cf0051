/*
 * Returns the text before the first comma, or null when there is none.
 */
package xzr.La.systemtoolbox.helpers.parsers;

public class BeforeComma {
    public static String beforeComma(String i) {
        if (!i.contains(",")) {return null;}
        return i.substring(0, i.indexOf(","));
    }
}
