/*
 * Drives the account and settings drawer pages of MainActivity the way a user would, by finding
 * views through their visible text or hint and clicking them. Results are checked through toasts,
 * AVUser's current user, shared preferences and the next started activity. Many actions end in a
 * restart, which assertRestarts sees as a StartActivity intent. startAgain replays that start
 * in-process so a later check reads what the restart applied. Several tests set static fields such
 * as MainActivity.readyFlag or KeyChecker's host and port, and readyFlag is reset in finally
 * blocks.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SignUpCallback;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.LicenceServer;
import xzr.La.systemtoolbox.config.ConfigSorter;
import xzr.La.systemtoolbox.helpers.AssetCopier;
import xzr.La.systemtoolbox.helpers.ErrorMessages;
import xzr.La.systemtoolbox.helpers.KeyChecker;
import xzr.La.systemtoolbox.helpers.UserStateManager;
import xzr.La.systemtoolbox.services.Onbootservice;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.OnbootActivity;
import xzr.La.systemtoolbox.ui.activities.ShellRunerActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;

/** Drawer page 0 (account) and page 1 (settings), from MainActivity behind the signature check. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * Both activities are only created up to the signature check; InitThread is not run here,
     * unlike in startAgain, so this helper does not run the start's loading.
     */
    static MainActivity main() {
        AppStartTest.startBehindSignatureCheck();
        return AppStartTest.mainBehindSignatureCheck();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The first view of the type (TextView: no buttons or fields) whose text or hint is text. */
    static <T extends TextView> T view(View root, Class<T> type, String text) {
        // The search is depth-first, so the first match in layout order wins. A TextView search
        // skips Button and EditText, which are TextView subclasses, so a card title is found
        // rather than a button with the same label. String.valueOf turns a null hint into "null"
        // instead of throwing.
        if (type.isInstance(root) && (type != TextView.class || !(root instanceof Button || root instanceof EditText)) && (text.equals(String.valueOf(((TextView) root).getText()))
                || text.equals(String.valueOf(((TextView) root).getHint())))) {
            return type.cast(root);
        }
        // The loop condition checks for ViewGroup on every pass, so a leaf view ends its branch at
        // once and the method returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = view(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The layout holding the card title of that text. */
    static ViewGroup card(View root, String text) {
        // When no title with that text exists, view returns null and getParent throws, which fails
        // the test right at the lookup.
        return (ViewGroup) view(root, TextView.class, text).getParent();
    }

    static void click(View root, String text) {
        view(root, Button.class, text).performClick();
        // Idling the main looper runs the work the click posted, such as toasts and dialogs,
        // before the test looks for them.
        ShadowLooper.idleMainLooper();
    }

    static void type(View root, String hint, String text) {
        // Fields are matched by hint as well as by text, so the same field is found again after it
        // has been filled, as the wrong-then-right password steps need.
        view(root, EditText.class, hint).setText(text);
    }

    static String toast() {
        // The looper is idled first so that a toast posted by the last action is shown; the result
        // is null when no toast was shown.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        // The cast assumes the latest dialog is an androidx AlertDialog; any other dialog type
        // fails with ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The start as a restart runs it, behind the signature check. */
    static StartActivity startAgain() {
        StartActivity start = AppStartTest.startBehindSignatureCheck();
        AssetCopier.modsDirectory = StartActivity.internalDir + "/mods"; // a static: follows this test's data folder
        // run() is called directly rather than start(), so the whole start runs on the test thread
        // and has finished when startAgain returns.
        start.new InitThread().run();
        return start;
    }

    static void assertRestarts(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each restart can be
        // asserted only once.
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static AVUser signUp(String name, String password) {
        AVUser user = new AVUser();
        user.setUsername(name);
        user.setEmail(name + "@example.org");
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            public void done(com.avos.avoscloud.AVException e) {
                assertNull(e);
            }
        });
        return user;
    }

    static ViewGroup register(MainActivity main, String name, String password) {
        // The first register click opens the form. Its fields are then searched only inside the
        // register card, so a login field with the same hint, such as the password, is not filled
        // instead.
        ViewGroup page = AppStartTest.showPage(main, 0);
        click(page, str(R.string.register));
        ViewGroup form = card(page, str(R.string.register));
        type(form, str(R.string.email), name + "@example.org");
        type(form, str(R.string.username), name);
        type(form, str(R.string.password), password);
        type(form, str(R.string.repeat_pwd), password);
        // This second click with the same label is searched inside form, so it hits the submit
        // button and not the one that opened the form.
        click(form, str(R.string.register));
        return page;
    }

    @Test
    public void registerSignsTheUserUpAndIn() {
        MainActivity main = main();
        register(main, "alice", "pw1");
        assertEquals(str(R.string.suceed_in_register), toast());
        assertEquals("alice", AVUser.getCurrentUser().getUsername());
        assertEquals("alice@example.org", AVUser.getCurrentUser().getEmail());
        // getAll().toString() lists every stored key and value, so the check fails if the password
        // appears anywhere in the preferences.
        assertFalse("no password in clear", BaseActivity.sharedPrefs.getAll().toString().contains("pw1"));
        assertRestarts(main);
    }

    @Test
    public void logInStoresThePasswordAndTheDrawerShowsTheName() {
        signUp("bob", "secret");
        AVUser.logOut();
        MainActivity main = main();
        ViewGroup login = card(AppStartTest.showPage(main, 0), str(R.string.login));
        type(login, str(R.string.username_login), "bob");
        type(login, str(R.string.password), "wrong");
        click(login, str(R.string.login));
        // The expected toast is whatever ErrorMessages gives for that code, so a change in the
        // mapping's wording does not break the test.
        assertEquals(ErrorMessages.getErrorMessage(main, 210), toast());
        assertNull(AVUser.getCurrentUser());
        type(login, str(R.string.password), "secret");
        click(login, str(R.string.login));
        assertEquals("bob", AVUser.getCurrentUser().getUsername());
        // The pwd entry must exist but must not hold the clear password, so the stored value is
        // some transformed form of it.
        assertNotNull(BaseActivity.sharedPrefs.getString("pwd", null));
        assertFalse("no password in clear", BaseActivity.sharedPrefs.getAll().toString().contains("secret"));
        assertRestarts(main);

        // A fresh main() is read here, so the drawer is checked as it is after the restart, with
        // bob logged in.
        ListView drawer = main().findViewById(R.id.mainlist);
        View first = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("bob", ((TextView) first.findViewById(R.id.mainListTitle)).getText().toString());
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        MainActivity main = main();
        ViewGroup page = AppStartTest.showPage(main, 0);
        type(page, str(R.string.username_login), "carol");
        click(page, str(R.string.login));
        assertEquals(ErrorMessages.getErrorMessage(main, 205), toast());
        // An empty name gives an address that starts with @; registration must be refused and the
        // current user must stay null.
        register(main, "", "pw");
        assertEquals(str(R.string.invalid_input), toast());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void resetPasswordAcceptsOnlyAKnownEmail() {
        signUp("dave", "pw");
        AVUser.logOut();
        MainActivity main = main();
        ViewGroup page = AppStartTest.showPage(main, 0);
        click(page, str(R.string.forgot_pwd));
        type(page, str(R.string.email), "nobody@example.org");
        click(page, str(R.string.reset_pwd));
        // The unknown address must give the same mapped error as the missing password above; the
        // known address is then typed into the same field and succeeds.
        assertEquals(ErrorMessages.getErrorMessage(main, 205), toast());
        type(page, str(R.string.email), "dave@example.org");
        click(page, str(R.string.reset_pwd));
        assertEquals(str(R.string.succeed_in_reset), toast());
    }

    @Test
    public void changePasswordRightAfterRegistering() {
        MainActivity main = main();
        register(main, "erin", "old");
        // main() is called again because registering restarted the app; the page comes from a new
        // MainActivity that sees erin as the current user.
        ViewGroup page = AppStartTest.showPage(main(), 0);
        click(page, str(R.string.change_pwd));
        // The form is the parent of the old-password field, so the ok button searched next belongs
        // to this form and not to another card.
        ViewGroup form = (ViewGroup) view(page, EditText.class, str(R.string.old_pwd)).getParent();
        type(form, str(R.string.old_pwd), "old");
        type(form, str(R.string.new_pwd), "new");
        type(form, str(R.string.r_new_pwd), "new");
        click(form, str(R.string.ok));
        assertEquals(str(R.string.change_pwd_success), toast());
        // A successful change logs the user out, so the new password is checked by logging in
        // through AVUser directly.
        assertNull(AVUser.getCurrentUser());
        AVUser.logInInBackground("erin", "new", new com.avos.avoscloud.LogInCallback<AVUser>() {
            public void done(AVUser user, com.avos.avoscloud.AVException e) {
                assertNull(e);
            }
        });
    }

    @Test
    public void logOutForgetsTheUser() {
        signUp("frank", "pw");
        MainActivity main = main();
        // pwd is stored by hand so the test can see logout delete it.
        BaseActivity.prefsEditor.putString("pwd", "pw").commit();
        click(AppStartTest.showPage(main, 0), str(R.string.logout));
        assertNull(AVUser.getCurrentUser());
        assertFalse(BaseActivity.sharedPrefs.contains("pwd"));
        assertRestarts(main);
    }

    static void openActivation(MainActivity main) {
        signUp("grace", "pw");
        // The button on page 0 opens the activation dialog that the following tests fill in and
        // press.
        click(AppStartTest.showPage(main, 0), str(R.string.jh_donate_ver));
    }

    @Test
    public void theLicenceServerRefusesAKey() throws Exception {
        LicenceServer server = new LicenceServer();
        // KeyChecker's static host and port send the key check to the local LicenceServer on the
        // port it chose.
        KeyChecker.host = "localhost";
        KeyChecker.port = server.port();
        MainActivity main = main();
        openActivation(main);
        type(dialogView(), str(R.string.jhm), "ABCD-1234");
        press(DialogInterface.BUTTON_POSITIVE);
        // The check answers off the main thread, so the test polls for the failure toast for up to
        // 30 seconds.
        AppStartTest.until(() -> str(R.string.act_fali).equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertFalse(UserStateManager.hasLifetimeFlag());
        // The loading dialog must be closed again after a refused key.
        assertFalse(MainActivity.loadingDialog.isShowing());
    }

    @Test
    public void getKeyOpensTheDonateDialog() {
        MainActivity main = main();
        openActivation(main);
        // The neutral button opens another dialog, so dialog() now returns the new one, whose text
        // is searched next.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dialog().isShowing());
        assertNotNull(view(dialogView(), TextView.class, "捐赠"));
    }

    @Test
    public void languageIsAppliedAtTheNextStart() throws Exception {
        // Each row holds the radio label, the expected language pref, drawer row 1's title and a
        // text on page 14, all in that language.
        String[][] languages = {{"English", "en_US", "Settings and about", "IO scheduler"}, {"繁體中文", "zh_rTW", "設定與關於", "IO 排程器"}};
        for (String[] language : languages) {
            ViewGroup page = AppStartTest.showPage(main(), 1);
            SecurityManager before = System.getSecurityManager();
            // Picking a language ends the process; this SecurityManager turns System.exit into an
            // exception so the JVM running the tests survives, and its empty checkPermission
            // allows everything else.
            System.setSecurityManager(new SecurityManager() {
                public void checkPermission(Permission perm) {
                }

                public void checkExit(int status) {
                    throw new SecurityException("the page ends the app's process; the tests' JVM stays");
                }
            });
            try {
                ShadowProcess.clearKilledProcesses();
                view(page, RadioButton.class, language[0]).performClick();
                // The pick is done once Robolectric records the process as killed; the extra sleep
                // gives work still running at that point time to end before the manager is put
                // back.
                AppStartTest.until(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 30000);
                Thread.sleep(300);
            } finally {
                // Restoring in finally keeps a timed-out wait from leaving exit blocked for the
                // tests that follow.
                System.setSecurityManager(before);
            }
            assertEquals(language[1], BaseActivity.sharedPrefs.getString("language", null));
            // The start is replayed so the stored language is applied before the new MainActivity
            // builds its drawer.
            startAgain();
            MainActivity main = AppStartTest.mainBehindSignatureCheck();
            ListView drawer = main.findViewById(R.id.mainlist);
            View row = drawer.getAdapter().getView(1, null, drawer);
            assertEquals(language[2], ((TextView) row.findViewById(R.id.mainListTitle)).getText().toString());
            assertNotNull(view(AppStartTest.showPage(main, 14), TextView.class, language[3]));
        }
    }

    @Test
    public void themeIsKeptOnlyWithTheReadyFlagAndLightensThePaidUsersDrawer() {
        MainActivity main = main();
        int white = main.getResources().getColor(R.color.white);
        assertEquals(white, drawerTextColor(main)); // the default theme, position 0, is dark
        // Without readyFlag the click is refused with a toast and nothing is stored.
        click(AppStartTest.showPage(main, 1), str(R.string.th_2));
        assertEquals(str(R.string.need_donate), toast());
        assertFalse(BaseActivity.sharedPrefs.contains("theme"));
        // With readyFlag set, the same pick stores the theme's position, 1.
        pickTheme(main, str(R.string.th_2));
        assertEquals(1, BaseActivity.sharedPrefs.getInt("theme", 0));
        // put marks the current user with isfull, which the next MainActivity uses to give the
        // drawer a white background and non-white text.
        signUp("heidi", "pw").put("isfull", true);
        MainActivity light = main();
        View drawer = light.findViewById(R.id.main_draw_layout);
        assertEquals(white, ((ColorDrawable) drawer.getBackground()).getColor());
        assertFalse(white == drawerTextColor(light));
        // Another light theme applies its own style: the toolbar takes its primary colour.
        pickTheme(light, str(R.string.th6));
        int primary = ((ColorDrawable) light.findViewById(R.id.maintoolbar).getBackground()).getColor();
        // light still carries the earlier theme while a fresh main() is built with th6, so the two
        // toolbar colours must differ.
        assertFalse(primary == ((ColorDrawable) main().findViewById(R.id.maintoolbar).getBackground()).getColor());
    }

    /** The text colour of a drawer row of main. */
    static int drawerTextColor(MainActivity main) {
        ListView menu = main.findViewById(R.id.mainlist);
        // The row is built straight from the adapter, so the colour read is the one the adapter
        // sets on row 1's title.
        return ((TextView) menu.getAdapter().getView(1, null, menu).findViewById(R.id.mainListTitle)).getCurrentTextColor();
    }

    /** Picks the theme of that name on the settings page while readyFlag is set. */
    static void pickTheme(MainActivity main, String name) {
        // readyFlag is static, so it is reset in finally; left true, it would unlock the gated
        // choices in later tests.
        MainActivity.readyFlag = true;
        try {
            click(AppStartTest.showPage(main, 1), name);
        } finally {
            MainActivity.readyFlag = false;
        }
        assertRestarts(main);
    }

    @Test
    public void skippedRootCheckLetsTheStartGoOnWithoutRoot() throws Exception {
        MainActivity main = main();
        view(AppStartTest.showPage(main, 1), Switch.class, str(R.string.disable_root_check)).performClick();
        assertTrue(BaseActivity.sharedPrefs.getBoolean("dis_root_check", false));
        assertRestarts(main);
        // With su.deny present, root is refused during the replayed start, yet it must still open
        // MainActivity because the check is skipped.
        File deny = new File("target/su.deny");
        deny.createNewFile();
        try {
            assertEquals(MainActivity.class.getName(), shadowOf(startAgain()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            deny.delete();
        }
    }

    @Test
    public void outputLogRecordsTheShellCommandsOfTheNextStart() throws Exception {
        MainActivity main = main();
        ViewGroup card = card(AppStartTest.showPage(main, 1), str(R.string.output_log));
        view(card, Switch.class, str(R.string.enable)).performClick();
        assertTrue(BaseActivity.sharedPrefs.getBoolean("output_log", false));
        assertRestarts(main);
        // moduleDir is created first so the start has a folder to write output.log into.
        new File(StartActivity.moduleDir).mkdirs();
        startAgain();
        String log = new String(Files.readAllBytes(new File(StartActivity.moduleDir, "output.log").toPath()));
        // The log itself is the failure message; it must contain at least one line marked SU:.
        assertTrue(log, log.contains("SU:"));
    }

    @Test
    public void safeModeLeavesTheUsersModulesOut() throws Exception {
        MainActivity main = main();
        new File(StartActivity.moduleDir, "modules").mkdirs();
        // The module is copied under the name mine so that the check below can look for it in the
        // loaded paths.
        Files.copy(new File("stubs/www/Module-repo/test_module").toPath(), new File(StartActivity.moduleDir, "modules/mine").toPath());
        ViewGroup card = card(AppStartTest.showPage(main, 1), str(R.string.Safe_mode));
        view(card, Switch.class, str(R.string.enable)).performClick();
        assertTrue(BaseActivity.sharedPrefs.getBoolean("safe_mode", false));
        assertRestarts(main);
        startAgain();
        // configPaths is passed as the failure message, so a failing run shows which configs were
        // loaded.
        assertFalse(ConfigSorter.configPaths.toString(), ConfigSorter.configPaths.toString().contains("/mods/mine"));
    }

    /** Starts the boot actions as the settings card does; a stored page script writes marker. */
    static void startBootActions(MainActivity main, File marker) {
        // Overwriting io leaves the marker command as the script to run; the marker path is
        // spliced into a shell redirection, so it must contain no spaces.
        BaseActivity.prefsEditor.putString("io", "echo booted > " + marker).commit();
        ViewGroup card = card(AppStartTest.showPage(main, 1), str(R.string.test_on_boot));
        ((View) card.getParent()).performClick();
        assertEquals(str(R.string.on_boot_complered), toast());
        Intent onboot = shadowOf(main).getNextStartedActivity();
        assertEquals(OnbootActivity.class.getName(), onboot.getComponent().getClassName());
        OnbootActivity activity = Robolectric.buildActivity(OnbootActivity.class, onboot).create().get();
        // OnbootActivity must finish during onCreate, after starting the service read below.
        assertTrue(activity.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Onbootservice.class.getName(), service.getComponent().getClassName());
        // The service is created and given a start command by hand, since Robolectric only records
        // started services and does not run them.
        Robolectric.buildService(Onbootservice.class, service).create().startCommand(0, 1);
    }

    @Test
    public void bootActionsRunTheStoredScripts() throws Exception {
        File marker = new File(RuntimeEnvironment.getApplication().getCacheDir(), "booted");
        startBootActions(main(), marker);
        // The file may appear before it is written to, so the test waits first for it to exist and
        // then for content.
        AppStartTest.until(marker::exists, 30000);
        AppStartTest.until(() -> marker.length() > 0, 30000);
    }

    @Test
    public void magiskBootModeStoresItsPrefAndLeavesTheBootScriptsToMagisk() throws Exception {
        MainActivity main = main();
        // readyFlag opens the switch for this test only and is reset even if the click throws.
        MainActivity.readyFlag = true;
        try {
            view(AppStartTest.showPage(main, 1), Switch.class, str(R.string.magisk_onboot_apply)).performClick();
        } finally {
            MainActivity.readyFlag = false;
        }
        assertTrue(BaseActivity.sharedPrefs.getBoolean("magisk_onboot", false));
        File marker = new File(RuntimeEnvironment.getApplication().getCacheDir(), "booted");
        startBootActions(main, marker);
        // Nothing signals that the scripts were left out, so a fixed wait is used and the marker
        // must still be missing afterwards.
        Thread.sleep(1000);
        assertFalse(marker.exists());
    }

    @Test
    public void magiskCardRunsTheInstallScriptInTheShellRunner() throws Exception {
        MainActivity main = main();
        ViewGroup page;
        MainActivity.readyFlag = true;
        try {
            // readyFlag only has to be set while the page is built; the card's controls stay
            // usable after it is reset.
            page = AppStartTest.showPage(main, 1);
        } finally {
            MainActivity.readyFlag = false;
        }
        ViewGroup card = card(page, str(R.string.magisk_mode));
        // The status line is two strings joined into one TextView's text, and it is matched as a
        // whole.
        assertNotNull(view(card, TextView.class, str(R.string.magisk_current_status) + str(R.string.magisk_not_enabled)));
        click(card, str(R.string.install));
        Intent run = shadowOf(main).getNextStartedActivity();
        assertEquals(ShellRunerActivity.class.getName(), run.getComponent().getClassName());
        // The install copies the magisk_essential assets into internalDir before the runner is
        // started.
        assertTrue(new File(StartActivity.internalDir, "magisk_essential/common/service.sh").exists());
        ShellRunerActivity runner = Robolectric.buildActivity(ShellRunerActivity.class, run).create().get();
        TextView out = runner.findViewById(R.id.shellrunnert);
        // The runner's output must reach the script's message for a missing install, checked for
        // up to 30 seconds.
        AppStartTest.until(() -> out.getText().toString().contains("[M]Magisk not available"), 30000);
    }
}
