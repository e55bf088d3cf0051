/*
 * Runs on the UI thread once fstrim has finished, closing the wait dialog of its FstrimThread and
 * then showing the localized done toast.
 */
package xzr.La.systemtoolbox.ui.account;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;

class FstrimDoneNotifier implements Runnable {
    final FstrimThread thread;
    FstrimDoneNotifier(FstrimThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.dialog.dismiss();
        ToastHelper.showToast(thread.activity, StringResources.getString(R.string.done, thread.activity));
    }
}
