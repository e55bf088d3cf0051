/*
 * Robolectric tests that drive the CPU and partitions pages against fake sysfs and block-device
 * files built on disk, then read those files back to check what the app wrote through root. Before
 * each test, device() wipes the tree, lays out two online cores and two by-name partitions, points
 * FreqSettings.cpuSysPath at the cores and starts MainActivity. After each test, unplug() stops
 * app threads, deletes the tree and resets the static shells, path and readyFlag, so the next test
 * builds its own device. The helpers dialog, in, title, pick and choose find the latest dialog and
 * click its list rows.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import xzr.La.systemtoolbox.ui.account.FreqSettings;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.GovSet;
import xzr.La.systemtoolbox.ui.activities.LockCoreActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.activities.tasks.CpuInfoTask;
import xzr.La.systemtoolbox.ui.widget.SelectionButton;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * Drawer pages 6 (CPU, with GovSet, the boot script and LockCoreActivity) and 5 (partitions), on
 * device nodes this test makes under target/su.nodes, where stubs/bin/su finds /sys and
 * /dev/block; the CPU page reads FreqSettings.cpuSysPath, pointed at the same place.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuPartitionsTest {
    /**
     * Resolved to an absolute path so the paths handed to the root shell and those compared in
     * assertions are the same whatever the working directory is.
     */
    static final Path DEVICE = Paths.get("target/su.nodes").toAbsolutePath();
    static final Path CPUS = DEVICE.resolve("sys/devices/system/cpu");
    static final Path BY_NAME = DEVICE.resolve("dev/block/by-name");
    MainActivity main;

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The trim drops the newline that echo leaves, so a node written by the app compares as a bare
     * value such as "900000".
     */
    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
    }

    /**
     * Does nothing when the tree does not exist yet. Reverse order puts each child before its
     * parent, because File.delete fails on a directory that still has entries.
     */
    static void clear() throws Exception {
        if (Files.exists(DEVICE))
            try (Stream<Path> files = Files.walk(DEVICE)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    @Before
    public void device() throws Exception {
        clear();
        // Two cores, cpu0 and cpu1, each with three frequencies (picker positions 0 to 2), two
        // governors (schedutil at 0, performance at 1) and one schedutil tunable.
        for (int i = 0; i < 2; i++) {
            Path cpufreq = CPUS.resolve("cpu" + i + "/cpufreq");
            write(CPUS.resolve("cpu" + i + "/online"), "1\n");
            write(cpufreq.resolve("scaling_available_frequencies"), "300000 600000 900000 \n");
            write(cpufreq.resolve("scaling_max_freq"), "900000\n");
            write(cpufreq.resolve("scaling_min_freq"), "300000\n");
            write(cpufreq.resolve("scaling_available_governors"), "schedutil performance \n");
            write(cpufreq.resolve("scaling_governor"), "schedutil\n");
            write(cpufreq.resolve("schedutil/rate_limit_us"), "500\n");
        }
        // The boot content is what the export and flash tests compare; cache is the second
        // partition row.
        write(BY_NAME.resolve("boot"), "boot-v1");
        write(BY_NAME.resolve("cache"), "");
        // Set before MainActivity starts so the CPU page reads these nodes instead of the real
        // /sys path.
        FreqSettings.cpuSysPath = CPUS.toString();
        AppStartTest.startBehindSignatureCheck(); // paths, prefs, and a fresh root shell that finds the device
        main = AppStartTest.mainBehindSignatureCheck();
    }

    @After
    public void unplug() throws Exception {
        // Threads are stopped before the tree is deleted, so no background reader is left working
        // on nodes that are going away.
        SmallToolsTest.stopAppThreads();
        clear();
        ShellUtil.su = null; // the next root shell starts without the device
        ShellUtil.sh = null;
        FreqSettings.cpuSysPath = "/sys/devices/system/cpu";
        MainActivity.readyFlag = false;
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the first match in the dialog's decor view and throws if there is none.
     */
    static <T extends View> T in(Dialog dialog, Class<T> type) {
        return SmallToolsTest.all(dialog.getWindow().getDecorView(), type).get(0);
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Clicking the button opens a list dialog, and the row at position is then clicked. For
     * example, position 2 against "300000 600000 900000" selects 900000.
     */
    static void pick(SelectionButton button, int position) {
        button.performClick();
        in(dialog(), ListView.class).performItemClick(null, position, position);
    }

    /**
     * Idling runs what the click posted, such as a new dialog, before the caller looks for it.
     */
    static void choose(ListView list, int position) {
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cpuPageWritesFrequencyGovernorAndOnlineThroughRoot() throws Exception {
        Files.delete(CPUS.resolve("cpu0/online")); // a core without the node: its switch is hidden
        // Thermal core control is enabled here so that the offline step below also writes
        // cpus_offlined.
        Path coreControl = DEVICE.resolve("sys/module/msm_thermal/core_control");
        write(coreControl.resolve("enabled"), "1\n");
        LinearLayout page = AppStartTest.showPage(main, 6);
        List<SelectionButton> buttons = SmallToolsTest.all(page, SelectionButton.class);
        assertEquals(6, buttons.size()); // max, min, governor of cpu0 and cpu1
        // The buttons come per core as max, min and governor, so index 3 is cpu1's max.
        assertEquals("900000", buttons.get(3).getText().toString());
        // CpuInfoUpdater follows the kernel's values
        write(CPUS.resolve("cpu1/cpufreq/scaling_max_freq"), "600000\n");
        // The page updater polls in the background; the test waits up to 10 s for it to show the
        // lowered value.
        AppStartTest.until(() -> buttons.get(3).getText().toString().equals("600000"), 10000);
        // Position 2 is 900000, which differs from the 600000 now in the node, so the assertion
        // proves the pick was written.
        pick(buttons.get(3), 2);
        assertEquals("900000", read(CPUS.resolve("cpu1/cpufreq/scaling_max_freq")));
        // For the min picker, position 1 is 600000.
        pick(buttons.get(4), 1);
        assertEquals("600000", read(CPUS.resolve("cpu1/cpufreq/scaling_min_freq")));
        // Governor position 1 is performance.
        pick(buttons.get(5), 1);
        assertEquals("performance", read(CPUS.resolve("cpu1/cpufreq/scaling_governor")));
        // The threads are stopped so the background updater no longer runs while the switch is
        // clicked.
        SmallToolsTest.stopAppThreads();
        // cpu0's switch is still in the tree, though hidden, so cpu1's switch is at index 1.
        Switch online = SmallToolsTest.all(page, Switch.class).get(1);
        assertTrue(online.isChecked());
        online.performClick();
        assertEquals("0", read(CPUS.resolve("cpu1/online")));
        assertEquals("2", read(coreControl.resolve("cpus_offlined")));
    }

    @Test
    public void governorTunablesListAndWriteBack() throws Exception {
        SmallToolsTest.button(AppStartTest.showPage(main, 6), main, R.string.set_governors_args).performClick();
        SmallToolsTest.stopAppThreads();
        Intent args = shadowOf(main).getNextStartedActivity();
        // The path extra is the tunables folder of cpu0's active governor, built on the fake tree.
        assertEquals(CPUS + "/cpu0/cpufreq/schedutil", args.getStringExtra("path"));
        GovSet govSet = Robolectric.buildActivity(GovSet.class, args).create().get();
        ListView tunables = SmallToolsTest.all(govSet.getWindow().getDecorView(), ListView.class).get(0);
        // Only rate_limit_us exists in that folder, so the list has one row.
        assertEquals(1, tunables.getAdapter().getCount());
        choose(tunables, 0);
        assertEquals("rate_limit_us", title(dialog()));
        EditText value = in(dialog(), EditText.class);
        assertEquals("500", value.getText().toString());
        value.setText("1000");
        SmallToolsTest.confirm(dialog());
        assertEquals("1000", read(CPUS.resolve("cpu0/cpufreq/schedutil/rate_limit_us")));
        // Saving a value starts a new GovSet.
        assertEquals(GovSet.class.getName(), shadowOf(govSet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cpuBootScriptRestoresWhatWasRead() throws Exception {
        AppStartTest.showPage(main, 6);
        SmallToolsTest.stopAppThreads();
        // The GPU nodes are written under the device tree after the page is shown, but the
        // expected script names the plain /sys path.
        Path gpu = DEVICE.resolve("sys/devices/platform/gpusysfs");
        write(gpu.resolve("gpu_max_clock"), "600\n");
        write(gpu.resolve("gpu_min_clock"), "100\n");
        write(gpu.resolve("gpu_governor"), "interactive\n");
        // what the page's onboot switch starts (its listener is set behind the signature check)
        new CpuInfoTask(main).run();
        // The expected script is rebuilt line by line: for each core the governor, its tunable,
        // max, min and online state, then for the GPU a chmod before each echo.
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            String cpu = CPUS + "/cpu" + i;
            // the governor first: its tunables' folder exists only while it is the active one
            script.append("echo \"schedutil\" > " + cpu + "/cpufreq/scaling_governor\n")
                    .append("echo \"500\" > " + cpu + "/cpufreq/schedutil/rate_limit_us\n")
                    .append("echo \"900000\" > " + cpu + "/cpufreq/scaling_max_freq\n")
                    .append("echo \"300000\" > " + cpu + "/cpufreq/scaling_min_freq\n")
                    .append("chmod 644 " + cpu + "/online\necho \"1\" > " + cpu + "/online\n");
        }
        // GPU lines use /sys/devices/platform/gpusysfs directly, not the DEVICE prefix the CPU
        // lines carry.
        String g = "/sys/devices/platform/gpusysfs/";
        script.append("chmod 644 " + g + "gpu_max_clock\necho 600 > " + g + "gpu_max_clock\n")
                .append("chmod 644 " + g + "gpu_min_clock\necho 100 > " + g + "gpu_min_clock\n")
                .append("chmod 644 " + g + "gpu_governor\necho interactive > " + g + "gpu_governor\n");
        // The script must match exactly under the cpuN key, including order and trailing newlines.
        assertEquals(script.toString(), BaseActivity.sharedPrefs.getString("cpuN", null));
    }

    @Test
    public void lockCoreFromCpuPageLocksAndUnlocksCores() throws Exception {
        SmallToolsTest.button(AppStartTest.showPage(main, 6), main, R.string.lock_core).performClick();
        SmallToolsTest.stopAppThreads();
        Intent start = shadowOf(main).getNextStartedActivity();
        LockCoreActivity lock = Robolectric.buildActivity(LockCoreActivity.class, start).create().get();
        // gtshSwitch2 is cpu1's switch. It is visible and on because cpu1/online holds 1.
        Switch cpu1 = lock.findViewById(R.id.gtshSwitch2);
        assertTrue(cpu1.getVisibility() == View.VISIBLE && cpu1.isChecked());
        cpu1.performClick();
        assertEquals("0", read(CPUS.resolve("cpu1/online")));
        // Only the clicked core goes offline; cpu0 keeps its value.
        assertEquals("1", read(CPUS.resolve("cpu0/online")));
        cpu1.performClick();
        assertEquals("1", read(CPUS.resolve("cpu1/online")));
        lock.findViewById(R.id.gtshCheckBox3).performClick(); // lock the states
        // Locking makes the node read-only (444).
        assertEquals("r--r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(CPUS.resolve("cpu1/online"))));
        MainActivity.readyFlag = true; // the paid gate of "apply on boot", set by this test's own call
        lock.findViewById(R.id.gtshCheckBox2).performClick();
        String onBoot = BaseActivity.sharedPrefs.getString("shcmd", null);
        // The boot commands name the real /sys path. The last line is the chmod for cpu9, so the
        // script goes past the two cores this device has.
        assertTrue(onBoot, onBoot.contains("echo 1 > /sys/devices/system/cpu/cpu1/online\n")
                && onBoot.endsWith("chmod 444 /sys/devices/system/cpu/cpu9/online\n"));
        lock.findViewById(R.id.gtshCheckBox3).performClick();
        // Unlocking puts the node back to 644.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(CPUS.resolve("cpu1/online"))));
    }

    /**
     * Clicks a partition row and returns the list in its options dialog. By position, the options
     * are 0 export, 1 flash and 2 fstrim.
     */
    ListView partitionOptions(LinearLayout page, int partition) {
        choose(SmallToolsTest.all(page, ListView.class).get(0), partition);
        return in(dialog(), ListView.class);
    }

    @Test
    public void partitionsListAndExportWithDd() throws Exception {
        LinearLayout page = AppStartTest.showPage(main, 5);
        ListView partitions = SmallToolsTest.all(page, ListView.class).get(0);
        // One row for each file under by-name, with boot first.
        assertEquals(2, partitions.getAdapter().getCount());
        assertEquals("boot", partitions.getAdapter().getItem(0));
        choose(partitionOptions(page, 0), 0);
        EditText target = in(dialog(), EditText.class);
        // Export proposes appDir/<partition>.img as its target.
        assertEquals(StartActivity.appDir + "/boot.img", target.getText().toString());
        SmallToolsTest.confirm(dialog());
        File image = new File(StartActivity.appDir, "boot.img");
        // The dd runs in the background; the "done" toast marks its end, with a 10 s limit.
        AppStartTest.until(() -> main.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("boot-v1", read(image.toPath()));
    }

    @Test
    public void flashPickedImageOntoPartition() throws Exception {
        LinearLayout page = AppStartTest.showPage(main, 5);
        choose(partitionOptions(page, 0), 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The file picker is started with Defaults.count as its request code.
        assertEquals(Defaults.count, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File image = new File(main.getCacheDir(), "new-boot.img");
        write(image.toPath(), "boot-v2");
        // Returning a file URI as the picker's result opens the flash dialog with that path filled
        // in.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(image.getPath(), in(dialog(), EditText.class).getText().toString());
        SmallToolsTest.confirm(dialog());
        AppStartTest.until(() -> main.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("boot-v2", read(BY_NAME.resolve("boot")));
    }

    @Test
    public void flashReportsAFailedDdAndTakesANameWithSpaces() throws Exception {
        LinearLayout page = AppStartTest.showPage(main, 5);
        // The space in the name checks that a path with spaces reaches dd intact.
        File image = new File(main.getCacheDir(), "new boot.img");
        write(image.toPath(), "boot-v2");
        String[] ends = {"No such file or directory", main.getString(R.string.done)}; // a source gone, then the image
        for (int i = 0; i < 2; i++) {
            choose(partitionOptions(page, 0), 1);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(image)));
            // The first pass names a file that does not exist, so dd fails and its error ends the
            // toast. The second pass uses the real image.
            in(dialog(), EditText.class).setText(image.getPath() + (i == 0 ? ".gone" : ""));
            SmallToolsTest.confirm(dialog());
            String end = ends[i];
            AppStartTest.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(end), 10000);
        }
        // Only the second pass wrote to the partition.
        assertEquals("boot-v2", read(BY_NAME.resolve("boot")));
    }

    @Test
    public void fstrimRunsOnlyOnPartitionsWithAMountPoint() throws Exception {
        LinearLayout page = AppStartTest.showPage(main, 5);
        // Boot gets the unsupported_partition dialog and no trim runs.
        choose(partitionOptions(page, 0), 2);
        assertEquals(main.getString(R.string.unsupported_partition), title(dialog()));
        choose(partitionOptions(page, 1), 2);
        Dialog wait = dialog();
        assertEquals(main.getString(R.string.please_wait), title(dialog()));
        AppStartTest.until(() -> main.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The wait dialog is dismissed once the trim reports done.
        assertFalse(wait.isShowing());
    }
}
