/*
 * Worker thread that runs fstrim on one mount path through ShellUtil. Once the command returns, it
 * hands itself to FstrimDoneNotifier on the UI thread.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

class FstrimThread extends Thread {
    final Activity activity;
    final String path;
    final AlertDialog dialog;
    FstrimThread(PartitionTools page, final String path, final Activity activity, final AlertDialog dialog) {
        this.path = path;
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void run() {
        ShellUtil.run("fstrim " + this.path, true);
        // The notifier touches the dialog and shows a toast, and views may only be used from the
        // UI thread, so it is posted with runOnUiThread.
        activity.runOnUiThread(new FstrimDoneNotifier(this));
    }
}
