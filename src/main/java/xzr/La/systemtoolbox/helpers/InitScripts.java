package xzr.La.systemtoolbox.helpers;

import java.util.ArrayList;
import java.util.Arrays;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class InitScripts {
    /**
     * Names of the entries of /system/etc/init.d, sorted, listed through the root shell that runs
     * them; empty when the directory is absent.
     */
    public static ArrayList<String> getScripts() {
        ArrayList<String> scripts = new ArrayList<>();
        String names = ShellUtil.run("ls /system/etc/init.d 2>/dev/null", true);
        if (!names.isEmpty()) {
            scripts.addAll(Arrays.asList(names.split("\n")));
        }
        return scripts;
    }
}
