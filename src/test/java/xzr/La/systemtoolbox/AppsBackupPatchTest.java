/*
 * Exercises the app-list page, the per-app action screen, the ROM backup screen and the patch
 * screen against a device tree of plain files under NODES, with APKs built by aapt, zip files and
 * local servers. Each test runs the start with InitThread and adds packages to Robolectric's
 * package manager. It then opens a page with showPage, or the activity a drawer row starts, clicks
 * labelled views and waits with AppStartTest.until for background work. Results are read from the
 * tree, the files in moduleDir and appDir, toasts and started intents. The patch tests also create
 * a real /system and remove it again when it was absent before.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standin.PatchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.Prevent_patch;
import xzr.La.systemtoolbox.ui.activities.RompackupActivity;
import xzr.La.systemtoolbox.ui.activities.ShellRunerActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.activities.dosthtoapp;

/** Pages 23 (app list and dosthtoapp), 20 (ROM backup) and 13 (prevent patch). */
@RunWith(RobolectricTestRunner.class)
public class AppsBackupPatchTest {
    /** The device's /data, /system and /dev/block as stubs/bin/su reads them. */
    static final Path NODES = Paths.get("target/su.nodes").toAbsolutePath();

    @After
    public void removeNodes() throws Exception {
        // After every test the tree is removed, so files one test writes under NODES never show up
        // in another; waitFor makes the removal finish before the next test begins.
        new ProcessBuilder("rm", "-rf", NODES.toString()).start().waitFor();
    }

