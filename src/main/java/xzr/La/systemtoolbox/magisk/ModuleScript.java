/*
 * Builds, but does not run, the install script for the Magisk module. It always extracts the
 * module assets first. If findMagiskDir returned an empty string or the lifetime flag is unset, it
 * returns a one-line message. Otherwise it returns a script that deletes and recreates the module
 * directory under the Magisk path, writes module.prop from ModuleInfo fields, and copies in the
 * extracted common files.
 */
package xzr.La.systemtoolbox.magisk;

import android.app.Activity;

import xzr.La.systemtoolbox.helpers.UserStateManager;
import xzr.La.systemtoolbox.ui.activities.StartActivity;

public class ModuleScript {
    public static String buildInstallScript(Activity activity){
        String magiskDir= MagiskPaths.findMagiskDir();
        // Extraction runs even when the returned script only reports that Magisk is unavailable.
        MagiskInstaller.extractModule(activity);
        if(magiskDir.equals("")||!UserStateManager.hasLifetimeFlag()){
            return "echo Magisk not available";
        }else{
            // Deleting the old module directory also removes any init or early_init scripts that
            // MagiskInstaller wrote earlier. The copy source is the magisk_essential folder that
            // extractModule filled.
            return "echo \"Lanthanum system toolbox essential magisk module\"\n" +
                    "echo Found magisk at "+magiskDir+"\n" +
                    "cd "+magiskDir+"\n" +
                    "echo Doing clean up...\n" +
                    "rm -rf "+ ModuleInfo.moduleId+" 2>/dev/null\n" +
                    "echo Installing...\n" +
                    "mkdir "+ ModuleInfo.moduleId+" 2>/dev/null\n" +
                    "chmod 755 "+ ModuleInfo.moduleId+"\n" +
                    "cd "+ ModuleInfo.moduleId+"\n" +
                    "touch module.prop\n" +
                    "echo \"id="+ ModuleInfo.moduleId+"\" > module.prop\n" +
                    "echo \"name="+ ModuleInfo.appName+"\" >> module.prop\n" +
                    "echo \"version="+ ModuleInfo.versionName+"\" >> module.prop\n" +
                    "echo \"versionCode="+ ModuleInfo.versionCode+"\" >> module.prop\n" +
                    "echo \"author="+ ModuleInfo.author+"\" >> module.prop\n" +
                    "echo \"description="+ ModuleInfo.description+"\" >> module.prop\n" +
                    "for i in "+ StartActivity.internalDir+"/magisk_essential/common/*\n" +
                    "do\n" +
                    "cp -f $i `pwd`\n" +
                    "done\n" +
                    "for i in *\n" +
                    "do\n" +
                    "chmod 644 *\n" +
                    "done\n" +
                    "echo \"Done..Reboot your phone now!\"\n";
        }
    }
}
