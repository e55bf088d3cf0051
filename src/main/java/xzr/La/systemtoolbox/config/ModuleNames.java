/*
 * Supplies fixed module name lists: two base modules and eight extra ones. getAllModules joins
 * them, base first, into a ten-entry list, and each method builds a fresh list on every call, so
 * callers may modify what they get.
 */
package xzr.La.systemtoolbox.config;

import java.util.ArrayList;
import java.util.List;

public class ModuleNames {
    public static List<String> getAllModules(){
        ArrayList<String> allModules = new ArrayList<>();
        List<String> base = getBaseModules();
        List<String> extra = getExtraModules();
        // Base names are added first, so indexes 0 and 1 are always "selinux" and "build".
        allModules.addAll(base);
        allModules.addAll(extra);
        return allModules;
    }
    public static List<String> getBaseModules(){
        ArrayList<String> baseModules = new ArrayList<>();
        baseModules.add("selinux");
        baseModules.add("build");
        return baseModules;
    }
    public static List<String> getExtraModules(){
        ArrayList<String> extraModules = new ArrayList<>();
        extraModules.add("cpuN");
        extraModules.add("cpua");
        extraModules.add("extra");
        extraModules.add("charge");
        extraModules.add("io");
        extraModules.add("random");
        extraModules.add("zram");
        extraModules.add("shcmd");
        return extraModules;
    }
}
