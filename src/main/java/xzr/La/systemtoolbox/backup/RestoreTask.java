/*
 * Restores a backed-up package on a worker thread when it is not installed. run() looks the
 * package up in AppListView.installedFlags, where a missing entry means not installed. If
 * <package>.Labak exists, it is unpacked into La_backups/restore and app.apk is installed with pm.
 * The saved data is then copied into /data/data and given the app's owner, and the staging
 * directory is deleted. showResult reports through the UI thread and reopens the app list page.
 */
package xzr.La.systemtoolbox.backup;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import xzr.La.systemtoolbox.ToolboxApplication;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.BackupArchiver;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.ui.account.AppListView;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class RestoreTask extends Thread {

	String backupDir;
	String restoreDir;
	Activity activity;
	AlertDialog dialog;
	String packageName;

	public RestoreTask(final String packageName, Activity activity,
			AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
		this.packageName = packageName;
	}

	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	/**
	 * Only checks that the archive file exists, not that it unpacks.
	 */
	boolean hasBackup() {
		try {
			File f = new File(backupDir + "/" + packageName + ".Labak");
			if (f.exists())
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	void cleanupRestoreDir() {
		try {
			ShellUtil.run("rm -rf " + restoreDir, false);
		} catch (Exception e) {
		}
	}

	void showResult(final String msg, final Activity act) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				activity.finish();
				MainActivity.showPage(
						new AppListView().createView(((ToolboxApplication) act
								.getApplication()).activity), false,
						((ToolboxApplication) act.getApplication()).activity);
				ToastHelper.showToast(activity, msg);
			}
		});
	}

	void installApk() {
		try {
			// Runs before restoreData so the installed app's /data/data directory exists for the
			// ownership lookup.
			ShellUtil.run("pm install " + restoreDir + "/app.apk", true);
		} catch (Exception e) {
		}
	}

	void restoreData() {
		try {
			// stat reads the owner of the app's /data/data directory, and chown -R gives that
			// uid:gid to every restored file; chmod then removes all access for others.
			ShellUtil
					.run("cp -rf "
							+ shellQuote(restoreDir + "/data/" + packageName)
							+ " /data/data/\nchown -R $(stat -c %u:%g "
							+ shellQuote("/data/data/" + packageName) + ") "
							+ shellQuote("/data/data/" + packageName) + "\nchmod -R o-rwx "
							+ shellQuote("/data/data/" + packageName), true);
		} catch (Exception e) {
		}
	}

	void extractBackup() {
		new File(restoreDir).mkdirs();
		try {
			BackupArchiver.extractZip(backupDir + "/" + packageName
					+ ".Labak", backupDir + "/restore");
		} catch (Exception e) {
		}
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
		backupDir = StartActivity.moduleDir
				+ "/La_backups";
		restoreDir = backupDir + "/restore";

		try {
			// Unboxing a null Boolean throws NullPointerException, so a package with no entry
			// lands in the catch block, which is the restore path.
			boolean installed = AppListView.installedFlags.get(packageName);
			if (installed) {
				showResult(StringResources.getString(R.string.restore_msgg, activity),
						activity);
			}
		} catch (Exception e) {
			// Not installed
			int msg = R.string.no_backup_sf;
			if (hasBackup()) {
				extractBackup();
				installApk();
				restoreData();
				cleanupRestoreDir();
				msg = R.string.done;
			}
			showResult(StringResources.getString(msg, activity), activity);
		}
	}
}
