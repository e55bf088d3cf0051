/*
 * Robolectric tests that run the app's two start paths against a simulated fresh process. The boot
 * test stores a pref command and a profile directory, then follows the boot broadcast to
 * OnbootActivity and on to Onbootservice. It then waits for notifications and checks the files the
 * shell commands wrote. The lock-screen test sets up paths and prefs with output logging on, then
 * reads the root shell log for the power key event. Both depend on static fields in StartActivity,
 * BaseActivity and ShellUtil, which freshProcess clears.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import xzr.La.systemtoolbox.helpers.PrefsHelper;
import xzr.La.systemtoolbox.services.Onbootservice;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.LockScreenActivity;
import xzr.La.systemtoolbox.ui.activities.OnbootActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/** The system's starts: boot (receiver -> activity -> service) and the lock-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();

    /** A process the system starts fresh: no paths, prefs or shells yet. */
    static void freshProcess() {
        // Clearing these statics makes the code under test rebuild paths, prefs and shells on its
        // own; values left by an earlier test would let it skip that setup.
        StartActivity.internalDir = null;
        BaseActivity.sharedPrefs = null;
        BaseActivity.prefsEditor = null;
        ShellUtil.su = null;
        ShellUtil.sh = null;
    }

    @Test
    public void bootRunsStoredScriptsAndBootProfilesAndNotifies() throws Exception {
        // The commands write into these files, so their contents show which commands ran and with
        // what arguments.
        File fromPref = new File(tmp.getRoot(), "pref"), fromProfile = new File(tmp.getRoot(), "profile");
        PrefsHelper.getPrefsEditor(app).putString("io", "echo 128 > " + fromPref).commit();
        File dir = new File(app.getFilesDir(), "profile");
        dir.mkdirs();
        File boot = new File(dir, "boot mode.sh"), other = new File(dir, "other.sh");
        // "$1" is the script's first argument; the expected "boot powersave" shows the =settings
        // file's text is passed as that argument.
        Files.writeString(boot.toPath(), "echo \"boot $1\" >> " + fromProfile + "\n");
        Files.writeString(other.toPath(), "echo other >> " + fromProfile + "\n");
        // The =onboot marker selects this profile for boot; other.sh has no marker, so its "other"
        // line must not reach fromProfile.
        new File(boot + "=onboot").createNewFile();
        Files.writeString(new File(boot + "=settings").toPath(), "powersave\n");
        freshProcess();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast, so the receiver can start OnbootActivity before the next
        // assertion looks for it.
        ShadowLooper.idleMainLooper();
        Intent onboot = shadowOf(app).getNextStartedActivity();
        assertEquals(OnbootActivity.class.getName(), onboot.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(OnbootActivity.class, onboot).create().get().isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Onbootservice.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services itself, so the service is built and started by
        // hand with start id 1.
        Robolectric.buildService(Onbootservice.class, service).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The scripts run off the main thread; this waits up to 20000 ms for both notifications
        // before counting them.
        AppStartTest.until(() -> shadowOf(nm).getAllNotifications().size() >= 2, 20000);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification n : shown) assertEquals("on_boot", n.getChannelId());
        assertEquals("128\n", Files.readString(fromPref.toPath()));
        assertEquals("boot powersave\n", Files.readString(fromProfile.toPath()));
    }

    @Test
    public void lockScreenSendsPowerKeyThroughRoot() throws Exception {
        StartActivity.initPaths(app);
        new File(StartActivity.moduleDir).mkdirs();
        BaseActivity.sharedPrefs = PrefsHelper.getCorePrefs(app);
        BaseActivity.prefsEditor = PrefsHelper.getPrefsEditor(app);
        BaseActivity.prefsEditor.putBoolean("output_log", true).commit();
        // With su cleared, the activity must open a new root shell, whose input and result are
        // logged as SU: and SUR: lines.
        ShellUtil.su = null;
        assertTrue(Robolectric.buildActivity(LockScreenActivity.class).create().get().isFinishing());
        String log = Files.readString(new File(StartActivity.moduleDir, "output.log").toPath());
        assertTrue(log, log.contains("SU:(input keyevent KEYCODE_POWER\n"));
        // The shell's result line must follow the command in the log.
        assertTrue(log, log.indexOf("SUR:") > log.indexOf("KEYCODE_POWER"));
    }
}
