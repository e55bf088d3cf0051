/*
 * Loads module classes from the files listed in bootPaths, groups them by the category each one
 * reports, and serves those groups as card layouts and joined boot scripts. init must run after
 * bootPaths is set, since loadModules reads that list and fills modulesByType, which
 * collectBootScripts and the callers of buildLayout then read. Each file's class is looked up by
 * the file name up to its first dot, through a DexClassLoader that puts optimized output under the
 * internal mods directory. A file that fails at any step is logged and skipped, and the remaining
 * files still load.
 */
package xzr.La.systemtoolbox.modules.java;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.StartActivity;

public class ModuleRegistry {
    static String TAG = "LModuleCore";
    public static ArrayList<String> bootPaths;
    /**
     * Maps each of six category keys to its modules; only loadModules adds keys, so lookups before
     * init return null.
     */
    public static HashMap<String, List<LModule>> modulesByType = new HashMap<>();

    static View makeCard(LModule module, Activity activity) {
        FrameLayout card = StandardCard.cardView(activity);
        LinearLayout contentLayout = StandardCard.layout(activity);
        card.addView(contentLayout);
        // Each call to module.init builds a new view, so the module is asked twice: once to test
        // for null and once for the view that is added. A null view drops the card.
        if (module.init(activity) != null) {
            contentLayout.addView(module.init(activity));
        } else {
            return null;
        }
        return card;
    }

    public static View buildLayout(List<LModule> modules, Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        for (int i = 0; i < modules.size(); i++) {
            // makeCard is likewise called twice per module, and only the second card is added to
            // the layout.
            if (makeCard(modules.get(i), activity) != null) {
                layout.addView(makeCard(modules.get(i), activity));
            }
        }
        return layout;
    }

    /**
     * Returns the characters before the first dot, so "Cpu.dex" gives "Cpu". A name with no dot
     * runs past the end and throws StringIndexOutOfBoundsException, which loadModules catches.
     */
    static String baseName(String fullname) {
        String result = "";
        int count = 0;
        String c;
        while (true) {
            count++;
            c = fullname.substring(count-1, count);
            if (c.equals(".")) {
                return result;
            } else {
                result += c;
            }
        }
    }

    /**
     * Joins each non-null onbootapply result of the given category, each followed by a newline;
     * two modules returning "a" and "b" give "a\nb\n".
     */
    public static String collectBootScripts(String modType) {
        List<LModule> modules = modulesByType.get(modType);
        String script = "";
        String moduleScript = "";
        for (LModule module : modules) {
            moduleScript = module.onbootapply();
            if (moduleScript != null) {
                script += moduleScript + "\n";
            }
        }
        return script;
    }

    static void loadModules(Context context) {
        ArrayList<LModule> modules_cpua = new ArrayList<>();
        ArrayList<LModule> modules_io = new ArrayList<>();
        ArrayList<LModule> modules_charge = new ArrayList<>();
        ArrayList<LModule> modules_selinux = new ArrayList<>();
        ArrayList<LModule> modules_extra = new ArrayList<>();
        ArrayList<LModule> modules_tools = new ArrayList<>();
        for (int i = 0; i < bootPaths.size(); i++) {
            try {
                Log.d(TAG, "started loading:" + bootPaths.get(i));
                // The parent loader is the caller's own class loader, so classes in the file can
                // resolve LModule against the app.
                DexClassLoader dexClassLoader = new DexClassLoader(bootPaths.get(i), StartActivity.internalDir + "/mods",
                        null, context.getClass().getClassLoader());
                // newInstance needs an accessible no-argument constructor, and the cast fails for
                // classes that do not implement LModule; both errors land in the catch below.
                Class moduleClass = dexClassLoader.loadClass(baseName(new File(bootPaths.get(i)).getName()));
                LModule loadedmodule = (LModule) moduleClass.newInstance();
                // A module whose classname matches none of the six keys is loaded but kept in no
                // list.
                if (loadedmodule.classname().equals("cpua")) {
                    modules_cpua.add(loadedmodule);
                }
                if (loadedmodule.classname().equals("io")) {
                    modules_io.add(loadedmodule);
                }
                if (loadedmodule.classname().equals("charge")) {
                    modules_charge.add(loadedmodule);
                }
                if (loadedmodule.classname().equals("selinux")) {
                    modules_selinux.add(loadedmodule);
                }
                if (loadedmodule.classname().equals("extra")) {
                    modules_extra.add(loadedmodule);
                }
                if (loadedmodule.classname().equals("tools")) {
                    modules_tools.add(loadedmodule);
                }
                Log.d(TAG, "loaded:" + bootPaths.get(i));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

        }
        // Every key gets a fresh list, so calling init again drops the modules from earlier loads.
        modulesByType.put("cpua", modules_cpua);
        modulesByType.put("selinux", modules_selinux);
        modulesByType.put("extra", modules_extra);
        modulesByType.put("io", modules_io);
        modulesByType.put("charge", modules_charge);
        modulesByType.put("tools", modules_tools);
    }

    public static void init(Context context) {
        loadModules(context);
    }
}
