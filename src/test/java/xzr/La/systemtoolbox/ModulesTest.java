package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xzr.La.systemtoolbox.AccountSettingsTest.assertRestarts;
import static xzr.La.systemtoolbox.AccountSettingsTest.click;
import static xzr.La.systemtoolbox.AccountSettingsTest.dialog;
import static xzr.La.systemtoolbox.AccountSettingsTest.dialogView;
import static xzr.La.systemtoolbox.AccountSettingsTest.press;
import static xzr.La.systemtoolbox.AccountSettingsTest.str;
import static xzr.La.systemtoolbox.AccountSettingsTest.type;
import static xzr.La.systemtoolbox.AccountSettingsTest.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import xzr.La.systemtoolbox.repo.RepoFetcher;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;

/** Module install (file, URL, repository) and management from the settings page. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    static final File MODULE = new File("stubs/www/Module-repo/test_module");

    /**
     * Returns null when the module is not installed; otherwise the bytes are decoded with the
     * platform charset.
     */
    static String installed(String name) throws Exception {
        File file = new File(StartActivity.moduleDir, "modules/" + name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
    }

    /**
     * True only when a dialog is showing that contains a TextView with the given title text.
     */
    static boolean dialogTitled(int title) {
        return dialog() != null && dialog().isShowing()
                && view(dialogView(), TextView.class, str(title)) != null;
    }

    @Test
    public void moduleFromAPickedFile() throws Exception {
        MainActivity main = AccountSettingsTest.main();
        click(AppStartTest.showPage(main, 1), str(R.string.load));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The module picker uses request code 233.
        assertEquals(233, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The modules directory is created by the test before the install.
        new File(StartActivity.moduleDir, "modules").mkdirs();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(MODULE.getAbsoluteFile())));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new String(Files.readAllBytes(MODULE.toPath())), installed("test_module"));
        assertRestarts(main);
    }

    @Test
    public void moduleFromAUrl() throws Exception {
        String base = AppStartTest.serveStandInFiles();
        MainActivity main = AccountSettingsTest.main();
        new File(StartActivity.moduleDir, "modules").mkdirs();
        click(AppStartTest.showPage(main, 1), str(R.string.install_frm_net));
        // The name typed here becomes the installed file name, "my tweaks".
        type(dialogView(), str(R.string.name_saveonly), "my tweaks");
        type(dialogView(), str(R.string.address), base + "/Module-repo/test_module");
        press(DialogInterface.BUTTON_POSITIVE);
        // The download runs in the background; the confirm dialog appears when it finishes, with a
        // 30 s limit.
        AppStartTest.until(() -> dialogTitled(R.string.confirm_module_install), 30000);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new String(Files.readAllBytes(MODULE.toPath())), installed("my tweaks"));
        assertRestarts(main);
        // On the next start, StartActivity goes straight on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(AccountSettingsTest.startAgain()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moduleFromTheRepositoryShowsItsPageAfterTheRestart() throws Exception {
        RepoFetcher.baseUrl = AppStartTest.serveStandInFiles() + "/Module-repo";
        MainActivity main = AccountSettingsTest.main();
        new File(StartActivity.moduleDir, "modules").mkdirs();
        click(AppStartTest.showPage(main, 1), str(R.string.install_from_repo));
        AppStartTest.until(() -> dialogTitled(R.string.module_repo), 30000);
        // The repository list is the row text's grandparent.
        ListView list = (ListView) view(dialogView(), TextView.class, "测试模块").getParent().getParent();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppStartTest.until(() -> dialogTitled(R.string.repo_ins_title), 30000);
        press(DialogInterface.BUTTON_POSITIVE);
        // Installing from the repository starts an activity when done, which marks the end of the
        // install.
        AppStartTest.until(() -> shadowOf(main).getNextStartedActivity() != null, 30000);
        assertEquals(new String(Files.readAllBytes(MODULE.toPath())), installed("test_module"));
        AccountSettingsTest.startAgain();
        // After the restart, page 9 shows the installed module's card.
        View extra = AppStartTest.showPage(AppStartTest.mainBehindSignatureCheck(), 9);
        View card = (View) view(extra, TextView.class, "测试模块").getParent().getParent();
        assertEquals(View.VISIBLE, card.getVisibility()); // CardBuilder hides a card with no core item
    }

    @Test
    public void aFailedRepositoryFetchShowsTheNetworkError() throws Exception {
        // A free port is bound and closed at once, so the repository fetch finds nothing
        // listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            RepoFetcher.baseUrl = "http://localhost:" + closed.getLocalPort() + "/Module-repo";
        }
        MainActivity main = AccountSettingsTest.main();
        click(AppStartTest.showPage(main, 1), str(R.string.install_from_repo));
        AppStartTest.until(() -> dialogTitled(R.string.error), 30000);
        assertNotNull(view(dialogView(), TextView.class, str(R.string.network_error)));
        // The loading dialog must be dismissed when the error is shown.
        assertFalse(MainActivity.loadingDialog.isShowing());
    }

    @Test
    public void moduleManagementListsAndRemovesModules() throws Exception {
        MainActivity main = AccountSettingsTest.main();
        File modules = new File(StartActivity.moduleDir, "modules");
        modules.mkdirs();
        Files.copy(MODULE.toPath(), new File(modules, "one").toPath());
        Files.copy(MODULE.toPath(), new File(modules, "two").toPath());
        click(AppStartTest.showPage(main, 1), str(R.string.module_management));
        AppStartTest.until(() -> dialogTitled(R.string.module_management), 30000);
        // In the management dialog the row text's direct parent is the list.
        ListView list = (ListView) view(dialogView(), TextView.class, "two").getParent();
        assertEquals(2, list.getCount());
        // Position 1 is "two"; confirming deletes only that file.
        list.performItemClick(list.getChildAt(1), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(modules, "one").exists());
        assertFalse(new File(modules, "two").exists());
        assertRestarts(main);
    }
}
