/*
 * Backs up one package on a worker thread into StartActivity.moduleDir/La_backups as
 * <package>.Labak. run() creates a staging directory <package>/data, then copies the APK there as
 * app.apk and copies /data/data/<package> into it. It zips the staging directory and removes it
 * only when zipping succeeded. Only a zip failure sets error; failed copies are swallowed. The UI
 * thread then dismisses the dialog, finishes the activity, reopens the app list page and toasts
 * the outcome.
 */
package xzr.La.systemtoolbox.backup;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import xzr.La.systemtoolbox.ToolboxApplication;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.BackupArchiver;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.ui.account.AppListView;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class BackupTask extends Thread {

	String backupDir;
	String packageName;
	AlertDialog dialog;
	Activity activity;
	/**
	 * Null until compressBackup fails; it decides both the cleanup and the toast.
	 */
	String error;

	public BackupTask(String packageName, AlertDialog dialog, Activity activity) {
		this.packageName = packageName;
		this.dialog = dialog;
		this.activity = activity;
	}

	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	void copyApk() {
		// copy apk
		try {
			String apk = ApkPathFinder.findApkPath(packageName, activity);
			ShellUtil.run("cp -rf " + shellQuote(apk) + " "
					+ shellQuote(backupDir + "/" + packageName + "/app.apk"),
					false);
		} catch (Exception e) {
		}
	}

	void copyData() {
		// copy /data/data
		try {
			// The target data directory already exists, so cp -r places the copy at
			// data/<package>, the path RestoreTask reads back.
			ShellUtil.run("cp -rf " + shellQuote("/data/data/" + packageName)
					+ " " + shellQuote(backupDir + "/" + packageName + "/data"),
					true);
		} catch (Exception e) {
		}
	}

	void compressBackup() {
		// compress
		try {
			BackupArchiver.zipDirectory(backupDir + "/" + packageName,
					backupDir + "/" + packageName + ".Labak");
		} catch (Exception e) {
			// no backup: the partial zip goes, the uncompressed copy stays
			error = e.toString();
			new File(backupDir + "/" + packageName + ".Labak").delete();
		}
	}

	void removeBackupDir() {
		// remove backup dir
		try {
			ShellUtil.run("rm -rf " + shellQuote(backupDir + "/" + packageName),
					false);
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
		// backupDir is assigned only here, so copyApk and the later steps work only after this
		// line.
		backupDir = StartActivity.moduleDir
				+ "/La_backups";

		// create dir for backup
		new File(backupDir).mkdirs();
		new File(backupDir + "/" + packageName).mkdirs();
		new File(backupDir + "/" + packageName + "/data").mkdirs();
		copyApk();
		copyData();
		compressBackup();
		if (error == null)
			removeBackupDir();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				activity.finish();
				// The page is rebuilt on the activity held by ToolboxApplication, because this
				// task's own activity was finished on the line before.
				MainActivity.showPage(new AppListView()
						.createView(((ToolboxApplication) activity
								.getApplication()).activity), false,
						((ToolboxApplication) activity.getApplication()).activity);
				ToastHelper.showToast(
						activity,
						error == null ? ResourceHelper.getStringResource(activity,
								R.string.backup_done) : ResourceHelper.getStringResource(
								activity, R.string.error) + error);
			}
		});
	}
}
