/*
 * Returns the text after the first comma, or null when there is none.
 */
package xzr.La.systemtoolbox.helpers.parsers;

public class AfterComma {
    public static String afterComma(String i) {
        if (!i.contains(",")) {return null;}
        return i.substring(i.indexOf(",") + 1);
    }
}
