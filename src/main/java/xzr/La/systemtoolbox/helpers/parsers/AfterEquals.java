/*
 * Returns the text after the first equals sign, or null without one.
 */
package xzr.La.systemtoolbox.helpers.parsers;

public class AfterEquals {
    public static String afterEquals(String i) {
        if (!i.contains("=")) {return null;}
        return i.substring(i.indexOf("=") + 1);
    }
}
