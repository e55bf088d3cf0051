/*
 * Robolectric tests that open drawer pages of MainActivity, take the intent each row starts and
 * build that activity from it, then drive its switches, seek bars and dialogs. Each test first
 * writes fake kernel nodes as plain files under NODES. It then checks what the page shows, what it
 * writes back into those files, what it stores in shared preferences and which alarms, services
 * and notifications result. start() brings up the app and MainActivity through AppStartTest before
 * every test. end() clears MainActivity's static page state and the node tree so that no test sees
 * another's leftovers.
 */
package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import xzr.La.systemtoolbox.helpers.AtSeparatedCodec;
import xzr.La.systemtoolbox.services.TodoService;
import xzr.La.systemtoolbox.ui.activities.AdbActivity;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.BrightnessControlActivity;
import xzr.La.systemtoolbox.ui.activities.Init_d_Activity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.RandomActivity;
import xzr.La.systemtoolbox.ui.activities.TimetodoActivity;
import xzr.La.systemtoolbox.ui.activities.ZramActivity;

/**
 * Drawer pages 16-19, 21, 22 (activities started by intent). Device nodes are files under
 * target/su.nodes, where stubs/bin/su takes /proc, /sys, /dev/block and /data while it exists.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemPagesTest {
    static final File NODES = new File("target/su.nodes");
    MainActivity main;

    @Before
    public void start() {
        AppStartTest.startBehindSignatureCheck();
        main = AppStartTest.mainBehindSignatureCheck();
    }

    @After
    public void end() throws Exception {
        // These fields are static, so they outlive each activity;
        // initDSwitchAndRunNowBehindReadyFlag sets readyFlag to true, and without this reset later
        // tests would start with it still set.
        MainActivity.currentPage = "null";
        MainActivity.readyFlag = false;
        // rm -rf is used because File.delete cannot remove a non-empty folder; waitFor keeps the
        // next test from starting while the old tree is only partly gone.
        if (NODES.exists())
            new ProcessBuilder("rm", "-rf", NODES.getPath()).start().waitFor();
    }

    /**
     * Paths are given without a leading slash, so "proc/swaps" lands at
     * target/su.nodes/proc/swaps; missing parent folders are created first.
     */
    static File node(String path, String text) throws Exception {
        // The file is returned so the test can read back later what the page wrote into it.
        File f = new File(NODES, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        // trim drops the newline that a write such as echo appends, so a node holding "2000\n"
        // compares equal to "2000".
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    /** Opens drawer row pos as the menu does and builds the activity it starts from that intent. */
    <T extends Activity> T open(int pos, Class<T> cls) throws Exception {
        AppStartTest.showPage(main, pos);
        // A one-element array lets the polling lambda store the intent it found, since a lambda
        // may only capture effectively final locals.
        final Intent[] next = new Intent[1];
        AppStartTest.until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 30000);
        // Fails at once if the row started a different activity than the test expects.
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        // Building from the captured intent keeps any extras the menu put on it; setup() runs the
        // create, start and resume steps.
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    static void release(SeekBar bar, int progress) {
        // setProgress alone fires only onProgressChanged; the checks after each release expect the
        // writes that follow onStopTrackingTouch, which this call fires as a finger lift would.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static View child(Activity a, int i) {
        // Takes the i-th child of the layout's root view; the tests click index 1 to open the add
        // dialog in TimetodoActivity and to run the scripts in Init_d_Activity.
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    @Test
    public void randomShowsEntropyWritesThresholdsAndStoresBootScript() throws Exception {
        node("proc/sys/kernel/random/poolsize", "4096");
        node("proc/sys/kernel/random/entropy_avail", "2048");
        File write = node("proc/sys/kernel/random/write_wakeup_threshold", "1024");
        File read = node("proc/sys/kernel/random/read_wakeup_threshold", "64");
        RandomActivity page = open(16, RandomActivity.class);
        TextView entropy = page.findViewById(R.id.randomTextView1);
        // 2048 of a 4096 pool is 2048 / 4096 = 0.5, shown as 50.0%; only the prefix is compared,
        // so any text after it is ignored.
        AppStartTest.until(() -> entropy.getText().toString().startsWith("当前可用熵：2048(50.0%)"), 30000);
        assertEquals("1024", ((TextView) page.findViewById(R.id.randomTextView2)).getText().toString());
        release(page.findViewById(R.id.randomSeekBar1), 2000);
        release(page.findViewById(R.id.randomSeekBar2), 128);
        // Asserted without polling, so the write must already be done when onStopTrackingTouch
        // returns.
        assertEquals("2000", read(write));
        assertEquals("128", read(read));
        page.findViewById(R.id.randomCheckBox1).performClick();
        // Ticking the box stores the current values as a boot script under "random", write
        // threshold first, one echo line per node.
        assertEquals("echo 2000 > /proc/sys/kernel/random/write_wakeup_threshold\n"
                + "echo 128 > /proc/sys/kernel/random/read_wakeup_threshold\n", BaseActivity.sharedPrefs.getString("random", null));
    }

    @Test
    public void zramReadsSwapsSetsSwappinessRebuildsZramAndStoresBootScript() throws Exception {
        // The sizes in /proc/swaps are in KB: 524284 / 1024 = 511.99 and 262140 / 1024 = 255.99,
        // which the page is expected to show truncated as 511MB and 255MB.
        node("proc/swaps", "Filename\tType\tSize\tUsed\tPriority\n/dev/block/zram0 partition\t524284\t0\t-2\n/data/swap.La file\t262140\t0\t-3\n");
        node("data/swap.La", "");
        File swappiness = node("proc/sys/vm/swappiness", "25");
        File disksize = node("sys/block/zram0/disksize", "536866816");
        File reset = node("sys/block/zram0/reset", "");
        ZramActivity page = open(17, ZramActivity.class);
        TextView label = page.findViewById(R.id.textView25);
        // Waiting for the label that matches swappiness 25 tells the test that the page has
        // finished reading its nodes.
        AppStartTest.until(() -> label.getText().toString().equals("尽可能的不使用虚拟内存"), 30000);
        assertEquals("511MB", ((TextView) page.findViewById(R.id.zramTextView1)).getText().toString());
        assertEquals("255MB", ((TextView) page.findViewById(R.id.textView23)).getText().toString());
        // Seek bar position 5 is expected to give swappiness 85.
        release(page.findViewById(R.id.seekBar2), 5);
        AppStartTest.until(() -> read(swappiness).equals("85"), 30000); // written off the UI thread
        release(page.findViewById(R.id.zramSeekBar1), 256);
        // 256 on the zram bar becomes 256 × 1048576 = 268435456 bytes in disksize.
        AppStartTest.until(() -> read(disksize).equals("268435456"), 30000);
        // The reset node receives "1" as part of rebuilding zram at the new size.
        assertEquals("1", read(reset));
        page.findViewById(R.id.checkBox).performClick();
        String script = BaseActivity.sharedPrefs.getString("zram", "");
        // Only the first line is fixed; the disksize line may sit anywhere later in the script.
        assertTrue(script, script.startsWith("echo 85 > /proc/sys/vm/swappiness\n"));
        assertTrue(script, script.contains("echo 268435456 > /sys/block/zram0/disksize\n"));
    }

    @Test
    public void timedTaskIsAddedRunByItsAlarmAndDeleted() throws Exception {
        // An absolute path keeps the file named in the task's command the same whatever directory
        // the command runs in.
        File out = new File("target/ttd.out").getAbsoluteFile();
        // Deleting any earlier output keeps the out::exists wait from passing on a stale file.
        out.delete();
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the "ttd" preferences removes tasks left by other tests, so the list count of 1
        // holds.
        app.getSharedPreferences("ttd", Context.MODE_PRIVATE).edit().clear().commit();
        TimetodoActivity page = open(18, TimetodoActivity.class);
        page.findViewById(R.id.timetodoSwitch1).performClick();
        child(page, 1).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.timetododialogEditText1)).setText("30");
        ((EditText) add.findViewById(R.id.timetododialogEditText2)).setText("写文件");
        ((Spinner) add.findViewById(R.id.timetododialogSpinner1)).setSelection(1);
        ((Spinner) add.findViewById(R.id.timetododialogSpinner3)).setSelection(2);
        ((EditText) add.findViewById(R.id.timetododialogEditText3)).setText("printf %s 'admin@router\\@' > " + out); // "@" and the codec's escape "\"
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog posted, so the list shows the new task before it is counted.
        ShadowLooper.idleMainLooper();
        ListView list = page.findViewById(R.id.timetodoListView1);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("[单次任务]写文件(到"));

        // The switch and the add started TodoService; it listens for the task's alarm.
        Intent service = null;
        // The switch and the add may each start the service, so the queue is drained and only the
        // last intent is kept.
        for (Intent i; (i = shadowOf(page).getNextStartedService()) != null; )
            service = i;
        Robolectric.buildService(TodoService.class, service).create().startCommand(0, 1);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent stands in for AlarmManager reaching the trigger time.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent the alarm led to is run in a fresh service with start id 2, and that run
        // executes the task's command.
        Robolectric.buildService(TodoService.class, fired).create().startCommand(0, 2);
        AppStartTest.until(out::exists, 30000);
        assertEquals("admin@router\\@", read(out));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppStartTest.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 30000);
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE).contains("写文件"));

        // A long press on row 0 deletes the task, which also cancels its alarm, as the next two
        // checks show.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(null, shadowOf(am).getNextScheduledAlarm());
        page.findViewById(R.id.timetodoSwitch1).performClick();
        // Turning the switch off starts the service once more, and on that command it stops
        // itself.
        TodoService stopped = Robolectric.buildService(TodoService.class, shadowOf(page).getNextStartedService()).create().startCommand(0, 3).get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    @Test
    public void repeatingTasksWaitOneIntervalAndEachRunsItsOwnCommand() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences ttd = app.getSharedPreferences("ttd", Context.MODE_PRIVATE);
        // The "ttd" flag is set directly instead of clicking the switch, so no service start is
        // queued here.
        ttd.edit().clear().putBoolean("ttd", true).commit();
        TimetodoActivity page = open(18, TimetodoActivity.class);
        child(page, 1).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.timetododialogEditText1)).setText("1"); // every hour
        ((Spinner) add.findViewById(R.id.timetododialogSpinner3)).setSelection(2);
        // Taken before any task is added, so each trigger time of at least before + 3600000 ms
        // shows the first run is one hour away rather than immediate.
        long before = System.currentTimeMillis();
        for (String out : new String[] {"one", "two"}) { // output without a final newline
            ((EditText) add.findViewById(R.id.timetododialogEditText3)).setText("printf " + out);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Thread.sleep(5); // the next task's id is the next millisecond
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One alarm per task, so two tasks give two distinct alarms.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            assertTrue(alarm.triggerAtTime >= before + 3600000);

        // Both alarms fire at once: each start runs its own task
        ServiceController<TodoService> service = Robolectric.buildService(TodoService.class).create();
        // The tasks' action strings are kept in "ttd" under "action" as an AtSeparatedCodec list;
        // each is passed as the "action" extra to one service instance, as if both alarms fired.
        ArrayList<Object> actions = AtSeparatedCodec.decodeList(ttd.getString("action", ""));
        for (Object action : actions)
            service.withIntent(new Intent().putExtra("action", action.toString())).startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppStartTest.until(() -> shadowOf(nm).getAllNotifications().size() == 2, 30000);
        // Notification ids follow task order, 100 then 101, and each text carries its own
        // command's output.
        assertEquals("返回值：one", shadowOf(nm).getNotification(100).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("返回值：two", shadowOf(nm).getNotification(101).extras.getString(Notification.EXTRA_TEXT));
        service.destroy();
        // Destroying the service must unregister the receiver it held for the task's action.
        assertFalse(shadowOf((Application) app).hasReceiverForIntent(new Intent(actions.get(0).toString())));
    }

    @Test
    public void initDSwitchAndRunNowBehindReadyFlag() throws Exception {
        // Starting from false means the single switch click must turn init_sm on.
        BaseActivity.prefsEditor.putBoolean("init_sm", false).commit();
        // An absolute path lets the script write into the node tree whatever directory it runs in.
        File ran = new File(NODES.getAbsoluteFile(), "ran");
        node("system/etc/init.d/01hello", "echo hello > " + ran + "\n");
        Init_d_Activity page = open(22, Init_d_Activity.class);
        assertEquals("01hello", ((ListView) page.findViewById(R.id.initListView1)).getAdapter().getItem(0));
        page.findViewById(R.id.initSwitch1).performClick();
        assertTrue(BaseActivity.sharedPrefs.getBoolean("init_sm", false));
        child(page, 1).performClick();
        // Runs the posted toast so ShadowToast can see it; with readyFlag false the page shows
        // need_donate instead of running the scripts.
        ShadowLooper.idleMainLooper();
        assertEquals(page.getString(R.string.need_donate), ShadowToast.getTextOfLatestToast());
        // end() resets this flag after the test.
        MainActivity.readyFlag = true;
        child(page, 1).performClick();
        NotificationManager nm = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        AppStartTest.until(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "模拟init.d完成".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)), 30000);
        // The completion notification alone is not enough; the script must also have written its
        // output.
        assertEquals("hello", read(ran));
    }

    @Test
    public void brightnessReadsAndWritesBacklight() throws Exception {
        node("sys/class/backlight/panel0/max_brightness", "255");
        File level = node("sys/class/backlight/panel0/brightness", "100");
        BrightnessControlActivity page = open(19, BrightnessControlActivity.class);
        // The label shows the current level over the maximum, as 100/255 from the two nodes.
        assertEquals("100/255", ((TextView) page.findViewById(R.id.brightnessTextView1)).getText().toString());
        release(page.findViewById(R.id.brightnessSeekBar1), 40);
        assertEquals("40", read(level));
    }

    @Test
    public void adbSwitchSetsTheTcpPort() throws Exception {
        // A tcp port of -1 is expected to show the page in its off state; switching on must write
        // 5555 back into this file.
        Files.write(new File("target/props").toPath(), "service.adb.tcp.port=-1\n".getBytes());
        AdbActivity page = open(21, AdbActivity.class);
        assertEquals(page.getString(R.string.adb_net_off), ((TextView) page.findViewById(R.id.adbTextView1)).getText().toString());
        page.findViewById(R.id.adbSwitch1).performClick();
        assertEquals(page.getString(R.string.adb_net_on), ((TextView) page.findViewById(R.id.adbTextView1)).getText().toString());
        assertTrue(read(new File("target/props")).contains("service.adb.tcp.port=5555"));
    }
}
