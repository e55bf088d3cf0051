/*
 * Checks an activation key against a licence server on a background thread and acts on the
 * server's one-boolean reply. On true, the UI thread removes the stored "key" preference, restarts
 * the main activity and sets the lifetime flag. On false, the UI thread dismisses the loading
 * dialog and shows a failure toast.
 */
package xzr.La.systemtoolbox.helpers;

import android.app.Activity;

import com.avos.avoscloud.AVUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;

public class KeyChecker extends Thread {
    String key;
    Activity activity;

    // The licence server; a run may point these at another machine.
    public static String host = "toolbox.example";
    public static int port = 8996;

    public KeyChecker(String key, Activity activity) {
        this.key = key;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Newlines, spaces and tabs are stripped so a pasted key still matches, e.g. "AB CD\n"
        // becomes "ABCD".
        key = key.replace("\n", "");
        key = key.replace(" ", "");
        key = key.replace("\t", "");
        try {
            InetAddress serverAddr = InetAddress.getByName(host);
            final Socket socket = new Socket(serverAddr, port);

            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
            DataInputStream dis = new DataInputStream(socket.getInputStream());

            dos.writeUTF("checkkey");
            dos.writeUTF("s*/" + key + "/*sid*/" + AVUser.getCurrentUser().getObjectId() + "/*id");

            // Blocks until the server writes its single boolean reply.
            if (dis.readBoolean()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.prefsEditor.remove("key");
                        BaseActivity.prefsEditor.commit();

                        MainActivity.restart(activity);

                        UserStateManager.setLifetimeFlag();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.loadingDialog.dismiss();
                        ToastHelper.showToast(activity, StringResources.getString(R.string.act_fali, activity));
                    }
                });
            }

            dos.close();
            dis.close();
        } catch (Exception e) {

        }
    }
}
