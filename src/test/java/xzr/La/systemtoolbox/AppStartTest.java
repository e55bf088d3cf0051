package xzr.La.systemtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import xzr.La.systemtoolbox.config.ConfigSorter;
import xzr.La.systemtoolbox.ui.activities.ErrorActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * The app's start as the launcher runs it. Under Robolectric the package has no signature, so
 * StartActivity.onCreate stops at the signature check; the start goes on behind it with the
 * activity's own InitThread, as the README's start command does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static StartActivity startBehindSignatureCheck() {
        return startBehindSignatureCheck(new Intent(Intent.ACTION_MAIN));
    }

    /** The start of intent (a launcher shortcut's); behind the check it takes the launch action as onCreate does. */
    static StartActivity startBehindSignatureCheck(Intent intent) {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent);
        try {
            controller.create();
        } catch (Throwable stoppedAtCheck) {
            StartActivity.launchAction = intent.getAction();
            return controller.get();
        }
        throw new AssertionError("the signature check let an unsigned build through");
    }

    /** MainActivity as the start opens it; its onCreate stops at the same check. */
    static MainActivity mainBehindSignatureCheck() {
        return mainBehindSignatureCheck(null);
    }

    /** MainActivity of the intent the start sent (null: none); its onCreate stops at the same check. */
    static MainActivity mainBehindSignatureCheck(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        try {
            controller.create();
        } catch (Throwable stoppedAtCheck) {
            return controller.get();
        }
        throw new AssertionError("the signature check let an unsigned build through");
    }

    /** Runs the main looper until done holds; fails once timeoutMs have passed. */
    static void until(Callable<Boolean> done, long timeoutMs) throws Exception {
        for (long waited = 0; !done.call(); waited += 50) {
            assertTrue("timed out", waited < timeoutMs);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Shows drawer row pos as the menu does and returns the page's layout. */
    static LinearLayout showPage(MainActivity main, int pos) {
        LinearLayout page = (LinearLayout) main.findViewById(R.id.showedview);
        MainActivity.loadPage(pos, main, page);
        ShadowLooper.idleMainLooper();
        return page;
    }

    /**
     * Serves stubs/www (the info server's text and the module and profile repositories) on this
     * machine with Jetty's static file handler; returns its address, e.g. http://localhost:PORT.
     */
    static String serveStandInFiles() throws Exception {
        Server server = new Server(0);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(files).newResource(Paths.get("stubs/www").toAbsolutePath()));
        server.setHandler(files);
        server.start();
        String port = String.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort());
        // The repositories' links name their own hosts (http://toolbox.example:668/...): the JVM's
        // proxy setting points those hosts at this server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
        return "http://localhost:" + port;
    }

    @Test
    public void startLoadsModulesAndOpensMainActivity() {
        StartActivity activity = startBehindSignatureCheck();
        activity.new InitThread().run();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("start: mods " + ConfigSorter.configPaths + " -> " + next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(ConfigSorter.selinuxLists.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingRootOpensRootError() throws Exception {
        File deny = new File("target/su.deny");
        deny.createNewFile();
        ShellUtil.su = null; // a fresh process: its root shell starts while root is refused
        try {
            StartActivity activity = startBehindSignatureCheck();
            activity.new InitThread().run();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("rooterr", next.getAction());
        } finally {
            deny.delete();
        }
    }
}
