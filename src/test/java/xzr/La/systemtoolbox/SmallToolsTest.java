/*
 * Tests the small tools page (page 3) of MainActivity: the charge current monitor switch and
 * services, the floating CPU frequency monitor, the lock screen shortcut and plug-in tool cards,
 * plus the run setting presets of a profile. Each test builds the services and activities that the
 * page started under Robolectric and waits on their notifications or windows. CPU and battery
 * values come from node files under SystemPagesTest.NODES. The After step waits for every app
 * thread and resets readyFlag, cpuSysPath and those nodes, so no shell work carries into the next
 * test.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import xzr.La.systemtoolbox.helpers.PrefsHelper;
import xzr.La.systemtoolbox.modules.java.LModule;
import xzr.La.systemtoolbox.modules.java.ModuleRegistry;
import xzr.La.systemtoolbox.services.BackgroundService;
import xzr.La.systemtoolbox.services.CurrentmonistorService;
import xzr.La.systemtoolbox.services.PerfmonService;
import xzr.La.systemtoolbox.ui.account.FreqSettings;
import xzr.La.systemtoolbox.ui.activities.LockScreenActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;

/**
 * Drawer page 3, small tools: the cards of MonitorCardsBuilder and what they start; and the run
 * setting presets of a profile (page 2).
 */
@RunWith(RobolectricTestRunner.class)
public class SmallToolsTest {
    MainActivity main;

    @Before
    public void openMain() {
        AppStartTest.startBehindSignatureCheck();
        // loadModules puts the "tools" plug-in list; no plug-in here unless a test adds one
        ModuleRegistry.modulesByType.put("tools", new ArrayList<>());
        main = AppStartTest.mainBehindSignatureCheck();
    }

    @After
    public void unpaid() throws Exception {
        // Waits for app threads first, so none of them still reads the nodes or paths that are
        // reset next.
        stopAppThreads();
        MainActivity.readyFlag = false;
        FreqSettings.cpuSysPath = "/sys/devices/system/cpu";
        new ProcessBuilder("rm", "-rf", SystemPagesTest.NODES.getPath()).start().waitFor();
    }

    /**
     * Leaving the page ends CpuInfoUpdater; then every thread of the app is waited for, so no shell
     * call of one runs beside the test's or the next test's.
     */
    static void stopAppThreads() throws InterruptedException {
        MainActivity.currentPage = "null";
        CurrentmonistorService.stopped = true;
        // Threads are matched by the package prefix of their class name, so only thread subclasses
        // of the app are joined. Each join waits at most 10000 ms, and a thread still running
        // after that is left behind.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith("xzr.La.systemtoolbox."))
                t.join(10000);
    }

    /**
     * Depth-first, with a new list at each level, so the views come in pre-order.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * Matches the button whose text equals the string resource, and fails with that text if no
     * button matches.
     */
    static Button button(View root, Activity activity, int text) {
        for (Button b : all(root, Button.class))
            if (b.getText().toString().equals(activity.getString(text)))
                return b;
        throw new AssertionError("no button " + activity.getString(text));
    }

