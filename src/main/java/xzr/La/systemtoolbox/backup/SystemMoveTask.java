/*
 * Runs SystemAppMover for one package on a worker thread while the given dialog is shown. Then, on
 * the UI thread, it toasts the outcome, dismisses the dialog and finishes the activity.
 */
package xzr.La.systemtoolbox.backup;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;

public class SystemMoveTask extends Thread {

	String packageName;
	AlertDialog dialog;
	Activity activity;

	public SystemMoveTask(String packageName, Activity activity,
			AlertDialog dialog) {
		this.packageName = packageName;
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
		String ret;
		try {
			// the remount, cp and rm print nothing unless one fails
			ret = SystemAppMover.moveToSystem(packageName);
		} catch (Exception e) {
			ret = e.toString();
		}
		final String error = ret;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastHelper.showToast(
						activity,
						error.isEmpty() ? StringResources.getString(R.string.reboot_to_apply,
								activity) : StringResources.getString(R.string.error,
								activity) + error);
				dialog.dismiss();
				activity.finish();
			}
		});
	}
}
