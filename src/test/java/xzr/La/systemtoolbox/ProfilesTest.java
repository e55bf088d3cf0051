/*
 * Drives the profile page of MainActivity under Robolectric by clicking its cards, card menus and
 * add dialog, then checks the result on disk, in toasts, in started activities or in pinned
 * shortcuts. openApp must run first: it makes the profile directory that profile() writes scripts
 * into, and the temporary file out that every script echoes into. The helpers build on each other.
 * page() rebuilds the page, menu() clicks a card and one option of its list dialog, and
 * addDialog() and fetch() walk the add dialog. runShellRunner() builds the ShellRunerActivity the
 * app started and waits for its output.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import xzr.La.systemtoolbox.helpers.UserStateManager;
import xzr.La.systemtoolbox.magisk.MagiskPaths;
import xzr.La.systemtoolbox.profile.RepoFetchThread;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.ProfileSCActivity;
import xzr.La.systemtoolbox.ui.activities.ShellRunerActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/** Drawer page 2 (ProfileManager): each job from the page's own cards, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so out never holds a
     * previous test's text.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainActivity main;
    File out;

    @Before
    public void openApp() throws Exception {
        AppStartTest.startBehindSignatureCheck();
        main = AppStartTest.mainBehindSignatureCheck();
        // Export is refused while readyFlag is false (see exportCopiesOnlyWhenReady), so every
        // test starts from that refused state.
        MainActivity.readyFlag = false;
        out = tmp.newFile("out");
        new File(StartActivity.internalDir + "/profile").mkdirs(); // as the start's InitThread does
    }

    File profile(String name) throws Exception {
        File f = new File(StartActivity.internalDir + "/profile/" + name + ".sh");
        // The script writes its name and first argument into out, then one line to stdout and one
        // to stderr. For example, game run with the setting fast leaves "game fast\n" in out, and
        // the runner shows [M]out and [E]err.
        Files.writeString(f.toPath(), "echo \"" + name + " $1\" > " + out + "\necho out\necho err >&2\n");
        return f;
    }

    LinearLayout page() {
        // Builds page 2 again on every call, so cards for files created since the last call
        // appear. Child 0 is the header holding the add button; children 1 and up are the profile
        // cards.
        return (LinearLayout) AppStartTest.showPage(main, 2).getChildAt(0);
    }

    /** Opens the menu of card i and picks option; returns the dialog that option opened, if any. */
    Dialog menu(int card, int option) {
        // The card index is shifted by one because child 0 of the page is the header row.
        page().getChildAt(1 + card).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The options are the first ListView found in the menu dialog; the click passes a null
        // view, and the dialog's item listener runs on the position alone.
        find(menu.getWindow().getDecorView(), ListView.class).performItemClick(null, option, option);
        ShadowLooper.idleMainLooper();
        // If the option opened no new dialog, the latest dialog is still the menu and null is
        // returned. Running a profile starts an activity, while the settings option opens a
        // dialog.
        return ShadowDialog.getLatestDialog() == menu ? null : ShadowDialog.getLatestDialog();
    }

    /** Opens the add dialog and checks radio option (1 boot list, 2 repository, 3 URL, 4 file). */
    RadioGroup addDialog(int option) {
        ((ViewGroup) page().getChildAt(0)).getChildAt(0).performClick();
        RadioGroup group = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RadioGroup.class);
        // Child 0 of the group is the name EditText, so the radio buttons start at index 1 and the
        // option number is used as the child index directly.
        group.getChildAt(option).performClick();
        return group;
    }

    /** Add from a URL: fills the name and address fields of its dialog and confirms it. */
    Dialog fetch(String name, String url) {
        addDialog(3);
        // Confirming the add dialog with URL checked opens a second dialog holding the name and
        // address fields.
        confirm(ShadowDialog.getLatestDialog());
        Dialog fetch = ShadowDialog.getLatestDialog();
        // Both EditTexts share one parent: the first one found leads to it, and then child 0 is
        // the name and child 1 the address.
        ViewGroup fields = (ViewGroup) find(fetch.getWindow().getDecorView(), EditText.class).getParent();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(url);
        confirm(fetch);
        // The fetch dialog is returned so that callers can wait until a different dialog shows.
        return fetch;
    }

    static void confirm(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets posted work, such as the next dialog or a toast, happen
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first in pre-order and returns the first view of type c, or null if there is
     * none.
     */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    static String read(File f) throws Exception {
        // A missing file reads as an empty string, so an assertion on it fails by comparison and
        // not with an exception.
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    /** Runs the ShellRunerActivity that activity started and returns its output when done. */
    static String runShellRunner(Activity activity) throws Exception {
        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShellRunerActivity.class.getName(), run.getComponent().getClassName());
        // The runner is only created, with the same intent, so the intent's extras choose what it
        // runs.
        ShellRunerActivity runner = Robolectric.buildActivity(ShellRunerActivity.class, run).create().get();
        TextView text = runner.findViewById(R.id.shellrunnert);
        // Waits up to 20000 ms until both the done text and a stderr line have appeared, so the
        // returned text holds the whole run.
        AppStartTest.until(() -> text.getText().toString().contains(runner.getString(R.string.done))
                && text.getText().toString().contains("[E]"), 20000);
        return text.getText().toString();
    }

    @Test
    public void listShowsOneCardPerProfileScript() throws Exception {
        profile("game");
        profile("daily");
        // The =onboot marker beside night.sh must not add a card. Three scripts make the header
        // plus three cards, 4 children, listed as daily, game and night.
        new File(profile("night") + "=onboot").createNewFile();
        LinearLayout list = page();
        assertEquals(4, list.getChildCount());
        assertEquals("daily", find(list.getChildAt(1), TextView.class).getText().toString());
        assertEquals("night", find(list.getChildAt(3), TextView.class).getText().toString());
    }

    @Test
    public void runShowsStdoutAndStderrOfTheScript() throws Exception {
        File p = profile("game");
        // The =settings file beside a script holds the argument it runs with; here $1 becomes
        // fast.
        Files.writeString(new File(p + "=settings").toPath(), "fast\n");
        // Menu option 1 runs the profile.
        menu(0, 1);
        String shown = runShellRunner(main);
        assertTrue(shown, shown.contains("[M]out") && shown.contains("[E]err"));
        assertEquals("game fast\n", read(out));
    }

    @Test
    public void settingsAreSavedForTheProfile() throws Exception {
        File p = profile("game");
        // Option 2 opens the run settings dialog.
        Dialog settings = menu(0, 2);
        ViewGroup presets = (ViewGroup) find(settings.getWindow().getDecorView(), HorizontalScrollView.class).getChildAt(0);
        // The presets are buttons in a row inside a HorizontalScrollView; the one at index 2 fills
        // the field with performance.
        presets.getChildAt(2).performClick();
        assertEquals("performance", find(settings.getWindow().getDecorView(), EditText.class).getText().toString());
        confirm(settings);
        // The setting is stored with a trailing newline.
        assertEquals("performance\n", read(new File(p + "=settings")));
    }

    @Test
    public void applyOnBootMarksProfileAndWritesMagiskInit() throws Exception {
        // The space in the name checks that the boot line quotes the script path.
        File p = profile("night mode");
        Files.writeString(new File(p + "=settings").toPath(), "balance\n");
        // Turns on the magisk_onboot preference, which the apply-on-boot option depends on here.
        BaseActivity.prefsEditor.putBoolean("magisk_onboot", true).commit();
        String dir = MagiskPaths.getModuleDir();
        try {
            // Option 5 toggles apply-on-boot. The first call creates the marker, but without the
            // lifetime flag it writes no init script.
            menu(0, 5);
            assertTrue(new File(p + "=onboot").exists());
            assertFalse("unpaid: no init", new File(dir + "/init").exists());
            // A second call removes the marker again, so the option switches it on and off.
            menu(0, 5);
            assertFalse(new File(p + "=onboot").exists());
            UserStateManager.setLifetimeFlag();
            menu(0, 5);
            // With the lifetime flag set, the third call writes init with a line that runs the
            // quoted script with its stored setting.
            assertTrue(read(new File(dir + "/init")).contains("sh '" + p + "' balance\n"));
        } finally {
            // Removes init, early_init and the module directory, so later tests start without
            // them.
            ShellUtil.run("rm -f " + dir + "/init " + dir + "/early_init; rmdir " + dir, true);
        }
    }

    @Test
    public void shortcutRunsTheProfileWithItsSettings() throws Exception {
        File p = profile("night mode");
        Files.writeString(new File(p + "=settings").toPath(), "powersave\n");
        // Option 4 pins a shortcut for the profile.
        menu(0, 4);
        ShortcutManager sm = main.getSystemService(ShortcutManager.class);
        Intent shortcut = sm.getPinnedShortcuts().get(0).getIntent();
        // Deleting this first means the last assertion only sees a file made by this run. With
        // internalDir null, a path built as internalDir + "/shell_cache" is null/shell_cache.
        new File("null/shell_cache").delete();
        StartActivity.internalDir = null; // the shortcut starts a fresh process
        ShellUtil.su = null;
        ProfileSCActivity sc = Robolectric.buildActivity(ProfileSCActivity.class, shortcut).create().get();
        // ProfileSCActivity finishes itself once it has started the runner, and runShellRunner
        // then takes that start.
        assertTrue(sc.isFinishing());
        runShellRunner(sc);
        assertEquals("night mode powersave\n", read(out));
        assertFalse("shell results beside the app's files", new File("null/shell_cache").exists());
    }

    @Test
    public void exportCopiesOnlyWhenReady() throws Exception {
        profile("game");
        File exported = new File(StartActivity.appDir + "/game.sh");
        // While readyFlag is false the export only shows the need_donate toast and copies nothing.
        menu(0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.need_donate), ShadowToast.getTextOfLatestToast());
        assertFalse(exported.exists());
        MainActivity.readyFlag = true;
        menu(0, 3);
        // Once readyFlag is set, the same option copies the script into appDir under its own name.
        assertTrue(read(exported).startsWith("echo \"game $1\""));
    }

    @Test
    public void deleteRemovesScriptAndItsMarkers() throws Exception {
        File p = profile("game");
        new File(p + "=onboot").createNewFile();
        new File(p + "=settings").createNewFile();
        // Option 0 deletes the profile.
        menu(0, 0);
        assertFalse(p.exists() || new File(p + "=onboot").exists() || new File(p + "=settings").exists());
        // Only the header is left, so the deleted profile has no card.
        assertEquals(1, page().getChildCount());
    }

    @Test
    public void addFromStoredBootScripts() throws Exception {
        // Clears all stored preferences, then stores two boot scripts whose text the new profile
        // has to collect.
        BaseActivity.prefsEditor.clear().putString("selinux", "setenforce 0").putString("io", "echo 128 > /x").commit();
        RadioGroup group = addDialog(1);
        ((EditText) group.getChildAt(0)).setText("mine");
        // The name EditText is child 0 of the radio group, so the name has to be typed before
        // confirming.
        confirm(ShadowDialog.getLatestDialog());
        String made = read(new File(StartActivity.internalDir + "/profile/mine.sh"));
        assertTrue(made, made.startsWith("#!/system/bin/sh\n#Auto generate"));
        // The made script is a shebang line and a header comment, then the two stored values,
        // ending with an empty line.
        assertTrue(made, made.endsWith("\nsetenforce 0\necho 128 > /x\n\n"));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        BaseActivity.prefsEditor.putString("io", "echo 128 > /x").commit();
        addDialog(1);
        // No name was typed, so the boot list path refuses with the name_none_null toast.
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.name_none_null), ShadowToast.getTextOfLatestToast());
        fetch("", "http://localhost:1/x.sh");
        // The URL path refuses an empty name with error_input, closes the loading dialog and
        // writes no file.
        assertEquals(main.getString(R.string.error_input), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.loadingDialog.isShowing());
        assertEquals(0, new File(StartActivity.internalDir + "/profile").list().length);
    }

    @Test
    public void addFromPickedFile() throws Exception {
        File picked = tmp.newFile("picked.sh");
        Files.writeString(picked.toPath(), "echo picked\n");
        addDialog(4);
        confirm(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The file picker is started for a result with request code 234 and ACTION_GET_CONTENT.
        assertEquals(234, started.requestCode);
        Intent pick = started.intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands back the picked file's Uri. The app copies it under the picked file's name and
        // shows a card titled picked.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("echo picked\n", read(new File(StartActivity.internalDir + "/profile/picked.sh")));
        assertEquals("picked", find(page().getChildAt(1), TextView.class).getText().toString());
    }

    @Test
    public void addFromUrl() throws Exception {
        // base is where AppStartTest serves the Profile-repo files that the final check compares
        // with.
        String base = AppStartTest.serveStandInFiles();
        Dialog fetch = fetch("fetched", base + "/Profile-repo/powersave.sh");
        // The download runs off the main thread, so this waits up to 20000 ms for a dialog that is
        // neither the fetch dialog nor the loading dialog, and then confirms it.
        AppStartTest.until(() -> ShadowDialog.getLatestDialog() != fetch && ShadowDialog.getLatestDialog() != MainActivity.loadingDialog, 20000);
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(read(new File("stubs/www/Profile-repo/powersave.sh")),
                read(new File(StartActivity.internalDir + "/profile/fetched.sh")));
    }

    @Test
    public void addFromProfileRepository() throws Exception {
        // Points RepoFetchThread at the local repository, which lists two scripts.
        RepoFetchThread.repoUrl = AppStartTest.serveStandInFiles() + "/Profile-repo";
        addDialog(2);
        confirm(ShadowDialog.getLatestDialog());
        // The repository dialog has a ListView only once the fetch has filled it.
        AppStartTest.until(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null, 20000);
        ListView repo = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(2, repo.getAdapter().getCount());
        repo.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Picking entry 0 opens a dialog whose confirmation downloads powersave.sh into the
        // profile directory.
        confirm(ShadowDialog.getLatestDialog());
        File got = new File(StartActivity.internalDir + "/profile/powersave.sh");
        // The download runs in the background, so the test waits for both the file and the loading
        // dialog to close.
        AppStartTest.until(() -> got.exists() && !MainActivity.loadingDialog.isShowing(), 20000);
        assertEquals(read(new File("stubs/www/Profile-repo/powersave.sh")), read(got));
    }
}