    /** The dialog's positive button; its listener runs from the main looper. */
    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chargeCurrentMonitorStartsOnChargerWithEnteredVoltage() throws Exception {
        MainActivity.readyFlag = true; // the paid gate, set by this test's own call
        ShadowSettings.setCanDrawOverlays(true);
        SharedPreferences prefs = PrefsHelper.getCorePrefs(main);
        prefs.edit().remove("vol").remove("current_monitor").putBoolean("lf", true).commit(); // "lf": set by the test
        // The first Switch on the page is the charge current monitor toggle.
        Switch toggle = all(AppStartTest.showPage(main, 3), Switch.class).get(0);
        toggle.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entered 4200 is stored as the int vol, in mV, and used later for the power figure.
        all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("4200");
        confirm(dialog);
        assertEquals(4200, prefs.getInt("vol", 0));
        assertTrue(prefs.getBoolean("current_monitor", false) && toggle.isChecked());
        // The switch starts two services in order: BackgroundService first, then
        // CurrentmonistorService.
        Intent background = shadowOf(main).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), background.getComponent().getClassName());
        assertEquals(CurrentmonistorService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // BackgroundService holds PowerReceiver: a charger plugged in starts the monitor
        Robolectric.buildService(BackgroundService.class, background).create().startCommand(0, 1);
        // Running BackgroundService registers its receiver, so this broadcast restarts the monitor
        // and clears stopped.
        main.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(CurrentmonistorService.stopped);
        // This start goes through the application context, so it is read from the application's
        // shadow.
        Intent monitor = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(CurrentmonistorService.class.getName(), monitor.getComponent().getClassName());
        SystemPagesTest.node("sys/class/power_supply/battery/current_now", "-1500000\n"); // read with the user shell, in µA
        ServiceController<CurrentmonistorService> service = Robolectric.buildService(CurrentmonistorService.class, monitor).create();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The monitor posts notification id 3 from its own thread, so the test polls for it for up
        // to 30000 ms.
        AppStartTest.until(() -> shadowOf(notifications).getNotification(3) != null, 30000);
        Notification shown = shadowOf(notifications).getNotification(3);
        assertEquals(main.getString(R.string.charging), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Worked example: -1500000 µA is shown as 1500mA, and 1500 mA × 4200 mV = 6.3 W.
        assertEquals(main.getString(R.string.info) + "1500mA/4200mV/6.3W", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        main.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        // Unplugging sets stopped again, which ends the monitor.
        assertTrue(CurrentmonistorService.stopped);
        service.destroy();
    }

    @Test
    public void chargeCurrentMonitorStaysOffWithoutReadyFlag() {
        SharedPreferences prefs = PrefsHelper.getCorePrefs(main);
        // The stored current_monitor true makes the switch start out checked.
        prefs.edit().putBoolean("current_monitor", true).commit();
        Switch toggle = all(AppStartTest.showPage(main, 3), Switch.class).get(0);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The first click turns it off and the second tries to turn it on again. Without readyFlag
        // this only shows need_donate, leaves it unchecked, removes the preference and starts no
        // service.
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.need_donate), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertFalse(prefs.contains("current_monitor"));
        assertEquals(null, shadowOf(main).getNextStartedService());
    }

    @Test
    public void performanceMonitorShowsEachCpuFrequency() throws Exception {
        SystemPagesTest.node("sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "1800000\n");
        SystemPagesTest.node("sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq", "300000\n");
        // CpuCounter counts the cpuN folders under cpuSysPath; here there are two.
        FreqSettings.cpuSysPath = new File(SystemPagesTest.NODES, "sys/devices/system/cpu").getAbsolutePath(); // where CpuCounter counts them
        // The monitor is a floating window, so the overlay permission has to be granted before it
        // starts.
        ShadowSettings.setCanDrawOverlays(true);
        button(AppStartTest.showPage(main, 3), main, R.string.start).performClick();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(PerfmonService.class.getName(), started.getComponent().getClassName());
        ServiceController<PerfmonService> service = Robolectric.buildService(PerfmonService.class, started).create();
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        // The last view added to the window manager is the monitor overlay.
        View floating = windows.getViews().get(windows.getViews().size() - 1);
        List<String> shown = new ArrayList<>();
        // Collects the TextViews under perfmonl1 again on each poll until they show each CPU's
        // frequency in CPU order.
        AppStartTest.until(() -> {
            shown.clear();
            for (TextView cpu : all(floating.findViewById(R.id.perfmonl1), TextView.class))
                shown.add(cpu.getText().toString());
            return shown.equals(List.of("1800000", "300000"));
        }, 30000);
        service.destroy();
    }

    @Test
    public void performanceMonitorKeepsRunningWhenACpuNodeReadsEmpty() throws Exception {
        SystemPagesTest.node("sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "1800000\n");
        SystemPagesTest.node("sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq", ""); // one line for two CPUs
        FreqSettings.cpuSysPath = new File(SystemPagesTest.NODES, "sys/devices/system/cpu").getAbsolutePath();
        ShadowSettings.setCanDrawOverlays(true);
        // The service is built without an intent from the page, and its overlay is read in the
        // same way as above.
        ServiceController<PerfmonService> service = Robolectric.buildService(PerfmonService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        List<TextView> cpus = all(windows.getViews().get(windows.getViews().size() - 1).findViewById(R.id.perfmonl1), TextView.class);
        AppStartTest.until(() -> cpus.get(0).getText().toString().equals("1800000"), 30000);
        // The CPU whose node reads empty shows offline, while CPU 0 still gets its value, so the
        // service keeps running.
        assertEquals(main.getString(R.string.offline), cpus.get(1).getText().toString());
        service.destroy();
    }

    @Test
    public void lockScreenShortcutLocksThroughRoot() {
        // The button pins a single shortcut whose intent opens LockScreenActivity.
        button(AppStartTest.showPage(main, 3), main, R.string.add_white_sc).performClick();
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent lock = pinned.get(0).getIntent();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        // LockScreenActivity finishes itself as soon as it is created.
        assertTrue(Robolectric.buildActivity(LockScreenActivity.class, lock).create().get().isFinishing());
    }

    @Test
    public void toolsPluginCardsShowUnderThePage() {
        // The plug-in list is replaced before page 3 is built, so the page adds this module's view
        // below its own cards.
        ModuleRegistry.modulesByType.put("tools", Collections.singletonList(new LModule() {
            public View init(Context context) {
                TextView text = new TextView(context);
                text.setText("plug-in tool");
                return text;
            }
            public String classname() { return "tools"; }
            public String onbootapply() { return null; }
        }));
        LinearLayout page = AppStartTest.showPage(main, 3);
        boolean shown = false;
        for (TextView text : all(page, TextView.class))
            shown |= text.getText().toString().equals("plug-in tool");
        assertTrue(shown);
    }

    @Test
    public void presetFillsProfileRunSettings() throws Exception {
        File profile = new File(StartActivity.internalDir + "/profile/game.sh");
        profile.getParentFile().mkdirs();
        Files.write(profile.toPath(), "#!/system/bin/sh\n".getBytes());
        for (TextView title : all(AppStartTest.showPage(main, 2), TextView.class))
            if (title.getText().toString().equals("game"))
                ((View) title.getParent().getParent()).performClick();
        ListView options = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        options.performItemClick(null, 2, 2); // running settings
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        button(settings.getWindow().getDecorView(), main, R.string.performance).performClick();
        assertEquals("performance", all(settings.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        // A second preset replaces the field's text, so only powersave is saved.
        button(settings.getWindow().getDecorView(), main, R.string.powersave).performClick();
        confirm(settings);
        // Confirming stores the setting, with a newline, in the =settings file beside the script.
        assertEquals("powersave\n", new String(Files.readAllBytes(new File(profile + "=settings").toPath())));
    }
}
