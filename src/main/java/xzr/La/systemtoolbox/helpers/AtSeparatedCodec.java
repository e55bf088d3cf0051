package xzr.La.systemtoolbox.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a list in one preference string: each element's text followed by "@". Inside an element
 * "\" is written "\\" and "@" is written "\@"; any other "\" is read as it stands, as lists stored
 * before the escape read.
 */
public class AtSeparatedCodec {
    public static String encodeList(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(String.valueOf(o).replace("\\", "\\\\").replace("@", "\\@")).append("@");
        }
        return sb.toString();
    }

    public static ArrayList<Object> decodeList(String s) {
        ArrayList<Object> list = new ArrayList<>();
        StringBuilder element = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == '\\' || s.charAt(i + 1) == '@')) {
                element.append(s.charAt(++i));
            } else if (c == '@') {
                list.add(element.toString());
                element.setLength(0);
            } else {
                element.append(c);
            }
        }
        return list;
    }
}
