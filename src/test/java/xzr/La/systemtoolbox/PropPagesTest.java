/*
 * Tests three MainActivity pages that change device settings through shell tools on the test path;
 * those tools keep their state in the files target/props and target/wm. begin resets both before
 * each test: three props ro.a=1, ro.b=2 and sys.c=3, and no size override. views collects the
 * views of a type, apply fills and confirms the latest dialog, and propPage rebuilds page 11 so it
 * reads the props again.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * Drawer pages 8 (display), 11 (build.prop editor) and 12 (change device). Properties are the
 * stand-in's file target/props (stubs/bin/getprop), window manager overrides target/wm (stubs/bin/wm).
 */
@RunWith(RobolectricTestRunner.class)
public class PropPagesTest {
    static final File PROPS = new File("target/props");
    StartActivity start;
    MainActivity main;

    @Before
    public void begin() throws Exception {
        start = AppStartTest.startBehindSignatureCheck();
        main = AppStartTest.mainBehindSignatureCheck();
        // Every prop test starts from these three lines, so list positions 0, 1 and 2 are ro.a,
        // ro.b and sys.c.
        Files.write(PROPS.toPath(), "ro.a=1\nro.b=2\nsys.c=3\n".getBytes(StandardCharsets.UTF_8));
        // Removes any size override left by an earlier test, so the display page starts with only
        // the physical size.
        new File("target/wm").delete();
    }

    static String props() throws Exception {
        return new String(Files.readAllBytes(PROPS.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Walks depth-first in pre-order and appends to found, returning that same list, so matches
     * keep their on-screen order.
     */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                views(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /** Fills the fields of the dialog the page just opened and presses its positive button. */
    static void apply(String... texts) {
        // Idles first so the dialog opened by the preceding click is the latest one.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Fills only the first texts.length fields in view order; with no texts the dialog is just
        // confirmed, as when clearing a value.
        for (int i = 0; i < texts.length; i++)
            fields.get(i).setText(texts[i]);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    ViewGroup propPage() {
        return (ViewGroup) AppStartTest.showPage(main, 11).getChildAt(0);
    }

    @Test
    public void propEditorListsAddsEditsAndClears() throws Exception {
        ViewGroup page = propPage();
        ListView list = (ListView) page.getChildAt(1);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        // Row 1 is ro.b, so this edits it to 20.
        apply("20");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // A long-click on row 2 asks to clear sys.c, and confirming leaves sys.c= with an empty
        // value.
        apply();
        ((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick();
        // The add button is the header's first child; the new prop goes at the end of the file and
        // the list grows to 4 rows.
        apply("new.p", "v");
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("ro.a=1\nro.b=20\nsys.c=\nnew.p=v\n", props());
    }

    @Test
    public void onbootSwitchStoresThePropsAsResetpropLines() throws Exception {
        // The $ in a value checks that the stored script quotes values, so the shell does not
        // expand $US when the script runs.
        Files.write(PROPS.toPath(), "ro.a=10$US\nro.b=2\nsys.c=3\n".getBytes(StandardCharsets.UTF_8));
        propPage();
        CardPagesTest.onbootSwitch(main).performClick();
        String script = BaseActivity.sharedPrefs.getString("build", "");
        assertTrue(script, script.contains("resetprop \"ro.b\" \"2\"\nresetprop \"sys.c\" \"3\"\n"));
        Files.write(PROPS.toPath(), new byte[0]); // at boot the script sets every prop again
        ShellUtil.run(script, true);
        // Running the stored script on an emptied file brings back every line exactly, the $US
        // value included.
        assertEquals("ro.a=10$US\nro.b=2\nsys.c=3\n", props());
    }

    @Test
    public void propSearchActsOnMatchedRowsAndAddShowsFullListAgain() throws Exception {
        ViewGroup page = propPage();
        ListView list = (ListView) page.getChildAt(1);
        ((EditText) ((ViewGroup) page.getChildAt(0)).getChildAt(1)).setText("c");
        assertEquals(1, list.getAdapter().getCount());
        // Positions now refer to the filtered list, so row 0 is sys.c, while ro.a stays unchanged.
        list.performItemClick(null, 0, 0);
        apply("30");
        assertTrue(props(), props().contains("ro.a=1\n") && props().contains("sys.c=30\n"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        apply();
        assertTrue(props(), props().contains("sys.c=\n"));
        ((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick();
        apply("x.d", "4");
        // Adding a prop clears the filter, so the list shows all 4 rows again and row 0 is ro.a
        // once more.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        apply("10");
        assertTrue(props(), props().contains("ro.a=10\n") && props().contains("sys.c=\n"));
    }

    @Test
    public void changeDeviceSetsThePresetsProps() throws Exception {
        // Runs the start's InitThread on this thread, so it finishes before the change-device page
        // is built.
        start.new InitThread().run();
        Files.write(PROPS.toPath(), "ro.product.model=Pixel\n".getBytes(StandardCharsets.UTF_8));
        ViewGroup page = (ViewGroup) AppStartTest.showPage(main, 12).getChildAt(0);
        List<EditText> fields = views(page, EditText.class, new ArrayList<>());
        // The first field shows the current ro.product.model read from the props file.
        assertEquals("Pixel", fields.get(0).getText().toString());
        // Clicking the preset button fills the fields with that preset's model and device values.
        for (Button b : views(page.getChildAt(1), Button.class, new ArrayList<>()))
            if (b.getText().toString().equals("小米 9"))
                b.performClick();
        // Quotes and $ in the brand have to reach the props file unchanged.
        fields.get(1).setText("VE \"Q\" $5");
        // The first button in the page's first child writes the fields into the props.
        views(page.getChildAt(0), Button.class, new ArrayList<>()).get(0).performClick();
        String props = props();
        assertTrue(props, props.contains("ro.product.model=MI 9\n") && props.contains("ro.product.device=cepheus\n"));
        assertTrue(props, props.contains("ro.product.brand=VE \"Q\" $5\n"));
    }

    @Test
    public void displaySetsAndResetsTheScreenSize() throws Exception {
        // The size row sits three levels below page 8's root; child 1 shows what wm reports, child
        // 2 takes the new size and child 3 holds the set and reset buttons.
        ViewGroup size = (ViewGroup) ((ViewGroup) ((ViewGroup) AppStartTest.showPage(main, 8).getChildAt(0)).getChildAt(0)).getChildAt(0);
        TextView current = (TextView) size.getChildAt(1);
        assertEquals("Physical size: 1080x1920", current.getText().toString());
        ((EditText) size.getChildAt(2)).setText("720x1280");
        ((LinearLayout) size.getChildAt(3)).getChildAt(0).performClick();
        // Setting a size adds an Override line under the physical size.
        assertEquals("Physical size: 1080x1920\nOverride size: 720x1280", current.getText().toString());
        ((LinearLayout) size.getChildAt(3)).getChildAt(1).performClick();
        // Reset removes the override, so only the physical size is shown again.
        assertEquals("Physical size: 1080x1920", current.getText().toString());
    }
}
