package xzr.La.systemtoolbox.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a list in one preference string: each element's text followed by "@".
 */
public class AtSeparatedCodec {
    public static String encodeList(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(o).append("@");
        }
        return sb.toString();
    }

    public static ArrayList<Object> decodeList(String s) {
        ArrayList<Object> list = new ArrayList<>();
        int start = 0;
        int at;
        while ((at = s.indexOf('@', start)) >= 0) {
            list.add(s.substring(start, at));
            start = at + 1;
        }
        return list;
    }
}
