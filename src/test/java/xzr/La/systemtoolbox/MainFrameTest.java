package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import xzr.La.systemtoolbox.helpers.AssetCopier;
import xzr.La.systemtoolbox.ui.account.UpdateCard;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.activities.tasks.InfoLoaderTask;

/** MainActivity's frame behind the signature check: drawer, title -> home, back, shortcut actions. */
@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {
    /**
     * The start as the launcher runs it (root check off, so no remount), with the config file
     * module installed as a user module when not null, then MainActivity.
     */
    static MainActivity startMain(String module) throws Exception {
        StartActivity start = AppStartTest.startBehindSignatureCheck();
        BaseActivity.prefsEditor.putBoolean("dis_root_check", true).commit();
        AssetCopier.modsDirectory = StartActivity.internalDir + "/mods";
        if (module != null) {
            File modules = new File(StartActivity.moduleDir, "modules");
            modules.mkdirs();
            Files.write(new File(modules, "test_cards").toPath(), module.getBytes(StandardCharsets.UTF_8));
        }
        start.new InitThread().run();
        return AppStartTest.mainBehindSignatureCheck();
    }

    /** First view of the class under root whose text is text (any text when null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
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
        AppStartTest.until(() -> find(page, TextView.class, text) != null, 10000);
        return page;
    }

    @Test
    public void drawerShowsRowsOpensPickedPageAndBackOpensIt() throws Exception {
        MainActivity main = startMain(null);
        ListView menu = main.findViewById(R.id.mainlist);
        ListAdapter rows = menu.getAdapter();
        assertEquals(24, rows.getCount());
        for (int i = 0; i < 24; i++) {
            View row = rows.getView(i, null, menu);
            assertNotNull(((ImageView) row.findViewById(R.id.mainListIMG)).getDrawable());
            assertFalse(((TextView) row.findViewById(R.id.mainListTitle)).getText().toString().isEmpty());
        }
        pick(main, 10, "重启到 Recovery");
        DrawerLayout drawer = main.findViewById(R.id.maindrawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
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
        assertEquals("30 元", UpdateCard.spare);
    }

    @Test
    public void shortcutActionsOpenTheirPages() throws Exception {
        MainActivity main = startMain(null);
        Files.write(new File(StartActivity.internalDir, "profile/夜间.sh").toPath(), "echo\n".getBytes(StandardCharsets.UTF_8));
        LinearLayout page = main.findViewById(R.id.showedview);
        View onbootBar = main.findViewById(R.id.onboot);
        String[][] actions = {{"profile", "夜间"}, {"reboot", "重启到 Recovery"}, {"charge", "充电控制"}, {"display", "分辨率"}};
        for (String[] action : actions) {
            main.openLaunchPage(action[0]);
            ShadowLooper.idleMainLooper();
            assertNotNull(action[0], find(page, TextView.class, action[1]));
            assertEquals(action[0], MainActivity.currentPage);
            assertEquals(action[0].equals("charge"), onbootBar.getVisibility() == View.VISIBLE);
        }
    }
}
