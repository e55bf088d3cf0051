package xzr.La.systemtoolbox.helpers.parsers;

/**
 * Normalises one line of a config or repo file before it is compared: a trailing '\r' (CRLF
 * files) is dropped. null (end of file) stays null, so the readers' loops end on it.
 */
public class LineDecoder {
    public static String decode(String line) {
        if (line != null && line.endsWith("\r")) {
            return line.substring(0, line.length() - 1);
        }
        return line;
    }
}
