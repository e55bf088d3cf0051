/*
 * Turns user preferences into boot scripts inside the Magisk module directory, and copies the
 * module's bundled assets. writeInitScripts writes base-module commands to early_init. It then
 * writes init in three passes: extra-module commands, an optional init.d loop, and profile launch
 * lines. The first write to each file passes true and the later init writes pass false. If no step
 * set needInit, removeInitScripts deletes both files.
 */
package xzr.La.systemtoolbox.magisk;

import android.app.Activity;

import java.io.File;
import java.util.List;

import xzr.La.systemtoolbox.config.ModuleNames;
import xzr.La.systemtoolbox.helpers.AssetCopier;
import xzr.La.systemtoolbox.helpers.ShellFileWriter;
import xzr.La.systemtoolbox.helpers.UserStateManager;
import xzr.La.systemtoolbox.profile.ProfileLister;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.account.ProfileManager;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class MagiskInstaller {
    public static void extractModule(Activity activity){
        try {
            // Copy failures are swallowed, so callers get no signal when magisk_essential is
            // absent or incomplete.
            AssetCopier.copyAssets(activity,"magisk_essential", StartActivity.internalDir+"/magisk_essential");
        } catch (Exception e) {
        }
    }

    public static void writeInitScripts(){
        List<String> extraModules=ModuleNames.getExtraModules();
        List<String> baseModules=ModuleNames.getBaseModules();
        String initScript="";
        boolean needInit=false;

        // If either condition fails, nothing is written and needInit stays false, so existing
        // scripts are deleted below.
        if(BaseActivity.sharedPrefs.getBoolean("magisk_onboot",false)&&UserStateManager.hasLifetimeFlag()){
            // Add persist commands
            for(int i=0;i<extraModules.size();i++){
                // A module contributes only when its preference key holds a stored string, which
                // is appended as one script line.
                if(BaseActivity.sharedPrefs.getString(extraModules.get(i),null)!=null){
                    initScript+=
                            BaseActivity.sharedPrefs.getString(extraModules.get(i),"")+"\n";
                    needInit=true;
                }
            }
            String beforeBootScript="";
            for(int i=0;i<baseModules.size();i++){
                if(BaseActivity.sharedPrefs.getString(baseModules.get(i),null)!=null){
                    beforeBootScript+=
                            BaseActivity.sharedPrefs.getString(baseModules.get(i),"")+"\n";
                    needInit=true;
                }
            }
            // Both files are written even when their scripts are empty.
            ShellFileWriter.writeFile(MagiskPaths.getModuleDir(),
                    "init",
                    initScript,
                    true);
            ShellFileWriter.writeFile(MagiskPaths.getModuleDir(),
                    "early_init",
                    beforeBootScript,
                    true);
            // Add init.d support
            if(BaseActivity.sharedPrefs.getBoolean("init_sm",false)){
                ShellFileWriter.writeFile(MagiskPaths.getModuleDir(),
                        "init",
                        "for i in /etc/init.d/*\n" +
                                "do\n" +
                                "sh $i\n" +
                                "done\n",
                        false);
                needInit=true;
            }
            // Add profile support
            List<String> profiles=ProfileLister.listProfiles();
            String profileScript="";
            for(int i=0;i<profiles.size();i++){
                // A profile runs at boot only if a marker file named with an '=onboot' suffix
                // exists beside it; for example, /x/p needs /x/p=onboot.
                if(new File(profiles.get(i)+"=onboot").exists()){
                    // The profile path is shell-quoted, while readSettings output is appended
                    // unquoted as its arguments.
                    profileScript+="sh "
                            +ProfileManager.shellQuote(profiles.get(i))
                            +" "
                            + ProfileManager.readSettings(profiles.get(i))
                            +"\n";
                    needInit=true;
                }
            }
            ShellFileWriter.writeFile(MagiskPaths.getModuleDir(),
                    "init",
                    profileScript,
                    false);
        }

        // The init.d option alone sets needInit, so the files are kept when only that option is
        // on.
        if(!needInit){
            removeInitScripts();
        }
    }

    public static void removeInitScripts(){
        String magiskModuleDir=MagiskPaths.getModuleDir();
        ShellUtil.run("rm -f "+magiskModuleDir+"/init",true);
        ShellUtil.run("rm -f "+magiskModuleDir+"/early_init",true);
    }
}
