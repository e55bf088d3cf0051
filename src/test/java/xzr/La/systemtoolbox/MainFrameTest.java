/*
 * Robolectric tests of MainActivity's frame: drawer rows, the home page opened by the title, back
 * handling and the launcher's shortcut actions. startMain runs StartActivity's init thread on the
 * test thread, with the root check off and an optional module file installed, then builds the
 * MainActivity that StartActivity asked to start. find walks a view tree depth-first, and pick
 * clicks a drawer row and polls until a text shows. Assertions read static state such as
 * MainActivity.currentPage and UpdateCard.spare.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import xzr.La.systemtoolbox.helpers.AssetCopier;
import xzr.La.systemtoolbox.ui.account.UpdateCard;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.activities.tasks.InfoLoaderTask;

/** MainActivity's frame behind the signature check: drawer, title -> home, back, shortcut actions. */
@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {
    static MainActivity startMain(String module) throws Exception {
        return startMain(module, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The start of intent as the launcher runs it (root check off, so no remount), with the config
     * file module installed as a user module when not null, then the MainActivity it started.
     */
    static MainActivity startMain(String module, Intent intent) throws Exception {
        StartActivity start = AppStartTest.startBehindSignatureCheck(intent);
        // commit() writes synchronously, so InitThread sees the flag when it runs just below.
        BaseActivity.prefsEditor.putBoolean("dis_root_check", true).commit();
        AssetCopier.modsDirectory = StartActivity.internalDir + "/mods";
        if (module != null) {
            // The module is written as the file modules/test_cards under moduleDir.
            File modules = new File(StartActivity.moduleDir, "modules");
            modules.mkdirs();
            Files.write(new File(modules, "test_cards").toPath(), module.getBytes(StandardCharsets.UTF_8));
        }
        // run() is called instead of start(), so initialization is finished before the started
        // intent is read.
        start.new InitThread().run();
        return AppStartTest.mainBehindSignatureCheck(shadowOf(start).getNextStartedActivity());
    }

    /** First view of the class under root whose text is text (any text when null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // The search is preorder, so a parent matches before its children and earlier children
        // before later ones. With a non-null text, a match of type must be a TextView, or the cast
        // throws.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks a drawer row as the user does and waits until the page shows text. */
    static LinearLayout pick(MainActivity main, int row, String text) throws Exception {
        ListView menu = main.findViewById(R.id.mainlist);
        menu.performItemClick(null, row, row);
        LinearLayout page = main.findViewById(R.id.showedview);
        // Page content can appear after the click returns, so the test polls for the text for up
        // to 10 s.
        AppStartTest.until(() -> find(page, TextView.class, text) != null, 10000);
        return page;
    }

    @Test
    public void drawerShowsRowsOpensPickedPageAndBackOpensIt() throws Exception {
        MainActivity main = startMain(null);
        ListView menu = main.findViewById(R.id.mainlist);
        ListAdapter rows = menu.getAdapter();
        // Each of the 24 rows must have an icon and a non-empty title.
        assertEquals(24, rows.getCount());
        for (int i = 0; i < 24; i++) {
            View row = rows.getView(i, null, menu);
            assertNotNull(((ImageView) row.findViewById(R.id.mainListIMG)).getDrawable());
            assertFalse(((TextView) row.findViewById(R.id.mainListTitle)).getText().toString().isEmpty());
        }
        // Row 10 is the reboot page.
        pick(main, 10, "重启到 Recovery");
        assertEquals("reboot", MainActivity.currentPage); // the onboot switch's prefs key
        DrawerLayout drawer = main.findViewById(R.id.maindrawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Back with the drawer closed opens the drawer instead of finishing the activity.
        main.onBackPressed();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(main.isFinishing());
    }

    @Test
    public void titleShowsHomeWithTheInfoServersText() throws Exception {
        MainActivity main = startMain(null);
        InfoLoaderTask.infoUrl = AppStartTest.serveStandInFiles() + "/info_new.htm";
        main.findViewById(R.id.title).performClick();
        LinearLayout home = main.findViewById(R.id.showedview);
        AppStartTest.until(() -> find(home, TextView.class, "设备信息") != null, 10000);
        assertEquals("null", MainActivity.currentPage);
        assertNotNull(find(home, TextView.class, "公告"));
        assertNotNull(find(home, TextView.class, "工具箱信息服务器的消息"));
        assertNotNull(find(home, TextView.class, "发现新版本"));
        assertNotNull(find(home, TextView.class, "Tip"));
        // The home page loading from the info file sets the static UpdateCard.spare.
        assertEquals("30 元", UpdateCard.spare);
    }

    /** The launcher's shortcuts, from the file the launcher activity's meta-data names, each started through StartActivity. */
    @Test
    public void shortcutActionsOpenTheirPages() throws Exception {
        MainActivity main = startMain(null);
        // This profile script gives the profile page the "夜间" entry that its shortcut expects.
        Files.write(new File(StartActivity.internalDir, "profile/夜间.sh").toPath(), "echo\n".getBytes(StandardCharsets.UTF_8));
        ListView menu = main.findViewById(R.id.mainlist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            rows.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.mainListTitle)).getText().toString());
        // The map is mutable so that each shortcut action removes its entry; anything left at the
        // end is a page no shortcut opened.
        Map<String, String> pages = new HashMap<>(Map.of("profile", "夜间", "reboot", "重启到 Recovery", "charge", "充电控制", "display", "分辨率"));
        ActivityInfo launcher = main.getPackageManager().getActivityInfo(new ComponentName(main, StartActivity.class), PackageManager.GET_META_DATA);
        // The shortcuts XML is found through the resource id in the launcher activity's meta-data.
        XmlResourceParser shortcuts = main.getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
        String android = "http://schemas.android.com/apk/res/android", label = null;
        for (int event = shortcuts.next(); event != XmlPullParser.END_DOCUMENT; event = shortcuts.next()) {
            // The label is taken from the shortcut tag and kept for the intent tag that follows
            // it.
            if (event == XmlPullParser.START_TAG && shortcuts.getName().equals("shortcut"))
                label = main.getString(shortcuts.getAttributeResourceValue(android, "shortcutShortLabel", 0));
            if (event != XmlPullParser.START_TAG || !shortcuts.getName().equals("intent"))
                continue;
            // Each shortcut label must also be the title of a drawer row.
            assertTrue(label, rows.contains(label));
            String action = shortcuts.getAttributeValue(android, "action"), text = pages.remove(action);
            assertNotNull(action, text);
            Intent intent = new Intent(action).setClassName(shortcuts.getAttributeValue(android, "targetPackage"),
                    shortcuts.getAttributeValue(android, "targetClass"));
            // Every shortcut intent targets StartActivity.
            assertEquals(new ComponentName(main, StartActivity.class), intent.getComponent());
            MainActivity opened = startMain(null, intent);
            // openLaunchPage is called with the intent's action, then the looper is idled so the
            // page fills in.
            opened.openLaunchPage(opened.getIntent().getAction());
            ShadowLooper.idleMainLooper();
            assertNotNull(action, find(opened.findViewById(R.id.showedview), TextView.class, text));
            assertEquals(action, MainActivity.currentPage);
            // Of these pages, only the charge page shows the onboot switch.
            assertEquals(action.equals("charge"), opened.findViewById(R.id.onboot).getVisibility() == View.VISIBLE);
        }
        assertTrue(pages.toString(), pages.isEmpty());
    }
}
