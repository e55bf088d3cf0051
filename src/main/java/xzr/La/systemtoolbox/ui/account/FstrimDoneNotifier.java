package xzr.La.systemtoolbox.ui.account;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;

/**
 * Runs on the UI thread after fstrim returns. It dismisses the wait dialog and shows the done
 * toast.
 */
class FstrimDoneNotifier implements Runnable {
    final FstrimThread adaptee;
    FstrimDoneNotifier(FstrimThread adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void run() {
        adaptee.dialog.dismiss();
        ToastHelper.showToast(adaptee.activity, StringResources.getString2(R.string.done, adaptee.activity));
    }
}