    static Path write(Path file, String text) throws Exception {
        // Parent folders are created first, so a path of any depth can be written in one call;
        // Files.write replaces an existing file.
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes());
    }

    /** An APK with only a manifest, made by aapt as the build makes the app's resources. */
    static Path apk(Path file, String pkg) throws Exception {
        // The manifest goes into its own temp folder so aapt reads only that file.
        Path m = write(Files.createTempDirectory("apk").resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>");
        Files.createDirectories(file.getParent());
        // aapt must be on PATH and the framework resources must exist at that path; a nonzero exit
        // fails the test here instead of later, when the APK is read.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", m.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", file.toString()).inheritIO().start().waitFor());
        return file;
    }

    static void install(MainActivity main, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is used as the label without any resource lookup, so the list shows
        // exactly this text.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    static MainActivity main() {
        // The start's InitThread runs to the end on the test thread before MainActivity is built.
        AppStartTest.startBehindSignatureCheck().new InitThread().run();
        return AppStartTest.mainBehindSignatureCheck();
    }

    static ListView appList(MainActivity main) throws Exception {
        LinearLayout page = AppStartTest.showPage(main, 23);
        ListView list = page.findViewById(R.id.appl);
        // The list is filled in the background; a non-null adapter marks that loading has ended.
        AppStartTest.until(() -> list.getAdapter() != null, 30000);
        return list;
    }

    static String row(ListView list, String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            // Rows are matched on the package-name view; the result joins title and type text with
            // a bar, e.g. "Demo|" followed by the backed-up text, and null means no row.
            if (pkg.equals(((TextView) v.findViewById(R.id.appslistpn)).getText().toString()))
                return ((TextView) v.findViewById(R.id.applist_title)).getText() + "|"
                        + ((TextView) v.findViewById(R.id.yylx)).getText();
        }
        return null;
    }

    @Test
    public void appListShowsUserSystemBackedUpAndDisabledAppsAndSearches() throws Exception {
        MainActivity main = main();
        install(main, "com.user.demo", "Demo");
        install(main, "com.sys.demo", "SysDemo");
        install(main, "com.off.demo", "Off");
        main.getPackageManager().setApplicationEnabledSetting("com.off.demo",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        apk(NODES.resolve("system/app/SysDemo/SysDemo.apk"), "com.sys.demo");
        write(Paths.get(StartActivity.moduleDir, "La_backups", "com.gone.demo.Labak"), "zip");
        write(Paths.get(StartActivity.moduleDir, "La_backups", "com.user.demo.Labak"), "zip");

        ListView list = appList(main);
        assertEquals("Demo|" + main.getString(R.string.User_application_backuped), row(list, "com.user.demo"));
        assertEquals("SysDemo|" + main.getString(R.string.system_applications), row(list, "com.sys.demo"));
        // A disabled app's type is its user or system text, a space and the disabled text.
        assertEquals("Off|" + main.getString(R.string.User_application) + " " + main.getString(R.string.app_disabled),
                row(list, "com.off.demo"));
        // An app known only from its .Labak file shows the uninstalled text as title and an empty
        // type.
        assertEquals(main.getString(R.string.Uninstalled_apps) + "|", row(list, "com.gone.demo"));

        EditText search = main.findViewById(R.id.editText4);
        // The search filters the adapter as the text changes, so one row remains and position 0 is
        // that row.
        search.setText("Sys");
        assertEquals(1, list.getAdapter().getCount());
        // performItemClick with a null view still calls the list's item listener for position 0.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(dosthtoapp.class.getName(), open.getComponent().getClassName());
        assertEquals("com.sys.demo", open.getStringExtra("pn"));
    }

    /** An installed user app: its APK under /data/app and a file under /data/data. */
    static MainActivity userApp() throws Exception {
        MainActivity main = main();
        install(main, "com.user.demo", "Demo");
        // The APK lives under data/app/<pkg>-1, the folder the backup, extract, uninstall and move
        // tests look at.
        apk(NODES.resolve("data/app/com.user.demo-1/base.apk"), "com.user.demo");
        write(NODES.resolve("data/data/com.user.demo/f.txt"), "data");
        return main;
    }

    /** Opens dosthtoapp from the app list's row of pkg. */
    static dosthtoapp open(MainActivity main, String pkg) throws Exception {
        ListView list = appList(main);
        ((EditText) main.findViewById(R.id.editText4)).setText(pkg);
        list.performItemClick(null, 0, 0);
        // setup() runs the lifecycle up to resume, so the screen's buttons exist when the test
        // looks for them.
        return Robolectric.buildActivity(dosthtoapp.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static View view(View root, Object textOrType) {
        // A TextView matches by exact text, and any view by exact class; since Button extends
        // TextView, buttons are found by label, while a subclass of the searched class is not
        // matched.
        if (root instanceof TextView && textOrType.equals(((TextView) root).getText().toString())
                || textOrType.equals(root.getClass()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = view(((ViewGroup) root).getChildAt(i), textOrType);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Clicks the button labelled text and waits for the screen's task to finish it. */
    static void click(dosthtoapp app, int text) throws Exception {
        view(app.getWindow().getDecorView(), app.getString(text)).performClick();
        // The actions clicked through this helper finish the activity when their task ends, so
        // isFinishing is the done signal.
        AppStartTest.until(app::isFinishing, 30000);
        assertTrue(app.isFinishing());
    }

    static ArrayList<String> entries(Path zip) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip.toFile())) {
            // Directories are left out and names sorted, so the list's toString can be compared
            // with a fixed string.
            for (ZipEntry e : Collections.list(z.entries()))
                if (!e.isDirectory())
                    names.add(e.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void backupZipsApkAndData() throws Exception {
        MainActivity main = userApp();
        click(open(main, "com.user.demo"), R.string.backup);
        Path backups = Paths.get(StartActivity.moduleDir, "La_backups");
        // The backup zip holds the APK as app.apk and the data under data/<pkg>/.
        assertEquals("[app.apk, data/com.user.demo/f.txt]",
                entries(backups.resolve("com.user.demo.Labak")).toString());
        // The folder the data was copied into is removed once it has been zipped.
        assertTrue(Files.notExists(backups.resolve("com.user.demo")));
    }

    @Test
    public void backupThatCannotBeZippedSaysSoAndKeepsTheCopy() throws Exception {
        MainActivity main = userApp();
        // A dangling symlink inside the app's data makes the zipping fail.
        Files.createSymbolicLink(NODES.resolve("data/data/com.user.demo/link"), Paths.get("gone"));
        click(open(main, "com.user.demo"), R.string.backup);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.error)));
        Path backups = Paths.get(StartActivity.moduleDir, "La_backups");
        assertTrue(Files.notExists(backups.resolve("com.user.demo.Labak")));
        // On failure no zip is left, but the copied folder stays where the zip would have been
        // made from.
        assertTrue(Files.exists(backups.resolve("com.user.demo/data/com.user.demo/f.txt")));
    }

    @Test
    public void restoreInstallsApkAndCopiesData() throws Exception {
        MainActivity main = main();
        Path apk = apk(Files.createTempDirectory("r").resolve("app.apk"), "com.gone.demo");
        Path labak = Paths.get(StartActivity.moduleDir, "La_backups", "com.gone.demo.Labak");
        Files.createDirectories(labak.getParent());
        // The backup is built by hand with the layout the backup writes: app.apk and data/<pkg>/.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(labak))) {
            z.putNextEntry(new ZipEntry("app.apk"));
            z.write(Files.readAllBytes(apk));
            z.putNextEntry(new ZipEntry("data/com.gone.demo/f.txt"));
            z.write("data".getBytes());
        }
        // data/data is created so the restore has a folder to copy into.
        Files.createDirectories(NODES.resolve("data/data"));
        click(open(main, "com.gone.demo"), R.string.restore);
        assertEquals("data", new String(Files.readAllBytes(NODES.resolve("data/data/com.gone.demo/f.txt"))));
        assertTrue(Files.getPosixFilePermissions(NODES.resolve("data/data/com.gone.demo/f.txt")).stream()
                .noneMatch(p -> p.name().startsWith("OTHERS"))); // private to the app
        assertTrue(Files.isRegularFile(NODES.resolve("data/app/com.gone.demo-1/base.apk")));
        // The restore folder beside the backups must be removed afterwards.
        assertTrue(Files.notExists(labak.resolveSibling("restore")));
    }

    @Test
    public void deleteBackupRemovesIt() throws Exception {
        MainActivity main = userApp();
        Path labak = write(Paths.get(StartActivity.moduleDir, "La_backups", "com.user.demo.Labak"), "zip");
        click(open(main, "com.user.demo"), R.string.delete_cur_backup);
        assertTrue(Files.notExists(labak));
    }

    @Test
    public void extractCopiesApk() throws Exception {
        MainActivity main = userApp();
        click(open(main, "com.user.demo"), R.string.getapk);
        // Extract copies the APK byte for byte to appDir as <pkg>.apk.
        assertTrue(Arrays.equals(Files.readAllBytes(NODES.resolve("data/app/com.user.demo-1/base.apk")),
                Files.readAllBytes(Paths.get(StartActivity.appDir, "com.user.demo.apk"))));
    }

    @Test
    public void extractOfAppWithoutApkSaysSo() throws Exception {
        MainActivity main = main();
        install(main, "com.user.demo", "Demo"); // no APK under /data/app or /system
        // The tree exists but is empty, so the APK search runs and finds nothing.
        Files.createDirectories(NODES);
        click(open(main, "com.user.demo"), R.string.getapk);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.error)));
    }

    @Test
    public void copyPutsPackageNameOnClipboard() throws Exception {
        dosthtoapp app = open(userApp(), "com.user.demo");
        view(app.getWindow().getDecorView(), app.getString(R.string.copy)).performClick();
        assertEquals("com.user.demo",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void freezeDisablesPackage() throws Exception {
        click(open(userApp(), "com.user.demo"), R.string.freeze);
        // Freezing shows in the tree as a file named after the package under data/system/disabled.
        assertTrue(Files.exists(NODES.resolve("data/system/disabled/com.user.demo")));
    }

    @Test
    public void unfreezeEnablesPackage() throws Exception {
        MainActivity main = userApp();
        main.getPackageManager().setApplicationEnabledSetting("com.user.demo",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The package manager and the tree both start out disabled, so the unfreeze shows as the
        // file's removal.
        Path off = write(NODES.resolve("data/system/disabled/com.user.demo"), "");
        click(open(main, "com.user.demo"), R.string.unfreeze);
        assertTrue(Files.notExists(off));
    }

    @Test
    public void uninstallRemovesApp() throws Exception {
        click(open(userApp(), "com.user.demo"), R.string.uninstall);
        assertTrue(Files.notExists(NODES.resolve("data/app/com.user.demo-1")));
    }

    @Test
    public void uninstallOfSystemAppRemovesItsApkDir() throws Exception {
        MainActivity main = main();
        install(main, "com.sys.demo", "SysDemo");
        Path dir = apk(NODES.resolve("system/app/SysDemo/SysDemo.apk"), "com.sys.demo").getParent();
        click(open(main, "com.sys.demo"), R.string.uninstall);
        assertTrue(Files.notExists(dir));
        // The uninstall of a system app scans in another thread; the test waits until no thread
        // shows UninstallRunnable on its stack, so the scan cannot touch the next test's tree.
        AppStartTest.until(() -> !Thread.getAllStackTraces().values().stream() // the scan ends
                .anyMatch(s -> Arrays.toString(s).contains("UninstallRunnable")), 20000);
    }

    @Test
    public void uninstallThatNeitherPmNorTheScanCanDoShowsPmsAnswer() throws Exception {
        MainActivity main = main();
        install(main, "com.gone.demo", "Gone"); // no APK: pm refuses, no system APK is its
        Files.createDirectories(NODES);
        dosthtoapp app = open(main, "com.gone.demo");
        view(app.getWindow().getDecorView(), app.getString(R.string.uninstall)).performClick();
        AppStartTest.until(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        // The toast is the error prefix followed by pm's own output line.
        assertEquals(main.getString(R.string.error) + "Failure [DELETE_FAILED_INTERNAL_ERROR]",
                ShadowToast.getTextOfLatestToast());
        // The progress dialog must be closed again after the failure.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void moveToSystemMovesApkDir() throws Exception {
        MainActivity main = userApp();
        Files.createDirectories(NODES.resolve("system/app"));
        // A second package whose folder begins with the same name checks that the move takes only
        // com.user.demo-1.
        Path other = write(NODES.resolve("data/app/com.user.demo.pro-1/base.apk"), "another package");
        click(open(main, "com.user.demo"), R.string.to_system_app);
        assertTrue(Files.isRegularFile(NODES.resolve("system/app/com.user.demo-1/base.apk")));
        assertTrue(Files.notExists(NODES.resolve("data/app/com.user.demo-1")));
        assertTrue(Files.exists(other));
        // After the move, the toast says that a reboot applies it.
        assertEquals(main.getString(R.string.reboot_to_apply), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compileRunsDexoptInShellRunner() throws Exception {
        dosthtoapp app = open(userApp(), "com.user.demo");
        view(app.getWindow().getDecorView(), app.getString(R.string.compile)).performClick();
        Intent run = shadowOf(app).getNextStartedActivity();
        assertEquals(ShellRunerActivity.class.getName(), run.getComponent().getClassName());
        // Only the end of the command is checked: the compile call with the package name quoted.
        assertTrue(run.getStringExtra("cmd").endsWith("cmd package compile -m speed 'com.user.demo'"));
    }

    /** Opens the activity that drawer row pos starts. */
    static <T extends android.app.Activity> T startedBy(MainActivity main, int pos, Class<T> type) throws Exception {
        // Intents queued by the start are dropped, so the first one seen after the page is shown
        // comes from the page.
        shadowOf(main).clearNextStartedActivities(); // the start's own (StartActivity -> MainActivity)
        AppStartTest.showPage(main, pos);
        Intent started = null;
        // Polls up to 400 times 50 ms, about 20 seconds; if nothing starts, started stays null and
        // getComponent fails the test.
        for (int i = 0; i < 400 && started == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            started = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void romBackupPacksNamedPartitionsWithScript() throws Exception {
        MainActivity main = main();
        // by-name holds one file per partition; boot and system are the two partitions given here.
        Path byName = write(NODES.resolve("dev/block/by-name/boot"), "BOOT-IMAGE").getParent();
        write(byName.resolve("system"), "SYSTEM-IMAGE");
        // su.zip is already in moduleDir, so checkbox 5 packs it without downloading.
        write(Paths.get(StartActivity.moduleDir, "su.zip"), "SU");
        RompackupActivity rom = startedBy(main, 20, RompackupActivity.class);
        for (int box : new int[] {R.id.rompackupCheckBox1, R.id.rompackupCheckBox2, R.id.rompackupCheckBox5})
            rom.findViewById(box).performClick();
        view(rom.getWindow().getDecorView(), rom.getString(R.string.start_pack)).performClick();
        Path zip = Paths.get(StartActivity.appDir, "packaged_ROM.zip");
        // Packing has ended when the progress dialog closes.
        AppStartTest.until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000);
        assertEquals("[META-INF/com/google/android/update-binary, META-INF/com/google/android/updater-script, "
                + "boot.img, supersu/supersu.zip, system.img]", entries(zip).toString());
        try (ZipFile z = new ZipFile(zip.toFile())) {
            assertEquals("BOOT-IMAGE", new String(z.getInputStream(z.getEntry("boot.img")).readAllBytes()));
            String script = new String(z.getInputStream(z.getEntry("META-INF/com/google/android/updater-script")).readAllBytes());
            // The script writes each image to its by-name path, boot first and then system, and
            // then unpacks the su zip to /tmp.
            assertTrue(script, script.contains("package_extract_file(\"boot.img\", \"" + byName + "/boot\");\n"
                    + "ui_print(\"Flashing system...\");\npackage_extract_file(\"system.img\", \"" + byName + "/system\");\n"
                    + "ui_print(\"Installing SuperSU...\");\npackage_extract_dir(\"supersu\", \"/tmp/supersu\");"));
        }
        // The packing cache folder must be gone when packing is done.
        assertTrue(Files.notExists(Paths.get(StartActivity.moduleDir, "ROM_packup_cache")));
    }

    @Test
    public void romBackupScriptLineKeepsQuotesAndBackslashes() throws Exception {
        MainActivity main = main();
        write(NODES.resolve("dev/block/by-name/boot"), "BOOT-IMAGE");
        MainActivity.readyFlag = true; // the paid gates, set by this test's own call
        BaseActivity.sharedPrefs.edit().putBoolean("lf", true).commit();
        try {
            RompackupActivity rom = startedBy(main, 20, RompackupActivity.class);
            rom.findViewById(R.id.rompackupCheckBox4).performClick();
            ((EditText) rom.findViewById(R.id.rompackupEditText1)).setText("say \"hi\" C:\\");
            view(rom.getWindow().getDecorView(), rom.getString(R.string.add)).performClick();
            view(rom.getWindow().getDecorView(), rom.getString(R.string.start_pack)).performClick();
            AppStartTest.until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000);
            try (ZipFile z = new ZipFile(Paths.get(StartActivity.appDir, "packaged_ROM.zip").toFile())) {
                String script = new String(z.getInputStream(z.getEntry("META-INF/com/google/android/updater-script")).readAllBytes());
                // In the first script line each quote arrives as backslash-quote and the single
                // backslash as two, inside ui_print.
                assertTrue(script, script.startsWith("ui_print(\"say \\\"hi\\\" C:\\\\\");\n"));
            }
        } finally {
            MainActivity.readyFlag = false;
        }
    }

    @Test
    public void romBackupDownloadStopsPollingWhenAKeyCancelsIt() throws Exception {
        RompackupActivity rom = startedBy(main(), 20, RompackupActivity.class);
        rom.findViewById(R.id.rompackupCheckBox5).performClick(); // no su.zip: it is downloaded
        // A BACK key event with action 0, ACTION_DOWN, sent to the progress dialog cancels the
        // download.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // Within five seconds, no thread may still be running DownloadProgressPoller.
        AppStartTest.until(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(s -> Arrays.toString(s).contains("DownloadProgressPoller")), 5000);
    }

    static androidx.appcompat.app.AlertDialog dialog() {
        // The looper is idled first so that a dialog opened by the last click already exists.
        ShadowLooper.idleMainLooper();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void positive() {
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Patches through the stand-in server, which sends apk, in the mode labelled mode, as on
     * Android 9; returns the page's log once it shows end (or a problem).
     */
    static String patch(Path apk, String mode, String end) throws Exception {
        // SDK_INT is a static that later tests read, so the old value is kept here and put back in
        // finally after being set to 28.
        int sdk = Build.VERSION.SDK_INT;
        try {
            PatchServer server = new PatchServer(apk);
            MainActivity main = main();
            // The patch screen takes its server from these preferences; pointing them at localhost
            // sends the patch to PatchServer.
            BaseActivity.sharedPrefs.edit().putString("prevent_ip", "localhost").putInt("prevent_port", server.port()).commit();
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            Prevent_patch patch = startedBy(main, 13, Prevent_patch.class);
            // Menu item 1 opens the mode dialog; the mode is picked by its label and then
            // confirmed.
            shadowOf(patch).clickMenuItem(1);
            view(dialog().getWindow().getDecorView(), mode).performClick();
            positive();
            // The log is the first child of the screen's first ScrollView.
            TextView log = (TextView) ((ScrollView) view(patch.getWindow().getDecorView(), ScrollView.class)).getChildAt(0);
            // The wait also ends on the other marker text, so a run that stops early returns its
            // log instead of timing out.
            AppStartTest.until(() -> log.getText().toString().contains(end) || log.getText().toString().contains("问题"), 30000);
            return log.getText().toString();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The device's /system/framework/services.jar, which the app reads as a file. */
    static Path servicesJar() throws Exception {
        // /system/app is created too, giving the patch a folder for the APK it installs.
        Files.createDirectories(Paths.get("/system/app"));
        return write(Paths.get("/system/framework/services.jar"), "services-jar");
    }

    @Test
    public void patchSendsServicesJarAndInstallsWhatTheServerSends() throws Exception {
        // made records whether /system was absent, so only a folder this test created is removed
        // afterwards.
        boolean made = Files.notExists(Paths.get("/system"));
        try {
            Path jar = servicesJar();
            Path apk = apk(Files.createTempDirectory("p").resolve("hy.apk"), "me.piebridge.brevent");
            String log = patch(apk, "标准模式（替换）", "打补丁成功!请重启设备来完成所有更改！");
            assertTrue(log, log.contains("安装成功...\n") && log.contains("打补丁成功!请重启设备来完成所有更改！"));
            // The APK the server sent must be installed unchanged under /system/app.
            assertTrue(Arrays.equals(Files.readAllBytes(apk), Files.readAllBytes(Paths.get("/system/app/Brevent/Brevent.apk"))));
            // The backup in moduleDir and the jar itself both keep the original bytes.
            assertEquals("services-jar", new String(Files.readAllBytes(bak())));
            assertEquals("services-jar", new String(Files.readAllBytes(jar)));
        } finally {
            if (made)
                new ProcessBuilder("rm", "-rf", "/system").start().waitFor();
        }
    }

    @Test
    public void magiskModePacksPatchIntoModule() throws Exception {
        boolean made = Files.notExists(Paths.get("/system"));
        try {
            servicesJar();
            // readyFlag unlocks the second mode and is reset in finally, together with the removal
            // of /system.
            MainActivity.readyFlag = true;
            Path apk = apk(Files.createTempDirectory("p").resolve("hy.apk"), "me.piebridge.brevent");
            String log = patch(apk, "Magisk模式（捐赠版）", "全部完成！");
            Path module = Paths.get(StartActivity.appDir, "prevent_patch.zip");
            // The final log line names the module zip in appDir as the output.
            assertTrue(log, log.contains("全部完成！模块已经输出到：" + module));
            assertEquals("[META-INF/com/google/android/update-binary, META-INF/com/google/android/updater-script, "
                    + "module.prop, system/app/Brevent/Brevent.apk, system/framework/services.jar]", entries(module).toString());
            try (ZipFile z = new ZipFile(module.toFile())) {
                assertTrue(Arrays.equals(Files.readAllBytes(apk), z.getInputStream(z.getEntry("system/app/Brevent/Brevent.apk")).readAllBytes()));
                assertEquals("services-jar", new String(z.getInputStream(z.getEntry("system/framework/services.jar")).readAllBytes()));
            }
        } finally {
            MainActivity.readyFlag = false;
            if (made)
                new ProcessBuilder("rm", "-rf", "/system").start().waitFor();
        }
    }

    @Test
    public void switchServerStoresPresetAndPort() throws Exception {
        Prevent_patch patch = startedBy(main(), 13, Prevent_patch.class);
        shadowOf(patch).clickMenuItem(2);
        View serverView = dialog().getWindow().getDecorView();
        view(serverView, "默认服务器").performClick(); // the preset of Prevent_patch's own default
        EditText port = serverView.findViewById(R.id.cs_layout_2);
        assertEquals("patch-server.example", ((EditText) serverView.findViewById(R.id.cs_layout_1)).getText().toString());
        assertEquals("9810", port.getText().toString());
        port.setText("9811");
        positive();
        assertEquals(null, BaseActivity.sharedPrefs.getString("prevent_ip", null)); // the default is not stored
        assertEquals(9811, BaseActivity.sharedPrefs.getInt("prevent_port", 0));
    }

    @Test
    public void uninstallPatchPutsBackupServicesJarBack() throws Exception {
        MainActivity main = main();
        write(Paths.get(StartActivity.moduleDir, "services_bak_1.jar"), "old-services");
        Path jar = write(NODES.resolve("system/framework/services.jar"), "patched");
        Prevent_patch patch = startedBy(main, 13, Prevent_patch.class);
        shadowOf(patch).clickMenuItem(3);
        // Menu item 3 lists the backups in moduleDir; services_bak_1.jar is the only one, so it is
        // row 0.
        ListView backups = (ListView) view(dialog().getWindow().getDecorView(), ListView.class);
        backups.performItemClick(null, 0, 0);
        positive();
        assertEquals("恢复完毕！", ShadowToast.getTextOfLatestToast());
        // The backup's content replaces the patched jar in the tree.
        assertEquals("old-services", new String(Files.readAllBytes(jar)));
    }

    @Test
    public void fixScriptRunsInTheShellRunner() throws Exception {
        Prevent_patch patch = startedBy(main(), 13, Prevent_patch.class);
        shadowOf(patch).clickMenuItem(4);
        positive();
        Intent run = shadowOf(patch).getNextStartedActivity();
        TextView out = Robolectric.buildActivity(ShellRunerActivity.class, run).create().get().findViewById(R.id.shellrunnert);
        // Waits on the runner's output; the assert after it repeats the check with the output as
        // the failure message.
        AppStartTest.until(() -> out.getText().toString().contains("[M]修复完成"), 20000);
        assertTrue(out.getText().toString(), out.getText().toString().contains("[M]修复完成"));
    }

    @Test
    public void fixModuleIsExportedToTheAppDir() throws Exception {
        Prevent_patch patch = startedBy(main(), 13, Prevent_patch.class);
        shadowOf(patch).clickMenuItem(5);
        // No wait comes before the check, so the zip must exist in appDir as soon as menu item 5
        // returns.
        assertTrue(entries(Paths.get(StartActivity.appDir, "MM_Brevent_Fix-v1.2.zip")).contains("post-fs-data.sh"));
    }

    /** The services.jar backup the patch makes in the module dir. */
    static Path bak() throws Exception {
        try (java.util.stream.Stream<Path> s = Files.list(Paths.get(StartActivity.moduleDir))) {
            // Returns the first matching backup, or null when there is none; Files.list gives no
            // sorted order, so with several backups the one returned is not fixed.
            return s.filter(p -> p.getFileName().toString().startsWith("services_bak_")).findFirst().orElse(null);
        }
    }
}
