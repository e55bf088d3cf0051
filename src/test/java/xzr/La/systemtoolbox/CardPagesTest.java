/*
 * Robolectric tests for the script-driven card page and two other MainActivity pages. Each card
 * test installs MODULE through MainFrameTest.startMain and opens drawer row 9. It then drives the
 * widgets and reads back the files the scripts wrote under CARDS, and removeNodes deletes that
 * tree after every test. The SELinux test toggles the mode switch and reopens its page to read the
 * new state. The onboot test attaches the switch listener reflectively, then checks how the page's
 * script is stored in prefs and written to the init file.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xzr.La.systemtoolbox.MainFrameTest.find;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import xzr.La.systemtoolbox.helpers.UserStateManager;
import xzr.La.systemtoolbox.magisk.MagiskPaths;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.ErrorActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.ShellRunerActivity;
import xzr.La.systemtoolbox.ui.widget.SelectionButton;

/**
 * The script-driven card pages: a config file of class "extra" installed as a user module, shown
 * as drawer row 9; its scripts work on the device's files in /data/cards (D/), which the shell
 * stand-ins take under target/su.nodes.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPagesTest {
    static final String MODULE = """
            !module
            class=extra
            !view
            view=title
            text=测试卡片
            @show
            echo true
            @show
            !view
            !view
            view=text
            @show
            echo true
            @show
            @text
            cat D/txt
            @text
            !view
            !view
            view=switch
            text=开关
            core=true
            root=true
            @show
            echo true
            @show
            @current
            cat D/sw
            @current
            @click
            v=$switch; echo "$v" > D/sw
            @click
            !view
            !view
            view=button
            text=按钮
            root=true
            onboot=true
            @show
            echo true
            @show
            @click
            echo pressed > D/btn
            @click
            !view
            !view
            view=edittext
            text=值
            core=true
            root=true
            @show
            echo true
            @show
            @current
            cat D/et
            @current
            @done
            echo "$edittext" > D/et
            @done
            !view
            !view
            view=spinner
            text=档位
            item=lo|mid|hi
            core=true
            root=true
            onboot=true
            @show
            echo true
            @show
            @current
            echo label=mid
            @current
            @done
            echo "$position:$label" > D/sp
            @done
            !view
            !view
            view=spinner
            text=无脚本
            item=a|b
            @show
            echo true
            @show
            !view
            !view
            view=seekbar
            text=亮度
            core=true
            root=true
            @show
            echo true
            @show
            @max
            echo 200
            @max
            @current
            echo $((max / 2))
            @current
            @done
            echo "$seekbar/$max" > D/sb
            @done
            !view
            !view
            view=button
            text=指令
            root=true
            @show
            echo true
            @show
            @click
            echo "@toast=已完成"
            echo "@sh=echo hi"
            echo "@intent=xzr.La.systemtoolbox,xzr.La.systemtoolbox.ui.activities.ErrorActivity"
            echo changed > D/txt
            echo "@refresh_ui"
            echo plain output
            @click
            !view
            !view
            view=button
            text=静默
            @show
            echo true
            @show
            @click
            echo "@ierror"
            echo hidden output
            @click
            !view
            !module
            """;

    /**
     * Host directory that the tests' shells use for the device path /data/cards, so files written
     * by scripts can be read here.
     */
    static final File CARDS = new File("target/su.nodes/data/cards");
    MainActivity main;
    LinearLayout page;

    /**
     * Seeds txt and et before installing, so the text view shows "before" and the edit text starts
     * as "old"; D/ becomes the device path the scripts need.
     */
    void openCardsPage() throws Exception {
        write("txt", "before");
        write("et", "old");
        main = MainFrameTest.startMain(MODULE.replace("D/", "/data/cards/"));
        page = MainFrameTest.pick(main, 9, "测试卡片");
    }

    void write(String name, String text) throws Exception {
        CARDS.mkdirs();
        Files.write(new File(CARDS, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * trim drops the newline that echo adds, so a script's "echo 1" compares equal to "1".
     */
    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(CARDS, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    @After
    public void removeNodes() throws Exception {
        // Deleting the tree keeps one test's card files from showing up as current values in the
        // next.
        new ProcessBuilder("rm", "-rf", "target/su.nodes").start().waitFor();
    }

    /** Opens the spinner's list as a tap does and picks row pos. */
    static void pickInSpinner(SelectionButton spinner, int pos) {
        // The tap opens a selection dialog; idling shows it so getLatestDialog can find its
        // ListView.
        spinner.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class, null);
        // The adapter's row view at pos is passed with pos as both position and id, as a real tap
        // would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachControlRunsItsScriptWithItsValue() throws Exception {
        openCardsPage();
        assertNotNull(find(page, TextView.class, "before"));

        Switch toggle = find(page, Switch.class, "开关");
        // No sw file has been written yet, so the switch starts unchecked and one click stores 1.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertEquals("1", read("sw"));

        find(page, Button.class, "按钮").performClick();
        assertEquals("pressed", read("btn"));

        EditText edit = find(page, EditText.class, "old");
        // The space and quote check that the done script gets the value intact through its quoted
        // "$edittext".
        edit.setText("a b'c");
        // The ImageButton next to the EditText in the same row is what runs the done script.
        find((View) edit.getParent(), ImageButton.class, null).performClick();
        assertEquals("a b'c", read("et"));

        SelectionButton spinner = find(page, SelectionButton.class, "mid");
        // Row 2 of lo|mid|hi is "hi", so the done script writes "2:hi" and the button shows that
        // label.
        pickInSpinner(spinner, 2);
        assertEquals("2:hi", read("sp"));
        assertEquals("hi", spinner.getText().toString());

        SeekBar seekBar = find(page, SeekBar.class, null);
        assertEquals(200, seekBar.getMax());
        // The max script gives 200, and the current script prints max / 2, which is 100.
        assertEquals(100, seekBar.getProgress());
        seekBar.setProgress(150);
        // The done script runs from onStopTrackingTouch, so after setProgress the test calls that
        // listener by hand: 150 of 200 gives "150/200".
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("150/200", read("sb"));
    }

    @Test
    public void outputDirectivesAct() throws Exception {
        openCardsPage();
        find(page, Button.class, "指令").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("已完成"));
        assertTrue(ShadowToast.showedToast("plain output"));
        // The @intent activity is checked as started first, then ShellRunerActivity carrying the
        // @sh command as its cmd extra.
        assertEquals(ErrorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Intent sh = shadowOf(main).getNextStartedActivity();
        assertEquals(ShellRunerActivity.class.getName(), sh.getComponent().getClassName());
        assertEquals("echo hi", sh.getStringExtra("cmd"));
        // @refresh_ui reruns the text script, which now reads the "changed" that the click wrote.
        assertNotNull(find(page, TextView.class, "changed"));

        find(page, Button.class, "静默").performClick();
        ShadowLooper.idleMainLooper();
        // After @ierror, later plain output is not shown as a toast.
        assertFalse(ShadowToast.showedToast("hidden output"));
    }

    @Test
    public void spinnerWithoutDoneScriptTakesThePick() throws Exception {
        openCardsPage();
        // With no current script, the spinner shows its first item, "a"; picking row 1 sets both
        // the label and the selection with no done script to run.
        SelectionButton spinner = find(page, SelectionButton.class, "a");
        pickInSpinner(spinner, 1);
        assertEquals("b", spinner.getText().toString());
        assertEquals(1, spinner.getSelection());
    }

    @Test
    public void selinuxPageShowsTheModeThatItsSwitchSets() throws Exception {
        File mode = new File("target/selinux"); // where stubs/bin/getenforce keeps it: Enforcing until set
        mode.delete();
        try {
            MainActivity main = MainFrameTest.startMain(null);
            // Drawer row 4's title carries the current mode, so picking by title also proves the
            // page read Enforcing.
            Switch enforcing = find(MainFrameTest.pick(main, 4, "当前状态：Enforcing"), Switch.class, "强制模式 (Enforcing)");
            assertTrue(enforcing.isChecked());
            enforcing.performClick();
            // The page is picked again so it rereads the mode after the switch changed it.
            LinearLayout page = MainFrameTest.pick(main, 4, "当前状态：Permissive");
            assertFalse(find(page, Switch.class, "强制模式 (Enforcing)").isChecked());
        } finally {
            // Deleting the file returns the stub to Enforcing for later tests.
            mode.delete();
        }
    }

    /**
     * The onboot switch's listener is code after the signature check: onCreate's last anonymous
     * View.OnClickListener, joined to the switch as onCreate joins it.
     */
    static Switch onbootSwitch(MainActivity main) throws Exception {
        Switch onboot = main.findViewById(R.id.onboot_switch);
        // The loop ends only when MainActivity$i is missing, so it relies on the anonymous classes
        // being numbered without gaps; each later match replaces the listener set before it.
        for (int i = 1; ; i++) {
            Class<?> c;
            try {
                c = Class.forName(MainActivity.class.getName() + "$" + i);
            } catch (ClassNotFoundException end) {
                return onboot;
            }
            if (View.OnClickListener.class.isAssignableFrom(c) && c.getEnclosingMethod() != null
                    && c.getEnclosingMethod().getName().equals("onCreate")) {
                // The anonymous class takes its enclosing MainActivity as the constructor argument
                // and may not be accessible, hence setAccessible.
                Constructor<?> k = c.getDeclaredConstructor(MainActivity.class);
                k.setAccessible(true);
                onboot.setOnClickListener((View.OnClickListener) k.newInstance(main));
            }
        }
    }

    @Test
    public void onbootSwitchStoresThePagesBootScriptAndWritesItLiterally() throws Exception {
        openCardsPage();
        // Turns on Magisk boot handling and marks its notice as read, so the switch's click goes
        // straight to storing scripts.
        BaseActivity.prefsEditor.putBoolean("magisk_onboot", true).putBoolean("readedmagisk", true).commit();
        Switch onboot = onbootSwitch(main);
        assertFalse(onboot.isChecked());
        File init = new File(MagiskPaths.getModuleDir(), "init");
        // Without the lifetime flag, the first click saves the script to the "extra" pref but
        // writes no init file, and the second click clears it.
        onboot.performClick();
        assertNotNull(BaseActivity.sharedPrefs.getString("extra", null));
        assertFalse("unpaid: no init scripts", init.exists());
        onboot.performClick();
        assertNull(BaseActivity.sharedPrefs.getString("extra", null));
        UserStateManager.setLifetimeFlag();

        // Each control is set before the switch is turned on, so the stored script holds these
        // values: switch 1, spinner row 0 "lo", and a seek bar of 30 out of 200 without a
        // stop-tracking call.
        find(page, Switch.class, "开关").performClick();
        // The long click adds the button's click script to the boot script, which the #button
        // check below shows.
        find(page, Button.class, "按钮").performLongClick();
        find(page, EditText.class, "old").setText("x y");
        pickInSpinner(find(page, SelectionButton.class, "mid"), 0);
        find(page, SeekBar.class, null).setProgress(30);
        onboot.performClick();

        String d = "/data/cards/"; // a device path: the init file holds it as the prefs do
        String script = BaseActivity.sharedPrefs.getString("extra", null);
        assertTrue(script, script.contains("#switch\nv=1; echo \"$v\" > " + d + "sw\n"));
        assertTrue(script, script.contains("#button\necho pressed > " + d + "btn\n"));
        assertTrue(script, script.contains("#edittext\necho \"x y\" > " + d + "et\n"));
        assertTrue(script, script.contains("#lspinner\necho \"0:lo\" > " + d + "sp\n"));
        assertTrue(script, script.contains("#seekbar\necho \"30/200\" > " + d + "sb\n"));
        // The init file gets the script text as stored, with the device path unchanged.
        String written = new String(Files.readAllBytes(init.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("v=1; echo \"$v\" > " + d + "sw\n"));

        // A third click turns boot off again, which removes both the pref and the init file; the
        // emptied module directory is deleted after that.
        onboot.performClick();
        assertNull(BaseActivity.sharedPrefs.getString("extra", null));
        assertFalse(init.exists());
        init.getParentFile().delete();
    }
}
