/*
 * Rebuilds the mods directory. It deletes the directory, copies the assets for the resolved
 * locale, falling back to zh_CN when that copy throws, then copies the prevent_server and
 * device_list assets. Last, unless the safe_mode preference is true, it copies moduleDir/modules
 * into internalDir/mods.
 */
package xzr.La.systemtoolbox.config;

import android.app.Activity;

import xzr.La.systemtoolbox.helpers.AssetCopier;
import xzr.La.systemtoolbox.helpers.LocaleResolver;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ModuleInstaller {
    public static void install(Activity activity) {
        ShellUtil.run("rm -rf " + AssetCopier.modsDirectory, false);
        String locale = LocaleResolver.resolveLocale(activity);
        try {
            AssetCopier.copyAssetsToMods(locale, activity);
        } catch (Exception unused) {
            try {
                AssetCopier.copyAssetsToMods("zh_CN", activity);
            } catch (Exception unused2) {
            }
        }
        // Both copies share one try, so if the prevent_server copy throws, device_list is not
        // copied.
        try {
            AssetCopier.copyAssetsToMods("prevent_server", activity);
            AssetCopier.copyAssetsToMods("device_list", activity);
        } catch (Exception unused3) {
        }
        if (!BaseActivity.sharedPrefs.getBoolean("safe_mode", false)) {
            ShellUtil.run("cp " + StartActivity.moduleDir + "/modules/* " + StartActivity.internalDir + "/mods", false);
        }
    }
}
