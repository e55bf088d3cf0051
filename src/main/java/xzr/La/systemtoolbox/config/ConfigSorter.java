/*
 * Parses each config file listed in configPaths and files the result into one of eight static
 * lists, chosen by the head and class values in the file's first map. ModuleFileScanner appends
 * the non-jar files it finds to configPaths, so it has to run before sortConfigs. Files are parsed
 * one at a time through ModuleConfigParser.parseFile, in configPaths order.
 */
package xzr.La.systemtoolbox.config;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigSorter {
    /**
     * Configs whose header has head module and class cpua. Each element is one file's parsed list
     * of maps, with the header map first, and elements keep configPaths order.
     */
    public static ArrayList<ArrayList<HashMap<String, String>>> cpuaLists;


    public static ArrayList<String> configPaths;


    public static ArrayList<ArrayList<HashMap<String, String>>> extraLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> chargeLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> deviceLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> ioLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> preventServerLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> rebootLists;


    public static ArrayList<ArrayList<HashMap<String, String>>> selinuxLists;

    /**
     * Every list except configPaths is rebuilt here, so a repeat call replaces the earlier results.
     * configPaths is only read here and must already hold the file paths.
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
        for (String path : configPaths) {
            ArrayList<HashMap<String, String>> config = ModuleConfigParser.parseFile(path);
            // Only the first map routes the file. class is read for every file but compared only
            // under head module, so prevent_server and device files need no class key.
            String configClass = config.get(0).get("class");
            String head = config.get(0).get("head");
            // A file with any other head, or with head module and a class outside the six below,
            // lands in no list and is dropped.
            if (head.equals("module")) {
                if (configClass.equals("selinux")) {
                    selinuxLists.add(config);
                }
                if (configClass.equals("cpua")) {
                    cpuaLists.add(config);
                }
                if (configClass.equals("extra")) {
                    extraLists.add(config);
                }
                if (configClass.equals("io")) {
                    ioLists.add(config);
                }
                if (configClass.equals("charge")) {
                    chargeLists.add(config);
                }
                if (configClass.equals("reboot")) {
                    rebootLists.add(config);
                }
            }
            if (head.equals("prevent_server")) {
                preventServerLists.add(config);
            }
            if (head.equals("device")) {
                deviceLists.add(config);
            }
        }
    }
}
