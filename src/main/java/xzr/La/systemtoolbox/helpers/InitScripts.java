package xzr.La.systemtoolbox.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class InitScripts {
    /**
     * Names of the entries of /system/etc/init.d, sorted; empty when the directory is absent.
     */
    public static ArrayList<String> getScripts() {
        ArrayList<String> scripts = new ArrayList<>();
        String[] names = new File("/system/etc/init.d").list();
        if (names != null) {
            Arrays.sort(names);
            scripts.addAll(Arrays.asList(names));
        }
        return scripts;
    }
}
