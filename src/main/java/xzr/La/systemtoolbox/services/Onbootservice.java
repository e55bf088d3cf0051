/*
 * Reapplies saved settings at boot with three independent threads, unless the magisk_onboot
 * preference is set. One thread runs the selected init.d scripts through su when init_sm is on.
 * Another runs each profile that has an "=onboot" marker file, passing its saved settings. The
 * third runs every stored script found under a module preference key. All three read the static
 * preferences in BaseActivity, which are filled here if still null. The threads run in parallel
 * with no order among them.
 */
package xzr.La.systemtoolbox.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.config.ModuleNames;
import xzr.La.systemtoolbox.helpers.InitScripts;
import xzr.La.systemtoolbox.helpers.NotificationHelper;
import xzr.La.systemtoolbox.helpers.PrefsHelper;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.profile.ProfileLister;
import xzr.La.systemtoolbox.ui.account.ProfileManager;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class Onbootservice extends Service {
    List<String> prefKeys;
    @Override
    public void onCreate() {
        super.onCreate();
        // Paths are prepared before any thread reads them, and prefKeys lists the preference keys
        // whose values are run as shell scripts.
        StartActivity.initPaths(this);
        prefKeys = ModuleNames.getAllModules();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the service starts with these static fields unset, they are filled from the core
        // preferences so that every thread reads the same instance.
        if (BaseActivity.prefsEditor==null || BaseActivity.sharedPrefs==null) {
            BaseActivity.sharedPrefs = PrefsHelper.getCorePrefs(this);
            BaseActivity.prefsEditor = PrefsHelper.getPrefsEditor(this);
        }
        // With magisk_onboot on, none of the three threads starts.
        if (BaseActivity.sharedPrefs.getBoolean("magisk_onboot", false)) return super.onStartCommand(intent, flags, startId);//禁用开机脚本
        new InitdScriptThread().start();
        new BootScriptThread().start();
        Log.e("onboot:","Started");
        new PrefScriptThread().start();
        return super.onStartCommand(intent, flags, startId);
    }

    class InitdScriptThread extends Thread {
        @Override
        public void run() {
            // Each script runs in its own su shell from /system/etc/init.d, and a progress
            // notification with id 1003 names the script.
            if (BaseActivity.sharedPrefs.getBoolean("init_sm", false)) {
                final ArrayList<String> scripts = InitScripts.getScripts();
                boolean failed = false;
                for (int i = 0; i < scripts.size(); i++) {
                    NotificationHelper.showNotification(getApplicationContext(), "正在进行模拟init.d", "正在运行:" + scripts.get(i), 1003, "on_boot");
                    Process p = null;
                    try {
                        p = new ProcessBuilder("su").start();
                        OutputStreamWriter w = new OutputStreamWriter(p.getOutputStream());
                        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        w.write("cd /system/etc/init.d\n");
                        w.write("sh " + scripts.get(i) + "\n");
                        w.write("exit\n");
                        w.flush();
                        // Reading stdout to end of stream waits for the shell to exit after the
                        // exit command, so the scripts run one after another.
                        while (r.readLine() != null) {}//wait for finishing
                        r.close();
                        w.close();
                    } catch (IOException e) {
                        // An IOException, such as su failing to start, marks the run as failed,
                        // but the remaining scripts are still tried. The final notification reuses
                        // id 1003 and replaces the progress one.
                        failed = true;
                    } finally {
                        // Destroying the shell also closes its streams, after a failure too.
                        if (p != null) p.destroy();
                    }
                }//模拟init.d
                NotificationHelper.showNotification(getApplicationContext(), failed ? "模拟init.d失败" : "模拟init.d完成",
                        failed ? ResourceHelper.getStringResource(Onbootservice.this, R.string.root_error) : "Enjoy！", 1003, "on_boot");
            }
        }
    }
    class BootScriptThread extends Thread {
        @Override
        public void run() {
            List<String> profiles = ProfileLister.listProfiles();//system profile list
            String script = "";
            boolean applyable = false;
            for (int i=0;i<profiles.size();i++) {
                // A profile runs at boot only when a file named after it plus "=onboot" exists.
                // Its path is shell-quoted and its saved settings follow as arguments.
                if (new File(profiles.get(i) + "=onboot").exists()) {
                    applyable = true;
                    script += "sh " + ProfileManager.shellQuote(profiles.get(i)) + " " + ProfileManager.readSettings(profiles.get(i)) + "\n";
                }
            }
            if (applyable) {
                // All selected profiles go to a single shell call, in list order.
                ShellUtil.run(script, true);
                NotificationHelper.showNotification(getApplicationContext(), 
                ResourceHelper.getStringResource
                (Onbootservice.this,R.string.profile_applied), "Enjoy！", 1138, "on_boot");//显示通知，已应用配置
            }
        }
    }
    class PrefScriptThread extends Thread {
        @Override
        public void run() {
            boolean applyable = false;
            for (int i=0;i<prefKeys.size();i++) {
                // Only keys with a stored value run, each as a separate shell call, one key at a
                // time.
                if (BaseActivity.sharedPrefs.getString(prefKeys.get(i), null) != null) {
                    ShellUtil.run(BaseActivity.sharedPrefs.getString(prefKeys.get(i), ""), true, Onbootservice.this);
                    applyable = true;
                }
            }
            if (applyable) {
                NotificationHelper.showNotification(Onbootservice.this, getResources().getString(R.string.on_boot_complered), getResources().getString(R.string.enjoy), 1, "on_boot");
            }
            // Only this thread stops the service; the init.d and profile threads are not waited
            // for.
            stopSelf();// stop
        }
    }
}
