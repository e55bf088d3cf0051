package xzr.La.systemtoolbox.config;

import java.util.List;

public class IndexFinder {
    /**
     * Index of the first entry equal to value. With no match 0 is returned, since every caller
     * hands the result to SelectionButton.setSelection, which throws on -1.
     */
    public static int findIndex(List<String> list, String value) {
        int index = list.indexOf(value);
        return index < 0 ? 0 : index;
    }
}
