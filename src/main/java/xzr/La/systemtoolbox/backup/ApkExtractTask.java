/*
 * Copies an installed package's APK to StartActivity.appDir/<package>.apk on a worker thread while
 * the given dialog is shown. ApkPathFinder finds the source path and ShellUtil runs the copy. The
 * result then goes back to the UI thread, which dismisses the dialog, finishes the activity and
 * shows a toast.
 */
package xzr.La.systemtoolbox.backup;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ApkExtractTask extends Thread {

	String packageName;
	Activity activity;
	AlertDialog dialog;

	/**
	 * Single-quotes s for the shell, turning each ' into '\'' (close, escaped quote, reopen), so
	 * O'k becomes 'O'\''k'; null becomes 'null'.
	 */
	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	public ApkExtractTask(final String packageName, Activity activity,
			AlertDialog dialog) {
		this.packageName = packageName;
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
		String apk = ApkPathFinder.findApkPath(packageName, activity);

		String ret;
		try {
			// cp prints nothing unless it fails
			ret = ShellUtil.run("cp -rf " + shellQuote(apk) + " "
					+ shellQuote(StartActivity.appDir + "/" + packageName
							+ ".apk"), true);
		} catch (Exception e) {
			ret = e.toString();
		}
		// no APK found (or no root to look): nothing was extracted
		final String error = apk == null ? packageName : ret;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				activity.finish();
				// Empty error text counts as success, and the toast then shows the destination
				// path.
				ToastHelper.showToast(
						activity,
						!error.isEmpty() ? ResourceHelper.getStringResource(activity,
								R.string.error) + error : ResourceHelper
								.getStringResource(activity,
										R.string.Extraction_completed)
								+ "\n"
								+ StartActivity.appDir
								+ "/"
								+ packageName
								+ ".apk");
			}
		});
	}
}
