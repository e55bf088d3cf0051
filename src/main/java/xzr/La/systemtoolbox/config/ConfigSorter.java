package xzr.La.systemtoolbox.config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups parsed config files into per-category lists. The first map of each file decides the
 * category, through its "head" and "class" values.
 */
public class ConfigSorter {
    public static ArrayList<ArrayList<HashMap<String, String>>> cpuaLists;


    public static ArrayList<String> lines;


    public static ArrayList<ArrayList<HashMap<String, String>>> extraLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> chargeLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> deviceLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> ioLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> preventServerLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> rebootLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> selinuxLists;

    /**
     * Every list except lines is rebuilt here, so a repeat call replaces the earlier results.
     * lines is only read here and must already hold the file paths.
     */
    public static void sortConfigs() {
        selinuxLists = new ArrayList();
        cpuaLists = new ArrayList();
        extraLists = new ArrayList();
        ioLists = new ArrayList();
        chargeLists = new ArrayList();
        rebootLists = new ArrayList();
        preventServerLists = new ArrayList();
        deviceLists = new ArrayList();
        for (String str : lines) {
            ArrayList parseFile = ModuleConfigParser.parseFile(str);
            String str2 = (String) ((HashMap) parseFile.get(0)).get("class");
            String str3 = (String) ((HashMap) parseFile.get(0)).get("head");
            // A "module" file whose class matches none of the six names lands in no list.
            if (str3.equals("module")) {
                if (str2.equals("selinux")) {
                    selinuxLists.add(parseFile);
                }
                if (str2.equals("cpua")) {
                    cpuaLists.add(parseFile);
                }
                if (str2.equals("extra")) {
                    extraLists.add(parseFile);
                }
                if (str2.equals("io")) {
                    ioLists.add(parseFile);
                }
                if (str2.equals("charge")) {
                    chargeLists.add(parseFile);
                }
                if (str2.equals("reboot")) {
                    rebootLists.add(parseFile);
                }
            }
            // prevent_server and device files are sorted by head alone, and their class is
            // ignored.
            if (str3.equals("prevent_server")) {
                preventServerLists.add(parseFile);
            }
            if (str3.equals("device")) {
                deviceLists.add(parseFile);
            }
        }
    }
}
